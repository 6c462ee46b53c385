/*
 * Timer task that raises its thread to display priority and asks the controller to render one
 * frame; the controller schedules it every 10 ms.
 */
package com.torletro.layout;

import android.os.Process;

import java.util.TimerTask;

final class DrawTimerTask extends TimerTask {
	final private PhotoPlayerController owner;

	DrawTimerTask(PhotoPlayerController controller) {
		owner = controller;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		owner.doDrawPhotoCanvas();
	}
}
