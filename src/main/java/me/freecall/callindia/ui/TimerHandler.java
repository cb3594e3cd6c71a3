/*
 * Once started, this Handler delivers a tick every 20 ms, on the looper it was created with,
 * reporting the milliseconds elapsed since start. Each tick schedules the next, and stop ends the
 * chain by turning the next pending message into a no-op.
 */
package me.freecall.callindia.ui;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler {
	interface TickListener {
		
		void onTick(int mills);
	}
	protected boolean running;
	protected long startTime;
	protected TickListener listener;
	
	public TimerHandler() {
		running = false;
	}
	
	protected void scheduleTick(int delay) {
		Message msg = Message.obtain();
		msg.what = 1;
		sendMessageDelayed(msg, delay);
	}
	
	public void start() {
		running = true;
		startTime = System.currentTimeMillis();
		// Drops any tick already queued so that a restart does not run two chains.
		removeMessages(1);
		scheduleTick(20);
	}
	
	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		if (message.what == 1) {
			long time = System.currentTimeMillis();
			int duration = (int) (time - startTime);
			if (listener != null) {
				listener.onTick(duration);
			}
			scheduleTick(20);
		}
	}
	
	public void setListener(TickListener l) {
		this.listener = l;
	}
	
	public void stop() {
		running = false;
	}
}
