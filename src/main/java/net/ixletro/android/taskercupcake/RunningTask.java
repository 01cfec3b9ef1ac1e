/*
 * Holds a queued task with its settings and its current wait. await begins a wait and clears any
 * earlier event or proxy result, and isReady then decides from waitType, wakeTime and eventDone
 * whether the next action can run.
 */
package net.ixletro.android.taskercupcake;

import unnamed.Task;

/**
 * A task in ExecuteService's queue with its run state: the order it arrived in, whether an
 * action error ends it, and what it is waiting for between actions.
 */
class RunningTask {
	static final int WAIT_NONE = 0;
	// sleeps until wakeTime, then goes on with the next action
	static final int WAIT_TIME = 1;
	// sleeps until wakeTime, then runs the same action again
	static final int WAIT_POLL = 2;
	// waits for a proxy activity to report its exit
	static final int WAIT_PROXY = 3;
	// waits for eventDone (a fix, an utterance), or until wakeTime
	static final int WAIT_EVENT = 4;

	final Task task;
	final long seq;
	final boolean errorOk;
	final boolean report;

	int waitType = WAIT_NONE;
	long wakeTime = 0;
	boolean eventDone = false;
	int proxyResult = 0;
	boolean failed = false;

	RunningTask(Task task, long seq, boolean errorOk, boolean report) {
		this.task = task;
		this.seq = seq;
		this.errorOk = errorOk;
		this.report = report;
	}

	/**
	 * Starts a wait of the given type; no event or proxy result has come in yet.
	 */
	void await(int type, long wake) {
		waitType = type;
		wakeTime = wake;
		eventDone = false;
		proxyResult = 0;
	}

	/**
	 * WAIT_NONE, and any type not listed here, is ready at once.
	 */
	boolean isReady(long now) {
		switch (waitType) {
		case WAIT_TIME:
		case WAIT_POLL:
			return now >= wakeTime;
		case WAIT_PROXY:
			// Time never ends this wait; it lasts until waitType is changed.
			return false;
		case WAIT_EVENT:
			return eventDone || now >= wakeTime;
		default:
			return true;
		}
	}
}
