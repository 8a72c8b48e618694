package app.update;

import android.view.Choreographer;

/** Runs the task on the frame it is called for. */
public final class FrameCallback implements Choreographer.FrameCallback {
	public final Runnable task;

	public FrameCallback(Runnable task) { this.task = task; }

	@Override public void doFrame(long frameTimeNanos) { task.run(); }
}
