package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

/**
 * A value moved from a start to an end value over a duration (script
 * view.startAnimation), reported to a ChoiceAction every 50 ms.
 * Interpolation: 0 linear, 1 speeding up, 2 slowing down.
 */
public final class Animation extends TimerTask {
	private static final int STEP_MS = 50;
	private ChoiceAction action;
	private byte interpolation;
	private int duration;
	private int startValue;
	private int endValue;
	private long startTime;

	public Animation(ChoiceAction action, byte interpolation, int duration) {
		this.action = action;
		this.interpolation = interpolation;
		this.duration = Math.max(0, duration);
	}

	public final void start(int startValue, int endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.startTime = System.currentTimeMillis();
		MORANGE.instance.timer.schedule(this, 0L, STEP_MS);
	}

	public final void run() {
		long elapsed = System.currentTimeMillis() - startTime;
		boolean last = elapsed >= duration;
		// progress in 1/1000
		int t = last ? 1000 : (int) (elapsed * 1000L / duration);
		if (interpolation == 1) {
			t = t * t / 1000;
		} else if (interpolation == 2) {
			t = 1000 - (1000 - t) * (1000 - t) / 1000;
		}
		if (last) {
			cancel();
		}
		action.step(startValue + (endValue - startValue) * t / 1000, last);
	}
}
