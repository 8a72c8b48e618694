package roles;

import android.app.role.RoleManager;
import android.content.Intent;

/** The Home role, from API 29. */
public final class RoleHelper {
	public static boolean isRoleAvailable(RoleManager manager) { return manager.isRoleAvailable(RoleManager.ROLE_HOME); }

	public static boolean isRoleHeld(RoleManager manager) { return manager.isRoleHeld(RoleManager.ROLE_HOME); }

	public static Intent createRequestRoleIntent(RoleManager manager) { return manager.createRequestRoleIntent(RoleManager.ROLE_HOME); }
}
