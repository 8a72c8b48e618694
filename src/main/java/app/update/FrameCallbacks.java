package app.update;

import android.view.Choreographer;

public abstract class FrameCallbacks {
    /**
     * Needs a Looper thread; r runs on its next frame.
     */
    public static void postOnFrame(Runnable r) {
        Choreographer.getInstance().postFrameCallback(new FrameCallback(r));
    }
}
