/*
 * Tracks one player's remaining clock time under the rules' time system, counting down in
 * wall-clock seconds while started and not paused. Elapsed time is folded into timeLeft lazily by
 * update, which stop, pause changes and the time queries call, moving startTime to now each time.
 * Listeners get START, STOP or SET events; start and stop send none while paused. Under the
 * Canadian system, running out with no stones left grants a byoyomi period with a stone count.
 */
package org.garbefen.go;

import org.garbefen.util.Defs;
import org.garbefen.util.Event;
import org.garbefen.util.EventListener;
import org.garbefen.util.Multicaster;

//
// A class for timer with
//	No limit
//	Absolute time limit
//	Byoyomi time limit
//

public class Timer {

	public static final int START_EVENT = 0;
	public static final int STOP_EVENT = 1;
	public static final int SET_EVENT = 2;

	private Rules rules;
	private long startTime;
	private double timeLeft;
	/**
	 * Negative or zero means no stone count is running; finalPeriod and toString only treat
	 * positive values as a counted period.
	 */
	private int stonesLeft = -1;
	private boolean started = false;
	private boolean paused = false;

	private EventListener listener = null;

	public void addListener(EventListener el) {
		listener = Multicaster.add(listener, el);
	}

	public void removeListener(EventListener el) {
		listener = Multicaster.remove(listener, el);
	}

	public void start() {
		if (started)
			throw new RuntimeException("Timer already started");
		if (rules.getTimeSystem() != Rules.TIME_NONE) {
			started = true;
			startTime = System.currentTimeMillis();
			if (!paused && listener != null)
				listener.handleEvent(new Event(this, START_EVENT));
		}
	}

	public final boolean started() {
		return started;
	}

	public void stop() {
		if (started) {
			update();
			if (rules.getTimeSystem() == Rules.TIME_BYOYOMI
				&& timeLeft < rules.getByoYomiTime()
					* rules.getByoYomiPeriods()) {
				// Rounds up to a whole period, e.g. 30 s periods and 47.2 s left gives ceil(1.57)
				// = 2, so 60 s.
				timeLeft =
					Math.ceil(timeLeft / rules.getByoYomiTime())
						* rules.getByoYomiTime();
				if (timeLeft < 0)
					timeLeft = 0;
			}
			started = false;
			if (!paused && listener != null)
				listener.handleEvent(new Event(this, STOP_EVENT));
		}
	}

	// Returns true if the whole-second count changed
	private boolean update() {
		double origSecsLeft = Math.ceil(timeLeft);
		if (started && !paused && rules.getTimeSystem() > Rules.TIME_NONE) {
			long now = System.currentTimeMillis();
			if (now != startTime) {
				// Moving startTime to now afterwards keeps the next call from charging the same
				// interval twice.
				timeLeft -= ((now - startTime) / 1000.0);
				startTime = now;
				if (timeLeft < 0) {
					if (rules.getTimeSystem() != Rules.TIME_CANADIAN
						|| stonesLeft > 0) {
						timeLeft = 0;
					}
					else {
						// The overshoot carries into the new period: -0.4 s with 300 s byoyomi
						// leaves 299.6 s.
						timeLeft += rules.getByoYomiTime();
						stonesLeft = rules.getByoYomiStones();
						if (timeLeft < 0)
							timeLeft = 0;
					}
				}
			}
		}

		// 10.3 s falling to 9.8 s keeps the ceiling at 10, so this returns false.
		return Math.ceil(timeLeft) != origSecsLeft;
	}

	public void set(double left, int stones) {
		// Computed before the fields are overwritten, since it compares old with new values.
		boolean changed =
			listener != null && (timeLeft != left || stones != stonesLeft);
		timeLeft = left;
		if (timeLeft < 0)
			timeLeft = 0;
		stonesLeft = stones;
		// Restarts the countdown so time before this call isn't charged against the new value.
		startTime = System.currentTimeMillis();
		if (changed)
			listener.handleEvent(new Event(this, SET_EVENT));
	}

	public String toString() {
		if (rules.getTimeSystem() <= Rules.TIME_NONE)
			return "-";
		int secs = (int) Math.ceil(timeLeft);
		Object[] args =
			new Object[] {
				new Integer(secs / 60),
				new Integer(secs % 60),
				new Integer(stonesLeft) };
		if (rules.getTimeSystem() == Rules.TIME_CANADIAN && stonesLeft > 0)
			return Defs.getString(this, "nn:nn/n", args);
		else
			return Defs.getString(this, "nn:nn", args);
	}

	public boolean isOut() {
		// Relies on update and set clamping negative time to exactly zero.
		return (rules.getTimeSystem() != Rules.TIME_NONE && timeLeft == 0);
	}

	public boolean paused() {
		return paused;
	}

	public void setPaused(boolean newval) {
		if (newval != paused) {
			update();
			paused = newval;
			if (started) {
				if (paused) {
					timeLeft -=
						((System.currentTimeMillis() - startTime) / 1000.0f);
					if (timeLeft < 0)
						timeLeft = 0;
					if (listener != null)
						listener.handleEvent(new Event(this, STOP_EVENT));
				}
				else {
					// Resetting startTime keeps the paused interval from being charged.
					startTime = System.currentTimeMillis();
					if (listener != null)
						listener.handleEvent(new Event(this, START_EVENT));
				}
			}
		}
	}

	public int secsLeft() {
		update();
		return (int) Math.ceil(timeLeft);
	}

	public double getTimeLeft() {
		update();
		return timeLeft;
	}

	public boolean finalPeriod() {
		return (rules.getTimeSystem() != Rules.TIME_CANADIAN || stonesLeft > 0);
	}

	public void reset() {
		if (rules.getTimeSystem() != Rules.TIME_NONE)
			set(rules.getMainTime(), -1);
	}

	public Timer(Rules rules) {
		this.rules = rules;
		timeLeft = rules.getMainTime();
		stonesLeft = -1;
	}

}
