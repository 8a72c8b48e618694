package app.update;

import logging.Logger;

/** Receives what Platform.schedule found and logs it. */
public final class ResultCallback {
	public void onResult(int code, String detail) {
		Logger.instance.info("Profile installer result " + code + ": " + detail);
	}
}
