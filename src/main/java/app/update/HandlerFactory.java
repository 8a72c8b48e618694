package app.update;

import android.os.Handler;
import android.os.Looper;

public final class HandlerFactory {
	public static Handler create(Looper looper) { return new Handler(looper); }
}
