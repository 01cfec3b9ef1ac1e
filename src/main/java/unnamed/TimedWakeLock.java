/*
 * Wraps a wake lock with its own held flag, a keep-alive flag and a timer started at construction
 * or reset. A static switch shared by all instances records whether wake locks are enabled.
 */
package unnamed;

import android.os.PowerManager;

public class TimedWakeLock {
	private static boolean wakeLockEnabled = false;

	private PowerManager.WakeLock wakeLock;
	private long acquiredTime;
	private boolean held = false; // tracked separately from the wake lock's own held state
	private boolean keepAlive = false;

	TimedWakeLock(PowerManager.WakeLock wakeLock, boolean held, boolean keepAlive) {
		this.wakeLock = wakeLock;
		this.held = held;
		this.keepAlive = keepAlive;
		reset();
	}

	public static void setWakeLockEnabled(boolean enabled) {
		wakeLockEnabled = enabled;
	}

	public static boolean isWakeLockEnabled() {
		return wakeLockEnabled;
	}

	public void reset() {
		acquiredTime = System.currentTimeMillis();
	}

	/**
	 * Sets held and returns the previous value; for example, exchangeHeld(false) while held
	 * returns true.
	 */
	public boolean exchangeHeld(boolean value) {
		boolean oldHeld = held;
		held = value;
		return oldHeld;
	}

	public boolean isHeld() {
		return held;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void release() {
		wakeLock.release();
	}

	/**
	 * Milliseconds since construction or the last reset.
	 */
	public long elapsedMillis() {
		return System.currentTimeMillis() - acquiredTime;
	}
}
