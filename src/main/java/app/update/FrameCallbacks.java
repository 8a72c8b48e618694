package app.update;

import android.view.Choreographer;

public abstract class FrameCallbacks {
    /**
     * Needs a Looper thread; task runs on its next frame.
     */
    public static void postOnFrame(Runnable task) {
        Choreographer.getInstance().postFrameCallback(new FrameCallback(task));
    }
}
