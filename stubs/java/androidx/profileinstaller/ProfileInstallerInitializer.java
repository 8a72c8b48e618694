/*
 * Stand-in for androidx.profileinstaller.ProfileInstallerInitializer: the library is published
 * only outside the registries this build reaches. Its create starts the app's profile-install chain
 * on the next frame, as the library does.
 */
package androidx.profileinstaller;

import android.content.Context;

import app.update.FrameCallbacks;
import app.update.UpdateWorker;

public class ProfileInstallerInitializer {
    /** Marks that the initializer ran; it carries nothing. */
    public static class Result {}

    public Result create(Context context) {
        FrameCallbacks.postOnFrame(new UpdateWorker(this, context));
        return new Result();
    }
}
