/*
 * Counts down a days, hours, minutes and seconds duration against the wall clock. start records
 * the current time and sets state 1. Each tick subtracts the whole seconds elapsed from the
 * remaining fields and reports when they reach zero, restarting from the initial values when
 * repeat is set. reset copies the init fields into the remaining fields and stops the timer. The
 * timer packs into a PackedObject and formats as "dd : hh : mm : ss", which the String constructor
 * parses back into initial values.
 */
package unnamed;

import java.util.regex.Pattern;

public class TaskTimer implements BundleSource {

	/**
	 * The init fields hold the configured duration and days to seconds hold what remains; state is
	 * 1 while running and 0 when stopped.
	 */
	private int days, hours, minutes, seconds, initDays, initHours, initMinutes, initSeconds, state;
	private boolean repeat = false;
	private long lastUpdate;

	public TaskTimer() {
		initDays = initHours = initMinutes = initSeconds = 0;
		repeat = false;
		state = 0;
		reset();
	}

	public TaskTimer(int delaySecs) {

		// Splits the seconds into units: 93784 gives 1 day, 2 hours, 3 minutes and 4 seconds.
		initDays = delaySecs / (24*60*60); delaySecs -= initDays * (24*60*60);
		initHours = delaySecs / (60*60); delaySecs -= initHours * (60*60);
		initMinutes = delaySecs / 60; delaySecs -= initMinutes * 60;
		initSeconds = delaySecs;
		state = 0;
		reset();
	}
	public TaskTimer(int _days, int _hours, int _minutes, int _seconds, boolean _repeat) {
		initDays = _days;
		initHours = _hours;
		initMinutes = _minutes;
		initSeconds = _seconds;
		repeat = _repeat;
		state = 0;
		reset();
	} 


	/**
	 * Restores every field, including state and lastUpdate, without calling reset, so a running
	 * timer stays running.
	 */
	public TaskTimer(PackedObject taskTimer) {
		initDays = taskTimer.getIntOrDefault("id");
		initHours = taskTimer.getIntOrDefault("ih");
		initMinutes = taskTimer.getIntOrDefault("im");
		initSeconds = taskTimer.getIntOrDefault("is");

		days =  taskTimer.getIntOrDefault("d");
		hours =  taskTimer.getIntOrDefault("h");
		minutes =  taskTimer.getIntOrDefault("m");
		seconds =  taskTimer.getIntOrDefault("s");
		
		repeat = taskTimer.getBoolean("rp");
		lastUpdate =  taskTimer.getLong("lu");

		state =  taskTimer.getIntOrDefault("st");		
	
	}

	/**
	 * Parses the toString format; a string with fewer than four " : " parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TaskTimer(String string) {
		String[] times = string.split(Pattern.quote(" : "));
		initDays = TaskerUtils.parseInteger(times[0]);
		initHours  = TaskerUtils.parseInteger(times[1]);
		initMinutes = TaskerUtils.parseInteger(times[2]);
		initSeconds = TaskerUtils.parseInteger(times[3]);
		state = 0;
		reset();
	}

	public String getTypeName() { return "TaskTimer"; }

	public int getTotalSeconds() {
		return (days * 24*60*60) + (hours * 3600) + (minutes * 60) + seconds;
	}

	@Override
	public PackedObject toBundle(int flags) {
		PackedObject data = new PackedObject(getTypeName(), 1);

		data.putInt("d", days);
		data.putInt("h", hours);
		data.putInt("m", minutes);
		data.putInt("s", seconds);
		data.putInt("id", initDays);
		data.putInt("ih", initHours);
		data.putInt("im", initMinutes);
		data.putInt("is", initSeconds);
		data.putInt("st", state);
		data.putBoolean("rp", repeat);
		data.putLong("lu", lastUpdate);

		return data; 
	}

	/**
	 * @return true when timer hits 0
	 */
	public boolean tick() {
		boolean finished = false;

		// state 1: running, 0: stopped
		if (state == 1) {

			long nowMillis = System.currentTimeMillis();
			// Only whole seconds are consumed: after 2700 ms, 2 s are counted and lastUpdate moves
			// 2000 ms, so the remaining 700 ms carry into the next tick.
			long elapsedSecs = (nowMillis - lastUpdate) / 1000;
			long timeLeft = getTotalSeconds() - elapsedSecs;
			lastUpdate += elapsedSecs * 1000;

			if (timeLeft <= 0) {
				finished = true;
				if (repeat) {
					// reset sets state to 0, so running is restored afterwards; lastUpdate keeps
					// its advanced value.
					reset();
					state = 1;
				} else {
					days = hours = minutes = seconds = 0;
					state = 0;
				}
			} else {

				// The long constants keep these subtractions in long arithmetic.
				days = (int)(timeLeft / (24*60*60)); timeLeft -= days * (24*60*60L);
				hours = (int)(timeLeft / (60*60)); timeLeft -= hours * (60*60L);
				minutes = (int)(timeLeft / 60); timeLeft -= minutes * 60L;
				seconds = (int)timeLeft;

			}
		}

		return finished;
	}
	public int getInitDays() {
		return initDays;
	}
	public int getInitHours() {
		return initHours;
	}
	public int getInitMinutes() {
		return initMinutes;
	}
	public int getInitSeconds() {
		return initSeconds;
	}
	public boolean isRepeat() {
		return repeat;
	}
	public void start() {
		state = 1;
		lastUpdate = System.currentTimeMillis();
	}
	public void stop() {
		state = 0;
	}
	public boolean isRunning() {
		return state == 1;
	}
	public void reset() {
		days = initDays;
		hours = initHours;
		minutes = initMinutes;
		seconds = initSeconds;
		state = 0;
	}

	public String formatDays() { return TaskerUtils.padTwoDigits(days);	}
	public String formatHours() { return TaskerUtils.padTwoDigits(hours); }
	public String formatMinutes() { return TaskerUtils.padTwoDigits(minutes); }
	public String formatSeconds() { return TaskerUtils.padTwoDigits(seconds); }

	/**
	 * Gives the delay until the largest nonzero unit reaches a round value. For example, 2 h 5 m
	 * 10 s is 7510 s, and 7510 % 3600 = 310 gives 310000 ms. An exact multiple falls back to a
	 * fixed step, and with 10 seconds or fewer left it ticks every second.
	 */
	public long getTickMillis() {

		long totalSeconds = getTotalSeconds();
		long ret;

		if (days > 0) {
			ret = totalSeconds % (24 * 3600);
			if (ret <= 0) ret = 3600;
		} else if (hours > 0) {
			ret = totalSeconds % 3600;
			if (ret <= 0) {
				if (hours == 1) {
					ret = 60;
				} else {
					ret = 3600;
				}
			}
		} else if (minutes > 0) {
			ret = totalSeconds % 60;
			if (ret <= 0) {
				if (minutes == 1) ret = 5;
				else ret = 60;
			}
		} else if (seconds > 10) {
			ret = totalSeconds % 5;
			if (ret <= 0) ret = 5;
		} else ret = 1;

		return ret * 1000;
	}

	@Override
	public String toString() {
		return formatDays() + " : " +
		formatHours() + " : " +
		formatMinutes() + " : " + 
		formatSeconds();

	}

}
