package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ServiceCompat {
	/** API 29 form, with the service type that the manifest declares. */
	public static void startForeground(Service service, Notification notification) {
		service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
	}
}
