/*
 * Turns start intents carrying task bundles into RunningTask entries in one list guarded by
 * queueLock, and drains that list on a single worker thread. runQueue picks a ready entry and
 * runStep runs its current action through runAction, which handles flow and variable codes itself
 * and passes the rest by category to the per-category runners. Each runner returns a RESULT_ code
 * that decides whether the task advances, fails, stops or waits. Waits end by time or through
 * callbacks (signalProxyExit, the location listeners, speechDone) that set eventDone and notify
 * queueLock. Media, torch and proxy state live in static fields that outlive any one service
 * instance.
 */
package net.ixletro.android.taskercupcake;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import unnamed.Action;
import unnamed.ActionArgBundle;
import unnamed.ActionSpecs;
import unnamed.Base64;
import unnamed.BluetoothReflect;
import unnamed.Bootstrap;
import unnamed.CalendarMonitor;
import unnamed.CameraFlashHelper;
import unnamed.GpsLocationListener;
import unnamed.KeyguardUtil;
import unnamed.MediaScanHelper;
import unnamed.Mirror;
import unnamed.NetworkLocationListener;
import unnamed.PackedObject;
import unnamed.PluginIntents;
import unnamed.RingtoneHelper;
import unnamed.StatusBarExpander;
import unnamed.StreamCrypt;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.TetheringHelper;
import unnamed.WakeLockManager;
import unnamed.WallpaperHelper;
import unnamed.WifiApHelper;
import unnamed.WimaxMirror;

/**
 * Runs tasks. Every caller hands it a task (or a list of actions) in the intent that starts it;
 * the tasks wait in one queue and a worker thread runs them one action at a time, always taking
 * the ready task with the highest priority (ties in order of arrival). A task waiting (Wait, a
 * proxy screen, a fix) lets the others run. The service stops when the queue is empty.
 */
public class ExecuteService extends Service {
	/**
	 * Used both as the log tag and as the name of the wake lock held while tasks run.
	 */
	private static final String TAG = "E";

	// intent extras
	private static final String EXTRA_TASK = "mcro";
	private static final String EXTRA_ERROR_OK = "eok";
	private static final String EXTRA_REPORT = "rpt";

	// results of one action
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 1;
	private static final int RESULT_WAIT = 2;
	private static final int RESULT_STOP = 3;
	private static final int RESULT_JUMP = 4;

	/**
	 * Guards running, proxyOwner, fixOwner, speechOwner, menuTimeoutIntent and the wait fields of
	 * each RunningTask. The worker waits on this lock, and every source of a wake-up calls
	 * notifyAll on it.
	 */
	private static final Object queueLock = new Object();

	/**
	 * Volatile because isProxyRunning reads it without taking queueLock.
	 */
	private static volatile boolean proxyRunning = false;
	/**
	 * The task blocked in WAIT_PROXY. Only one proxy screen is tracked at a time, and other tasks
	 * poll through proxyBusy until it clears.
	 */
	private static RunningTask proxyOwner = null;
	/**
	 * The alarm that times out a task menu. It is cancelled as soon as any proxy exits.
	 */
	private static PendingIntent menuTimeoutIntent = null;

	// media outlives the service: a tune plays on after its task ends
	private static MediaPlayer mediaPlayer = null;
	/**
	 * A list of File entries. playIndex is read and written only while synchronized on this list.
	 */
	private static List playList = new ArrayList();
	private static int playIndex = 0;
	private static MediaRecorder recorder = null;
	private static TextToSpeech tts = null;
	private static Camera torchCamera = null;

	// titles of the notifications posted (the id is the title's hash), so Cancel Notification can find them
	private static Set notificationTitles = new HashSet();

	/**
	 * RunningTask entries, both ready and waiting, touched only under queueLock. An entry stays
	 * here until finishTask removes it or onDestroy clears the list.
	 */
	private final List running = new LinkedList();
	/**
	 * Arrival counter, increased under queueLock. Among ready tasks of equal priority the lower
	 * seq is picked first.
	 */
	private long nextSeq = 0;
	/**
	 * Null when no worker thread is alive. onStart creates a worker, and runQueue sets this back
	 * to null inside the lock just before the thread returns.
	 */
	private Thread worker = null;
	/**
	 * The newest start id. stopSelfResult with this id stops the service only when no later start
	 * has been delivered.
	 */
	private int lastStartId = 0;
	/**
	 * Set by onDestroy so that runQueue quits without calling stopSelfResult again.
	 */
	private boolean destroyed = false;

	private Handler mainHandler;
	/**
	 * Loaded on first use by getTaskerData.
	 */
	private TaskerData taskerData = null;

	private LocationManager locationManager = null;
	private GpsLocationListener gpsListener = null;
	private NetworkLocationListener netListener = null;
	/**
	 * Cleared at each Get Location and written through setLastLocation.
	 */
	private Location lastLocation = null;
	/**
	 * The task waiting for a fix. removeLocationListeners releases it once both listeners are
	 * gone.
	 */
	private RunningTask fixOwner = null;

	/**
	 * The task waiting for an utterance to finish. speechDone releases it.
	 */
	private RunningTask speechOwner = null;

	/* ---------------------------------------------------------------- entry points */

	/**
	 * The wake lock is taken before the start request, so the device stays awake until the
	 * service holds its own.
	 */
	public static void startServiceLocked(Context context, Intent intent) {
		WakeLockManager.acquire(context, TAG);
		context.startService(intent);
	}

	public static void start(Context context) {
		// A start without a task adds nothing. It only starts the worker, or wakes it, so the
		// queue is drained and the service can stop.
		startServiceLocked(context, new Intent(context, ExecuteService.class));
	}

	public static void runMacro(Context context, Action [] actions, boolean errorOk) {
		// Tasks run through this entry get priority 5.
		runMacroWithPriority(context, actions, 5, errorOk);
	}

	public static void runMacroWithPriority(Context context, Action [] actions, int priority, boolean errorOk) {
		Task t = TaskerData.createTempMacro();
		for (int i = 0; i < actions.length; i++)
			t.addAction(actions[i]);
		t.setPriority(priority);
		startTask(context, t, errorOk);
	}

	public static void startTask(Context context, Task task, boolean errorOk) {
		sendTask(context, task, errorOk, false);
	}

	/**
	 * Like startTask, but ACTION_TASK_COMPLETE reports the result under the task's name.
	 */
	public static void runTask(Context context, Task task, boolean errorOk) {
		sendTask(context, task, errorOk, true);
	}

	private static void sendTask(Context context, Task task, boolean errorOk, boolean report) {
		Intent intent = new Intent(context, ExecuteService.class);
		// The task is sent as a bundle and rebuilt in onStart. The service therefore works on its
		// own copy, and index changes never reach the caller's Task object.
		intent.putExtra(EXTRA_TASK, task.toBundle(0).getBundleData());
		intent.putExtra(EXTRA_ERROR_OK, errorOk);
		intent.putExtra(EXTRA_REPORT, report);
		startServiceLocked(context, intent);
	}

	public static boolean isProxyRunning() {
		return proxyRunning;
	}

	public static void stopProxy(Context context) {
		// A forced stop reports 0, so the owning task continues rather than failing.
		signalProxyExit(context, 0);
	}

	/**
	 * A proxy activity (ProxyDialog, ProxyTransparent, CameraProxy) has finished; resultCode 0 is
	 * success. The task that started it goes on.
	 */
	public static void signalProxyExit(Context context, int resultCode) {
		synchronized (queueLock) {
			TaskerLog.debug(TAG, "proxy exit: " + resultCode);
			// nextWakeTime skips WAIT_PROXY entries, so only this method can release the owner.
			// Switching it to a finished WAIT_EVENT lets runStep take it again: runStep advances
			// the task, or fails the action when resultCode isn't 0. notifyAll then wakes the
			// worker.
			proxyRunning = false;
			if (menuTimeoutIntent != null) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(menuTimeoutIntent);
				menuTimeoutIntent = null;
			}
			// The owner may already be null, because finishTask and onDestroy clear it. In that
			// case only the flags and the alarm are reset.
			if (proxyOwner != null) {
				proxyOwner.proxyResult = resultCode;
				proxyOwner.eventDone = true;
				proxyOwner.waitType = RunningTask.WAIT_EVENT;
				proxyOwner = null;
			}
			queueLock.notifyAll();
		}
	}

	public static boolean isMediaActive() {
		return mediaPlayer != null || recorder != null;
	}

	public static void stopAllMedia(Context context) {
		// Passing true clears the play list too, so no later track is started.
		stopPlayer(true);
		stopRecorder();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Set Variable (547): name, value, Do Maths, Append. notify tells the monitor about the
	 * change, for profiles with a variable state.
	 */
	public static boolean setVariableFromArg(Context context, Action action, boolean notify) {
		// The name is used as typed, without variable replacement. The value has its variables
		// replaced.
		String name = action.getStringArg(0).getValue();
		String value = TaskerVariables.replaceVariables(context, action.getStringArg(1).getValue(), false);

		if (!TaskerVariables.isVariableSyntax(name) || TaskerVariables.isVariableName(name)) {
			TaskerLog.error(TAG, "set variable: bad or built-in name: " + name);
			return false;
		}

		// With Do Maths on, a value of %X+1 where %X is 2 becomes 2+1. It is evaluated to 3 and
		// written back through formatNumber. An expression that doesn't evaluate fails the action.
		if (action.getBoolArg(2).isOn()) {
			Double d = TaskerUtils.evaluateExpression(value);
			if (d == null) {
				TaskerLog.error(TAG, "set variable: " + name + ": bad expression: " + value);
				return false;
			}
			value = TaskerUtils.formatNumber(d.doubleValue());
		}

		// Append is applied after the maths step, so it appends the computed result. For example,
		// a stored value ab and a new value c give abc.
		if (action.getBoolArg(3).isOn())
			value = TaskerVariables.getStoredVariable(context, name) + value;

		storeVariable(context, name, value, notify);
		return true;
	}

	/**
	 * Increment (888: name, by, wrap) and Decrement (890: name, by). An unset variable counts as
	 * 0. With a wrap above 0, values run 1..wrap.
	 */
	public static boolean incrementVariable(Context context, Action action, boolean notify) {
		String name = action.getStringArg(0).getValue();

		if (!TaskerVariables.isVariableSyntax(name) || TaskerVariables.isVariableName(name)) {
			TaskerLog.error(TAG, "inc/dec variable: bad or built-in name: " + name);
			return false;
		}

		// An unset variable reads as empty, which the next line treats as 0. Any other text that
		// doesn't parse as a number fails the action.
		String old = TaskerVariables.getStoredVariable(context, name);
		Double oldValue = old.length() == 0 ? new Double(0) : TaskerUtils.parseDouble(old);
		// A by value that isn't a number resolves to Integer.MAX_VALUE, which the check below
		// rejects.
		int by = action.getNumberArg(1).resolve(context);

		if (oldValue == null || by == Integer.MAX_VALUE) {
			TaskerLog.error(TAG, "inc/dec variable: " + name + ": not a number: " + old);
			return false;
		}

		// With an old value of 7 and by 3, Decrement gives 4 and Increment gives 10.
		double newValue = (action.getCode() == 890) ? oldValue.doubleValue() - by : oldValue.doubleValue() + by;

		if (action.getCode() == 888) {
			int wrap = action.getNumberArg(2).resolve(context);
			if (wrap > 0 && wrap != Integer.MAX_VALUE) {
				// Wrapping only subtracts and only applies to Increment. With wrap 4, the value 10
				// becomes 6 and then 2. A value equal to wrap stays as it is, and values below 1
				// are left alone.
				while (newValue > wrap)
					newValue -= wrap;
			}
		}

		storeVariable(context, name, TaskerUtils.formatNumber(newValue), notify);
		return true;
	}

	public static Location getLastLocation(ExecuteService service) {
		return service.lastLocation;
	}

	public static void setLastLocation(ExecuteService service, Location location) {
		service.lastLocation = location;
	}

	public static void removeLocationListenersFor(ExecuteService service, boolean gps, boolean net) {
		service.removeLocationListeners(gps, net);
	}

	/* ---------------------------------------------------------------- lifecycle */

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// a widget or shortcut may start the process here: labels and reflection as the monitor has them
		Bootstrap.initStatics(this, "ExeCreate");
		TaskerLog.debug(TAG, "onCreate");
		// Toasts, the clipboard and speech are posted to the main thread, because the worker is a
		// plain thread with no looper.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// the lock is held for as long as tasks run, not auto-released
		WakeLockManager.acquireTimed(this, TAG, false, true);
		WakeLockManager.setAutoClear(this, TAG, false);

		// A restart by the system can deliver a null intent. The worker is still started, finds
		// the queue empty and stops the service again.
		Bundle extras = (intent == null) ? null : intent.getExtras();

		synchronized (queueLock) {
			// Recorded under the lock, so that runQueue's stopSelfResult always sees the latest
			// start id.
			lastStartId = startId;
			if (extras != null && extras.containsKey(EXTRA_TASK)) {
				Object o = extras.get(EXTRA_TASK);
				// widgets hand the task over as XML, everything else as a bundle
				PackedObject po = (o instanceof String) ? new PackedObject((String) o) : new PackedObject((Bundle) o);
				queueTask(new Task(po), extras.getBoolean(EXTRA_ERROR_OK, false), extras.getBoolean(EXTRA_REPORT, false));
			}

			// Only one worker runs at a time. It sets worker to null inside the lock as it exits,
			// so a start arriving after that creates a new thread. A start arriving before that
			// wakes the running worker instead.
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						runQueue();
					}
				}, "ExecuteService");
				worker.start();
			} else
				queueLock.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		TaskerLog.debug(TAG, "onDestroy");
		synchronized (queueLock) {
			// Drops every task, waiting ones included, without sending any reports. The worker
			// then sees destroyed and exits.
			destroyed = true;
			running.clear();
			proxyOwner = null;
			queueLock.notifyAll();
		}
		// The listeners were registered on the main looper and would otherwise keep getting
		// updates after the service has gone.
		removeLocationListeners(true, true);
		WakeLockManager.release(this, TAG);
		super.onDestroy();
	}

	/* ---------------------------------------------------------------- queue */

	/**
	 * Collision handling: a stored task that is already queued or running is not started a
	 * second time; anonymous (temporary) tasks always are.
	 */
	private void queueTask(Task t, boolean errorOk, boolean report) {
		// Duplicates are matched by id across the whole list, waiting tasks included, so a stored
		// task can't run twice at once.
		if (!TaskerData.isTempId(t.getId())) {
			for (int i = 0; i < running.size(); i++) {
				if (((RunningTask) running.get(i)).task.getId() == t.getId()) {
					TaskerLog.debug(TAG, "task " + t.getNameOrId() + " already running, ignore new");
					return;
				}
			}
		}

		// Always starts from the first action, whatever index came with the bundle. The start time
		// is used for the elapsed seconds logged by finishTask.
		t.setCurrentIndex(0);
		t.setStartTime(System.currentTimeMillis());
		running.add(new RunningTask(t, nextSeq++, errorOk, report));
		TaskerLog.debug(TAG, "queued task " + t.getNameOrId() + " pri " + t.getPriority() + " actions " + t.getActionCount());
	}

	/**
	 * Among entries that isReady accepts, returns the highest priority, with the lowest seq
	 * winning ties. For example, if A has priority 5 and seq 0, B has 7 and seq 1, and C has 7 and
	 * seq 2, B is picked. Returns null when nothing is ready.
	 */
	private RunningTask pickNext(long now) {
		RunningTask best = null;

		for (int i = 0; i < running.size(); i++) {
			RunningTask rt = (RunningTask) running.get(i);
			if (rt.isReady(now)) {
				if (best == null || rt.task.getPriority() > best.task.getPriority() ||
						(rt.task.getPriority() == best.task.getPriority() && rt.seq < best.seq))
					best = rt;
			}
		}
		return best;
	}

	/**
	 * Returns the earliest wakeTime of the entries not held by a proxy, or Long.MAX_VALUE when
	 * there are none. runQueue caps its wait at one minute either way.
	 */
	private long nextWakeTime() {
		long wake = Long.MAX_VALUE;

		for (int i = 0; i < running.size(); i++) {
			RunningTask rt = (RunningTask) running.get(i);
			if (rt.waitType != RunningTask.WAIT_PROXY && rt.wakeTime < wake)
				wake = rt.wakeTime;
		}
		return wake;
	}

	/**
	 * Each pass picks one step under the lock, then runs it outside the lock. Long actions
	 * therefore don't block onStart or the wake-up callbacks.
	 */
	private void runQueue() {
		while (true) {
			RunningTask rt;

			synchronized (queueLock) {
				// The service stops only from this branch, inside the lock, so a task queued by
				// onStart can't slip in between the empty check and clearing worker.
				if (running.isEmpty() || destroyed) {
					worker = null;
					// After onDestroy the service is already being torn down, so neither
					// stopSelfResult nor the release happens here.
					if (!destroyed) {
						TaskerLog.debug(TAG, "queue empty, stop");
						// a start that arrived meanwhile keeps the service alive
						if (stopSelfResult(lastStartId))
							WakeLockManager.release(this, TAG);
					}
					return;
				}

				long now = System.currentTimeMillis();
				rt = pickNext(now);

				if (rt == null) {
					long delay = nextWakeTime() - now;
					try {
						// If the nearest wait ends in 250 ms, the worker waits 250 ms. If it ends
						// in five minutes, it waits 60000 ms. A wait that is already due gives 1
						// ms, because wait(0) would block until notified.
						queueLock.wait(Math.max(1, Math.min(delay, 60000)));
					} catch (InterruptedException e) {
					}
					// The whole state is re-checked after every wake-up, since notifyAll can come
					// from any source.
					continue;
				}
			}

			try {
				runStep(rt);
			} catch (Exception e) {
				TaskerLog.errorException(TAG, "task " + rt.task.getNameOrId(), e);
				finishTask(rt, false);
			}
		}
	}

	/**
	 * Runs the current action of a task, or finishes the wait it was in.
	 */
	private void runStep(RunningTask rt) {
		Task t = rt.task;

		// This task was picked while waiting, so its wait is over. Clearing waitType first means
		// the branch below decides the task's fate only once.
		if (rt.waitType != RunningTask.WAIT_NONE) {
			int type = rt.waitType;
			rt.waitType = RunningTask.WAIT_NONE;

			// a fix or an utterance that didn't come in time
			if (type == RunningTask.WAIT_EVENT && !rt.eventDone) {
				// Only the task waiting for the fix may remove the listeners. Otherwise another
				// Get Location would lose its listeners.
				if (rt == fixOwner)
					removeLocationListeners(true, true);
				synchronized (queueLock) {
					if (rt == speechOwner)
						speechOwner = null;
				}
			}

			// Wait Until leaves the index alone, so its condition is evaluated again on this pass
			// of the task.
			if (type == RunningTask.WAIT_POLL)
				;	// the same action runs again
			else if (type == RunningTask.WAIT_EVENT && rt.proxyResult != 0) {
				// The stored failure is reset, so this task's next wait starts clean.
				rt.proxyResult = 0;
				actionFailed(rt, t.getCurrentAction(), "cancelled or failed");
			} else
				t.advance();

			// A task whose wait ended on its last action finishes here, and reports failure if any
			// earlier action failed.
			if (t.isFinished())
				finishTask(rt, !rt.failed);
			return;
		}

		// A handle-type-1 task opens as a menu once, from index 0, before any action runs.
		// showTaskMenu moves the index to the last action, so the menu isn't shown again.
		if (t.getActionCount() > 0 && t.getCurrentIndex() == 0 && t.getHandleType() == 1 && !rt.failed) {
			showTaskMenu(rt);
			return;
		}

		// When there is no current action, the task is only checked for being finished.
		Action a = t.getCurrentAction();

		if (a != null) {
			int result;
			String error = null;

			TaskerLog.debug(TAG, "task " + t.getNameOrId() + " A" + (t.getCurrentIndex() + 1) + ": " + a.getCode());

			try {
				result = runAction(rt, a);
			} catch (Exception e) {
				error = e.toString();
				result = RESULT_ERROR;
			}

			switch (result) {
			case RESULT_OK:
				t.advance();
				break;
			case RESULT_ERROR:
				actionFailed(rt, a, error);
				break;
			case RESULT_STOP:
				// Moving the index to the action count makes isFinished true, so a Stop ends the
				// task here with the success of the actions before it.
				t.setCurrentIndex(t.getActionCount());
				break;
			// WAIT and JUMP have already placed the index where it belongs.
			default:
				break;
			}
		}

		// A task that has just begun waiting isn't finished here, even at its last action. It
		// finishes when the wait ends.
		if (t.isFinished() && rt.waitType == RunningTask.WAIT_NONE)
			finishTask(rt, !rt.failed);
	}

	/**
	 * With errorOk the task carries on at the next action. Otherwise it jumps past the end. Either
	 * way failed is set, so the task is reported as unsuccessful. For example, with errorOk, a
	 * failure at action 2 of 4 continues with action 3 but still reports failure.
	 */
	private void actionFailed(RunningTask rt, Action a, String error) {
		Task t = rt.task;
		String what = "task " + t.getNameOrId() + " action " + (t.getCurrentIndex() + 1) +
				((a == null) ? "" : " (" + a.getCode() + ")") + " failed" + ((error == null) ? "" : ": " + error);

		TaskerLog.error(TAG, what);
		rt.failed = true;

		if (rt.errorOk)
			t.advance();
		else
			t.setCurrentIndex(t.getActionCount());
	}

	/**
	 * Removing the entry under the lock keeps pickNext and queueTask from seeing it again.
	 * Clearing proxyOwner keeps a later exit of the screen from touching a finished task.
	 */
	private void finishTask(RunningTask rt, boolean success) {
		synchronized (queueLock) {
			running.remove(rt);
			if (proxyOwner == rt)
				proxyOwner = null;
		}

		Task t = rt.task;
		TaskerLog.debug(TAG, "task " + t.getNameOrId() + " done, ok: " + success + " secs " + t.getElapsedSeconds());

		// Only tasks started through runTask report, using the task's name and the success flag.
		if (rt.report)
			TaskerUtils.sendTaskResult(this, t.getNameOrId(), success);
	}

	/* ---------------------------------------------------------------- flow */

	private int runAction(RunningTask rt, Action a) throws Exception {
		Task t = rt.task;
		int code = a.getCode();

		// If and Wait Until read their condition themselves; any other action is skipped when
		// its condition doesn't hold
		if (code != 37 && code != 35 && a.hasOp() && !conditionMatches(a))
			return RESULT_OK;

		// Codes from 1000 up are plug-ins, fired through firePlugin whatever their condition
		// handling above decided.
		if (code >= 1000)
			return firePlugin(a);

		// Removed actions still succeed, so tasks that contain them go on running.
		if (ActionSpecs.isRemoved(code)) {
			TaskerLog.warn(TAG, "ignoring removed action " + code);
			return RESULT_OK;
		}

		switch (code) {
		case 37: // If
			// When the condition fails, the index moves to the matching End If and the OK result
			// advances past it. For example, with the If at index 2 and its End If at 5, the next
			// action run is index 6. There is no Else branch.
			if (!a.hasOp() || conditionMatches(a))
				return RESULT_OK;
			t.setCurrentIndex(findEndIf(t, t.getCurrentIndex()));
			return RESULT_OK;

		case 38: // End If
			return RESULT_OK;

		case 135: { // Goto
			// Goto is 1-based, so Goto 3 sets index 2. RESULT_JUMP keeps runStep from advancing
			// past the target, and a Goto to itself loops.
			int target = num(a, 0) - 1;
			if (target < 0 || target >= t.getActionCount())
				throw new IllegalArgumentException("goto: no action " + (target + 1));
			t.setCurrentIndex(target);
			return RESULT_JUMP;
		}

		case 30: // Wait
			rt.await(RunningTask.WAIT_TIME, System.currentTimeMillis() + waitMillis(a));
			return RESULT_WAIT;

		case 35: // Wait Until
			if (!a.hasOp() || conditionMatches(a))
				return RESULT_OK;
			// Wait Until polls at least once a second. A Wait Until of 0 still rechecks after 1000
			// ms.
			rt.await(RunningTask.WAIT_POLL, System.currentTimeMillis() + Math.max(waitMillis(a), 1000));
			return RESULT_WAIT;

		case 137: // Stop
			return RESULT_STOP;

		case 130: { // Run Task
			String name = str(a, 0);
			// Looked up by name in the profile data, which is loaded on first use. It is copied,
			// so the priority set here doesn't change the stored task.
			Task other = getTaskerData().getMacroByName(name);
			if (other == null)
				throw new IllegalArgumentException("run task: no task " + name);
			other = other.copy();
			other.setPriority(num(a, 2));
			synchronized (queueLock) {
				// The started task inherits errorOk but never reports. queueTask drops it if a
				// task with the same id is already in the list, so a task running itself is
				// ignored.
				queueTask(other, rt.errorOk, false);
			}
			// When Stop is set, the current task ends as soon as the other one is queued.
			return bool(a, 1) ? RESULT_STOP : RESULT_OK;
		}

		case 159: { // Toggle Profile
			String name = str(a, 0);
			if (name.length() == 0)
				throw new IllegalArgumentException("toggle profile: no name");
			// The profile name and the number from argument 1 go to the app's own static receiver
			// as a broadcast.
			Intent intent = new Intent("net.ixletro.android.tasker.ANDPROFTUM");
			intent.setComponent(new ComponentName(this, ReceiverStaticInternal.class));
			intent.putExtra("pfname", name);
			intent.putExtra("pfttp", num(a, 1));
			sendBroadcast(intent);
			return RESULT_OK;
		}

		case 547: // Set Variable
			return setVariableFromArg(this, a, true) ? RESULT_OK : RESULT_ERROR;

		case 888: // Increment
		case 890: // Decrement
			return incrementVariable(this, a, true) ? RESULT_OK : RESULT_ERROR;

		default:
			return runVariableAction(rt, a);
		}
	}

	/**
	 * Variables in both sides are replaced before the comparison.
	 */
	private boolean conditionMatches(Action a) {
		String lhs = TaskerVariables.replaceVariables(this, a.getLhs(), false);
		String rhs = TaskerVariables.replaceVariables(this, a.getRhs(), false);
		boolean match = TaskerUtils.conditionsMatch(a.getOp(), lhs, rhs);
		TaskerLog.debug(TAG, "condition " + a.getOp() + " |" + lhs + "| |" + rhs + "|: " + match);
		return match;
	}

	/**
	 * Index of the End If that closes the If at ifIndex, counting nested Ifs, or the action
	 * count when there is none.
	 */
	private static int findEndIf(Task t, int ifIndex) {
		int depth = 0;

		for (int i = ifIndex + 1; i < t.getActionCount(); i++) {
			int code = t.getAction(i).getCode();
			if (code == 37)
				depth++;
			else if (code == 38) {
				if (depth == 0)
					return i;
				depth--;
			}
		}
		return t.getActionCount();
	}

	// MS, seconds, minutes, hours, days
	private long waitMillis(Action a) {
		// The fields are combined in long arithmetic so long waits don't overflow. For example,
		// 500 ms, 2 seconds and 1 minute give 500 + 1000 * (2 + 60 * 1) = 62500 ms.
		return num(a, 0) + 1000L * (num(a, 1) + 60L * (num(a, 2) + 60L * (num(a, 3) + 24L * num(a, 4))));
	}

	private int runVariableAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 549: { // Clear
			String name = a.getStringArg(0).getValue();
			if (!TaskerVariables.isVariableSyntax(name))
				throw new IllegalArgumentException("clear variable: bad name " + name);
			// After clearing, the name is broadcast, just as for a change.
			TaskerVariables.clearStoredVariable(this, name);
			TaskerVariables.broadcastClearVariable(this, name);
			return RESULT_OK;
		}
		case 545: { // Random
			String name = variableArg(a, 0);
			int min = num(a, 1);
			int max = num(a, 2);
			if (max < min)
				throw new IllegalArgumentException("random: max below min");
			// With min 1 and max 6, nextInt(6) gives 0 to 5, so the result is 1 to 6.
			storeVariable(this, name, String.valueOf(min + new Random().nextInt(max - min + 1)), true);
			return RESULT_OK;
		}
		case 592: { // Join %name1, %name2, ... into %name
			String name = variableArg(a, 0);
			String joiner = str(a, 1);
			StringBuilder sb = new StringBuilder();
			// Joins %A1, %A2 and so on until the first unset one. With %A1 = x, %A2 = y, %A3 unset
			// and joiner -, the result in %A is x-y. When argument 2 is set, each part is cleared
			// once it has been read.
			for (int i = 1; TaskerVariables.hasStoredVariable(this, name + i); i++) {
				if (i > 1)
					sb.append(joiner);
				sb.append(TaskerVariables.getStoredVariable(this, name + i));
				if (bool(a, 2))
					TaskerVariables.clearStoredVariable(this, name + i);
			}
			storeVariable(this, name, sb.toString(), true);
			return RESULT_OK;
		}
		case 590: { // Split %name into %name1, %name2, ...
			String name = variableArg(a, 0);
			String splitter = a.getStringArg(1).getValue();
			String value = TaskerVariables.getStoredVariable(this, name);
			// An empty splitter splits on runs of whitespace after trimming. Any other splitter is
			// matched as literal text. Splitting a,b,,c on a comma fills four variables, the third
			// of them empty.
			String [] parts = (splitter.length() == 0) ? value.trim().split("\\s+") :
					TextUtils.split(value, java.util.regex.Pattern.quote(splitter));
			for (int i = 0; i < parts.length; i++)
				storeVariable(this, name + (i + 1), parts[i], true);
			if (bool(a, 2))
				TaskerVariables.clearStoredVariable(this, name);
			return RESULT_OK;
		}
		case 594: // List
			// Shows every stored variable in one long toast.
			showToast(TaskerVariables.dumpStoredVariables(this), true);
			return RESULT_OK;
		default:
			return runCategoryAction(rt, a);
		}
	}

	/**
	 * With notify, the name is broadcast so that profiles with a variable state see the change.
	 */
	private static void storeVariable(Context context, String name, String value, boolean notify) {
		TaskerVariables.storeVariable(context, name, value);
		if (notify)
			TaskerVariables.broadcastSetVariableName(context, name);
	}

	/**
	 * The name is used as typed. A bad name throws, which runStep turns into a failed action.
	 */
	private String variableArg(Action a, int i) {
		String name = a.getStringArg(i).getValue();
		if (!TaskerVariables.isVariableSyntax(name) || TaskerVariables.isVariableName(name))
			throw new IllegalArgumentException("bad or built-in variable name: " + name);
		return name;
	}

	/* ---------------------------------------------------------------- argument helpers */

	private String str(Action a, int i) {
		// Reads a text argument with its variables replaced.
		return TaskerVariables.replaceVariables(this, a.getStringArg(i).getValue(), false);
	}

	private int num(Action a, int i) {
		int v = a.getNumberArg(i).resolve(this);
		// resolve gives Integer.MAX_VALUE for anything that isn't a number. Throwing here turns
		// that into a failed action with the argument's 1-based position.
		if (v == Integer.MAX_VALUE)
			throw new IllegalArgumentException("argument " + (i + 1) + " is not a number");
		return v;
	}

	private boolean bool(Action a, int i) {
		// Any non-zero value counts as on.
		return a.getBoolArg(i).resolve(this) != 0;
	}

	/**
	 * An On / Off / Toggle argument: Toggle gives the opposite of current.
	 */
	private boolean setState(Action a, int i, boolean current) {
		int v = a.getBoolArg(i).resolve(this);
		// A value of 2 toggles, so Toggle with the current state on gives off. 1 gives on, and 0
		// or any other value gives off.
		return (v == 2) ? !current : v == 1;
	}

	/**
	 * File arguments are relative to the storage card.
	 */
	private File sdFile(String path) {
		// An empty path, or storage that isn't mounted, throws and so fails the action.
		if (TextUtils.isEmpty(path))
			throw new IllegalArgumentException("no file given");
		File sd = TaskerUtils.getMountedStorage();
		if (sd == null)
			throw new IllegalStateException("storage not mounted");
		return new File(sd, TaskerUtils.stripExternalStoragePath(path));
	}

	private File existingFile(Action a, int i) {
		File f = sdFile(str(a, i));
		if (!f.exists())
			throw new IllegalArgumentException("no such file: " + f);
		return f;
	}

	private TaskerData getTaskerData() {
		if (taskerData == null) {
			taskerData = new TaskerData(this);
			// The profile file name comes from the prRF preference, defaulting to autobackup.xml.
			// A failed read only logs, and the object is kept, so the file isn't read again in
			// this service instance.
			if (!taskerData.readDevice(this, TaskerUtils.getAppPreferences(this).getString("prRF", "autobackup.xml")))
				TaskerLog.warn(TAG, "failed to read profile data");
		}
		return taskerData;
	}

	private void showToast(final String text, final boolean longer) {
		mainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(ExecuteService.this, text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void startActivityFor(Intent intent) {
		// A service has no activity task of its own, so the activity must be started in a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/* ---------------------------------------------------------------- proxies */

	/**
	 * Starts ProxyDialog, ProxyTransparent or CameraProxy with the action and holds the task
	 * until signalProxyExit.
	 */
	private int startProxy(RunningTask rt, Class proxyClass, Action a) {
		// If another task's proxy is showing, this action is retried later. The task polls without
		// the action failing.
		if (proxyBusy(rt))
			return RESULT_WAIT;
		Intent intent = new Intent(this, proxyClass);
		intent.putExtra("aci", a.toBundle(0).getBundleData());
		// The proxy gets 1 when the task continues after errors, and 0 otherwise.
		intent.putExtra("flags", rt.errorOk ? 1 : 0);
		return waitForProxy(rt, intent);
	}

	/**
	 * Another task's proxy screen is still up: this task polls until it has gone.
	 */
	private boolean proxyBusy(RunningTask rt) {
		synchronized (queueLock) {
			// Either no proxy is showing or this task owns it. Otherwise the task polls again in
			// 500 ms.
			if (proxyOwner == null || proxyOwner == rt)
				return false;
			rt.await(RunningTask.WAIT_POLL, System.currentTimeMillis() + 500);
			return true;
		}
	}

	private int waitForProxy(RunningTask rt, Intent intent) {
		synchronized (queueLock) {
			// The owner is registered before the activity starts, so a proxy that exits at once
			// still finds its task. A wake time of 0 is fine, because nextWakeTime skips
			// WAIT_PROXY.
			proxyRunning = true;
			proxyOwner = rt;
			rt.await(RunningTask.WAIT_PROXY, 0);
		}
		TaskerUtils.setIntentFlags(intent);
		startActivity(intent);
		return RESULT_WAIT;
	}

	/**
	 * A task with handle type 1 is shown as a menu of its actions; the pick runs as its own task.
	 * After the task's timeout a TTUM broadcast tells the menu to run its default action (or to
	 * close, -1).
	 */
	private void showTaskMenu(RunningTask rt) {
		// If another proxy is showing, the task keeps index 0, so the menu is tried again on the
		// next poll.
		if (proxyBusy(rt))
			return;
		Task t = rt.task;
		Intent intent = new Intent(this, ProxyDialog.class);
		intent.putExtra(EXTRA_TASK, t.toBundle(0).getBundleData());
		intent.putExtra("flags", rt.errorOk ? 1 : 0);

		// Placing the index on the last action means the advance after the menu exits ends this
		// task. For example, with 4 actions the index is set to 3 and the advance makes it 4. The
		// menu task's own actions never run as part of it.
		t.setCurrentIndex(t.getActionCount() - 1);
		waitForProxy(rt, intent);

		if (t.getTimeout() > 0) {
			// The task's default value goes along as the intent's data. With a timeout of 10, the
			// alarm fires 10000 ms from now.
			Intent ti = new Intent("net.ixletro.android.tasker.TTUM", Uri.parse(String.valueOf(t.getDefaultValue())));
			ti.setComponent(new ComponentName(this, ReceiverStaticAlwaysOn.class));
			synchronized (queueLock) {
				// Request code 0 with FLAG_UPDATE_CURRENT keeps a single menu alarm, which
				// signalProxyExit cancels.
				menuTimeoutIntent = PendingIntent.getBroadcast(this, 0, ti, PendingIntent.FLAG_UPDATE_CURRENT);
				((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + t.getTimeout() * 1000L, menuTimeoutIntent);
			}
		}
	}

	/* ---------------------------------------------------------------- actions by category */

	private int runCategoryAction(RunningTask rt, Action a) throws Exception {
		// The category number from ActionSpecs picks the runner. Each runner returns RESULT_ERROR
		// for a code it doesn't know.
		switch (ActionSpecs.getCategory(a.getCode())) {
		case 10:
			return runAlertAction(rt, a);
		case 15:
			return runAppAction(rt, a);
		case 20:
			return runAudioAction(rt, a);
		case 30:
			return runDialogAction(rt, a);
		case 40:
			return runDisplayAction(rt, a);
		case 45:
			return runEncryptionAction(rt, a);
		case 50:
			return runFileAction(rt, a);
		case 65:
			return runMediaAction(rt, a);
		case 70:
			return runMiscAction(rt, a);
		case 80:
			return runNetAction(rt, a);
		case 90:
			return runPhoneAction(rt, a);
		case 110:
			return runTaskerAction(rt, a);
		case 130:
			return runThirdPartyAction(rt, a);
		default:
			TaskerLog.error(TAG, "unhandled action code " + a.getCode());
			return RESULT_ERROR;
		}
	}

	/* ---------------------------------------------------------------- Alert */

	private int runAlertAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 548: // Flash
			// Argument 1 selects a long toast instead of a short one.
			showToast(str(a, 0), bool(a, 1));
			return RESULT_OK;

		case 523: // Notify
		case 525: // Notify LED
		case 538: // Notify Sound
		case 536: // Notify Vibrate
			postNotification(a);
			return RESULT_OK;

		case 779: { // Cancel Notify
			String title = str(a, 0);
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			synchronized (notificationTitles) {
				// An empty title cancels every notification this process posted and recorded. For
				// a given title, a missing notification is an error only when argument 1 is set.
				if (title.length() == 0) {
					Iterator i = notificationTitles.iterator();
					// Each id is the hashCode of its recorded title, matching how postNotification
					// posted it.
					while (i.hasNext())
						nm.cancel(i.next().hashCode());
					notificationTitles.clear();
				} else if (notificationTitles.remove(title))
					nm.cancel(title.hashCode());
				else if (bool(a, 1))
					throw new IllegalArgumentException("no notification titled " + title);
			}
			return RESULT_OK;
		}

		case 550: // Popup
		case 560: // Popup Task Icons
		case 565: // Popup Task Names
			return startProxy(rt, ProxyDialog.class, a);

		case 511: // Torch
			// The torch counts as on exactly while torchCamera is open.
			setTorch(setState(a, 0, torchCamera != null));
			return RESULT_OK;

		case 61: // Vibrate
			// Vibrates for the number of milliseconds in argument 0.
			TaskerUtils.vibrate(this, num(a, 0));
			return RESULT_OK;

		case 62: // Vibrate Pattern
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibratePattern(str(a, 0)), -1);
			return RESULT_OK;

		default:
			return RESULT_ERROR;
		}
	}

	/**
	 * Title, Text, Icon, Number, then per code: Permanent (523), Colour and Rate (525), Sound File
	 * (538), Pattern (536). The title identifies the notification.
	 */
	private void postNotification(Action a) {
		String title = str(a, 0);
		if (title.length() == 0)
			throw new IllegalArgumentException("notification: no title");
		String text = str(a, 1);

		// The icon argument is used only when it names a built-in icon that resolves to a
		// resource. Otherwise the app icon is shown.
		int icon = R.drawable.icon_tasker;
		if (a.getIconArg(2).usesBuiltIn() && a.getIconArg(2).getIconResource() != 0)
			icon = a.getIconArg(2).getIconResource();

		Notification n = new Notification(icon, title, System.currentTimeMillis());
		int number = num(a, 3);
		// The count is shown only when above 0.
		if (number > 0)
			n.number = number;

		switch (a.getCode()) {
		case 523:
			// A permanent notification is both ongoing and not cleared by the clear-all button.
			if (bool(a, 4))
				n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			break;
		case 525: {
			n.ledARGB = ActionSpecs.getColour(num(a, 4));
			int rate = num(a, 5);
			// One rate serves as both the on time and the off time of the LED.
			n.ledOnMS = rate;
			n.ledOffMS = rate;
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			break;
		}
		case 538:
			// With no file, the system's default sound is played. A file that is named must exist,
			// or the action fails.
			if (str(a, 4).length() == 0)
				n.defaults |= Notification.DEFAULT_SOUND;
			else
				n.sound = Uri.fromFile(existingFile(a, 4));
			break;
		case 536:
			if (str(a, 4).length() == 0)
				n.defaults |= Notification.DEFAULT_VIBRATE;
			else
				n.vibrate = vibratePattern(str(a, 4));
			break;
		}

		// a click is the monitor's Notification Click event
		Intent click = new Intent("net.ixletro.android.tasker.NOTORUM");
		click.setComponent(new ComponentName(this, ReceiverStaticNotification.class));
		click.putExtra("title", title);
		click.putExtra("pkg", getPackageName());
		// Using the title's hash as the request code gives each title its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes its extras.
		PendingIntent pi = PendingIntent.getBroadcast(this, title.hashCode(), click, PendingIntent.FLAG_UPDATE_CURRENT);
		setEventInfo(n, title, text, pi);

		// The title is recorded before posting, so Cancel Notify can find it.
		synchronized (notificationTitles) {
			notificationTitles.add(title);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(title.hashCode(), n);
	}

	/**
	 * The pattern's on/off times, after a first pause of 0.
	 */
	private static long [] vibratePattern(String s) {
		// The first element of a vibrator pattern is the pause before the motor starts, so a
		// pattern of 200, 100, 200 becomes 0, 200, 100, 200.
		long [] pattern = ActionSpecs.parseLongList(s);
		if (pattern == null)
			throw new IllegalArgumentException("bad vibrate pattern");
		long [] withStart = new long[pattern.length + 1];
		System.arraycopy(pattern, 0, withStart, 1, pattern.length);
		return withStart;
	}

	/**
	 * setLatestEventInfo is gone from later platforms, so it is called by reflection, and the
	 * title and text go to the extras where it is missing.
	 */
	private void setEventInfo(Notification n, String title, String text, PendingIntent pi) {
		n.contentIntent = pi;
		// Looked up on every call. When the method is absent, only the extras carry the title and
		// text.
		Method m = Mirror.getMethod(Notification.class, "setLatestEventInfo",
				new Class [] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
		if (m == null) {
			n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
			n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		} else {
			try {
				m.invoke(n, this, title, text, pi);
			} catch (Exception e) {
				Mirror.logInvokeException(m, e);
			}
		}
	}

	/** True while the torch is lit (read by the monitor when it saves settings). */
	public static synchronized boolean isTorchOn() {
		return torchCamera != null;
	}

	/**
	 * Static and synchronized, so isTorchOn and both directions see one camera. The camera stays
	 * open while the torch is on. Asking for the state it is already in does nothing.
	 */
	private static synchronized void setTorch(boolean on) {
		if (!CameraFlashHelper.isAvailable())
			throw new IllegalStateException("no torch");
		if (on && torchCamera == null) {
			torchCamera = Camera.open();
			Camera.Parameters p = torchCamera.getParameters();
			CameraFlashHelper.setFlashMode(p, "torch");
			torchCamera.setParameters(p);
		} else if (!on && torchCamera != null) {
			Camera.Parameters p = torchCamera.getParameters();
			// The flash is switched off before the camera is released.
			CameraFlashHelper.setFlashMode(p, "off");
			torchCamera.setParameters(p);
			torchCamera.release();
			torchCamera = null;
		}
	}

	/* ---------------------------------------------------------------- App */

	private int runAppAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 20: { // Load App
			String pkg = a.getAppArg(0).getPackage();
			String cls = a.getAppArg(0).getClassName();
			if (TextUtils.isEmpty(pkg))
				throw new IllegalArgumentException("load app: no app");
			Intent intent;
			// With no class, the package's launcher intent is used. With a class, an explicit main
			// intent is built.
			if (TextUtils.isEmpty(cls)) {
				intent = getPackageManager().getLaunchIntentForPackage(pkg);
				if (intent == null)
					throw new IllegalArgumentException("load app: no launcher for " + pkg);
			} else {
				intent = new Intent(Intent.ACTION_MAIN);
				intent.setComponent(new ComponentName(pkg, cls));
			}
			String data = str(a, 1);
			if (data.length() > 0)
				intent.setData(Uri.parse(data));
			// Argument 2 keeps the started app out of the recents list.
			if (bool(a, 2))
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 22: { // Load Last App
			ComponentName last = MonitorService.getComponentName();
			if (last == null)
				throw new IllegalStateException("no last app");
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(last);
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 18: { // Kill App
			String pkg = a.getAppArg(0).getPackage();
			if (TextUtils.isEmpty(pkg))
				throw new IllegalArgumentException("kill app: no app");
			((ActivityManager) getSystemService(ACTIVITY_SERVICE)).restartPackage(pkg);
			return RESULT_OK;
		}
		case 25: // Go Home
			startActivityFor(TaskerUtils.homeIntent());
			return RESULT_OK;

		case 119: { // Open Map: Mode (point, navigate, street view), Address, Lat,Long, Zoom
			String address = str(a, 1);
			String latLong = str(a, 2).replace(" ", "");
			int zoom = num(a, 3);
			String uri;
			switch (num(a, 0)) {
			case 1:
				// Mode 1 navigates to the coordinates when they are given and otherwise to the
				// address. Spaces are already removed from the coordinates.
				uri = "google.navigation:q=" + Uri.encode(latLong.length() > 0 ? latLong : address);
				break;
			case 2:
				uri = "google.streetview:cbll=" + latLong;
				break;
			default:
				// With coordinates the URI is geo:lat,long. Otherwise it is a search from 0,0 for
				// the address. A zoom of 12 is appended as &z=12 after a query and as ?z=12
				// otherwise.
				uri = (latLong.length() > 0) ? "geo:" + latLong : "geo:0,0?q=" + Uri.encode(address);
				if (zoom > 0)
					uri += (uri.contains("?") ? "&" : "?") + "z=" + zoom;
				break;
			}
			startActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			return RESULT_OK;
		}
		case 567: { // Calendar Insert: In / For ("30/60": in 30 minutes, for an hour), Calendar, Title, ...
			String [] inFor = str(a, 0).split("/");
			// An empty start counts as now. For example, /90 starts now and lasts 90 minutes.
			long in = (inFor[0].trim().length() == 0) ? 0 : Long.parseLong(inFor[0].trim());
			// A missing duration means 60 minutes, so 15 starts in 15 minutes and lasts an hour.
			long lasts = (inFor.length < 2) ? 60 : Long.parseLong(inFor[1].trim());
			// The start time and the duration are both passed in seconds.
			return CalendarMonitor.insertEvent(getContentResolver(), System.currentTimeMillis() / 1000 + in * 60, lasts * 60,
					str(a, 1), str(a, 2), str(a, 3), str(a, 4), bool(a, 5)) ? RESULT_OK : RESULT_ERROR;
		}
		default:
			return RESULT_ERROR;
		}
	}

	/* ---------------------------------------------------------------- Audio */

	private int runAudioAction(RunningTask rt, Action a) throws Exception {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		int code = a.getCode();
		// -1 means the code isn't a volume action.
		int stream = ActionSpecs.getStreamIndex(code);

		if (stream != -1) { // volumes: Level, Display, Sound
			// The level is capped at the stream's maximum, so 20 on a stream with maximum 15 sets
			// 15.
			int level = Math.min(num(a, 0), am.getStreamMaxVolume(stream));
			int flags = (bool(a, 1) ? AudioManager.FLAG_SHOW_UI : 0) | (bool(a, 2) ? AudioManager.FLAG_PLAY_SOUND : 0);
			am.setStreamVolume(stream, level, flags);
			TaskerUtils.broadcastVolume(this, stream);
			return RESULT_OK;
		}

		switch (code) {
		case 177: // Haptic Feedback
		case 136: // Sound Effects
		case 259: // Notification Pulse
			return setSystemSetting(a);

		case 301: // Mic Mute
			am.setMicrophoneMute(setState(a, 0, am.isMicrophoneMute()));
			return RESULT_OK;

		case 256: // Ringer Vibrate
		case 258: { // Notification Vibrate
			int type = (code == 256) ? AudioManager.VIBRATE_TYPE_RINGER : AudioManager.VIBRATE_TYPE_NOTIFICATION;
			// Only on and off are written. The current state counts as on only for
			// VIBRATE_SETTING_ON.
			boolean on = setState(a, 0, am.getVibrateSetting(type) == AudioManager.VIBRATE_SETTING_ON);
			am.setVibrateSetting(type, on ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
			return RESULT_OK;
		}

		case 310: { // Silent Mode: Off, Vibrate, On
			int [] modes = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT };
			// The number picks normal, vibrate or silent. A number outside 0 to 2 throws, and the
			// action fails.
			am.setRingerMode(modes[num(a, 0)]);
			return RESULT_OK;
		}

		case 254: // Speakerphone
			am.setSpeakerphoneOn(setState(a, 0, am.isSpeakerphoneOn()));
			return RESULT_OK;

		default:
			return RESULT_ERROR;
		}
	}

	/**
	 * An On / Off / Toggle action on the system setting that ActionSpecs names for its code.
	 */
	private int setSystemSetting(Action a) {
		String name = ActionSpecs.getSettingName(a.getCode());
		ContentResolver cr = getContentResolver();
		// The setting counts as on when its value is above 0. The result is whatever putInt
		// reports.
		boolean on = setState(a, 0, TaskerUtils.getIntSetting(cr, name) > 0);
		return Settings.System.putInt(cr, name, on ? 1 : 0) ? RESULT_OK : RESULT_ERROR;
	}

	/* ---------------------------------------------------------------- Dialog */

	private int runDialogAction(RunningTask rt, Action a) {
		// The table maps codes to intent actions. Code 251 is built by buildSettingIntent, and
		// every other code is used as a plain action.
		String target = (String) ActionSpecs.getSettingIntents().get(a.getCode());
		if (target == null)
			return RESULT_ERROR;
		startActivityFor((a.getCode() == 251) ? ActionSpecs.buildSettingIntent(target) : new Intent(target));
		return RESULT_OK;
	}

	/* ---------------------------------------------------------------- Display */

	private int runDisplayAction(RunningTask rt, Action a) throws Exception {
		ContentResolver cr = getContentResolver();

		switch (a.getCode()) {
		case 808: // Auto Brightness
		case 822: // Auto Rotate
			return setSystemSetting(a);

		case 513: // Close System Dialogs
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			return RESULT_OK;

		case 150: // Keyguard
			// The current keyguard state is read so that Toggle can work.
			KeyguardUtil.setKeyguardEnabled(this, setState(a, 0, KeyguardUtil.isKeyguardEnabled()));
			return RESULT_OK;

		case 151: // Keyguard Pattern: Set, Vibrate, Visible
			Settings.System.putInt(cr, "lock_pattern_autolock", bool(a, 0) ? 1 : 0);
			Settings.System.putInt(cr, "lock_pattern_tactile_feedback_enabled", bool(a, 1) ? 1 : 0);
			Settings.System.putInt(cr, "lock_pattern_visible_pattern", bool(a, 2) ? 1 : 0);
			return RESULT_OK;

		case 15: // Lock; a code remembered until screen off isn't asked again
			// Lock returns at once when its code argument is still marked as dismissed, without
			// showing the proxy again.
			if (ProxyDialog.isDismissed(a.getStringArg(0).getValue()))
				return RESULT_OK;
			return startProxy(rt, ProxyDialog.class, a);

		case 810: { // Brightness: the setting, then a window at that level so it shows now
			int level = num(a, 0);
			// Unless argument 1 allows it, levels below 20 are raised to 20. Levels above 255 are
			// stored as 255.
			if (level < 20 && !bool(a, 1))
				level = 20;
			Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, Math.min(level, 255));
			return startProxy(rt, ProxyTransparent.class, a);
		}

		case 812: { // Screen Timeout: Secs, Mins, Hours
			// 30 seconds and 2 minutes give 1000 * (30 + 60 * 2) = 150000 ms. Larger values are
			// capped at Integer.MAX_VALUE.
			long ms = 1000L * (num(a, 0) + 60L * (num(a, 1) + 60L * num(a, 2)));
			Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, (int) Math.min(ms, Integer.MAX_VALUE));
			return RESULT_OK;
		}

		case 820: // Stay On: Never, AC, USB, Any
			Settings.System.putInt(cr, ActionSpecs.getSettingName(820), num(a, 0));
			return RESULT_OK;

		case 804: // Select Keyboard
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
			return RESULT_OK;

		case 987: // Show Soft Keyboard
			TaskerUtils.showSoftKeyboardIfNeeded(this);
			return RESULT_OK;

		case 109: { // Wallpaper; "STORED" (the monitor's restore) puts back the one it stored
			// STORED is matched after variable replacement, before any file lookup.
			if (str(a, 0).equals("STORED")) {
				WallpaperHelper.restoreWallpaper(this);
				return RESULT_OK;
			}
			File f = existingFile(a, 0);
			// The image is decoded at the wallpaper's size.
			Bitmap b = TaskerUtils.readSdBitmap(f.toString(),
					WallpaperHelper.getWallpaperWidth(this), WallpaperHelper.getWallpaperHeight(this));
			if (b == null)
				throw new IllegalArgumentException("can't read image " + f);
			WallpaperHelper.setWallpaperBitmap(this, b);
			return RESULT_OK;
		}

		case 512: // Status Bar: Collapsed, Expanded
			// 1 expands the bar, and any other value collapses it.
			StatusBarExpander.setExpanded(this, num(a, 0) == 1);
			return RESULT_OK;

		case 806: // Poke Display: a full wake lock that wakes the screen, let go at once
			WakeLockManager.acquireWarn(this, "Poke", false);
			WakeLockManager.release(this, "Poke");
			// The lock is released straight after it is taken, so nothing is held on.
			return RESULT_OK;

		default:
			return RESULT_ERROR;
		}
	}

	/* ---------------------------------------------------------------- Encryption */

	/**
	 * Files are encrypted with the passphrase entered under the key's name (Enter Passphrase);
	 * the encrypted copy gets the suffix .tec and replaces the original.
	 */
	private int runEncryptionAction(RunningTask rt, Action a) throws Exception {
		int code = a.getCode();

		// Enter Passphrase uses the dialog proxy, which holds the task until it closes.
		if (code == 436) // Enter Passphrase
			return startProxy(rt, ProxyDialog.class, a);

		String keyName = str(a, (code == 437) ? 0 : 1);
		// The key name is argument 0 for Clear Passphrase and argument 1 for the rest. An empty
		// name means the default key.
		if (keyName.length() == 0)
			keyName = StreamCrypt.getDefaultKeyName();

		if (code == 437) { // Clear Passphrase
			StreamCrypt.removeKey(keyName);
			return RESULT_OK;
		}

		// The key must already be held, so encrypting and decrypting need an earlier Enter
		// Passphrase.
		if (!StreamCrypt.hasKey(keyName))
			throw new IllegalStateException("no passphrase entered for key " + keyName);

		// Only codes 434 and 428 encrypt. Codes 428 and 429 work on a whole folder.
		boolean encrypt = (code == 434 || code == 428);
		File f = existingFile(a, 0);
		List files = new ArrayList();

		// A folder isn't searched recursively. Only its files that aren't yet in the target state
		// are taken: files without .tec when encrypting, files with it when decrypting.
		if (code == 428 || code == 429) {
			File [] list = f.listFiles();
			if (list == null)
				throw new IllegalArgumentException("not a folder: " + f);
			for (int i = 0; i < list.length; i++)
				if (list[i].isFile() && list[i].getName().endsWith(".tec") != encrypt)
					files.add(list[i]);
		} else
			files.add(f);

		// The first failure throws, and files already done stay done.
		for (int i = 0; i < files.size(); i++)
			cryptFile((File) files.get(i), keyName, encrypt);

		// Leave Key (encrypt) keeps it, Clear Key (decrypt) drops it
		if (encrypt != bool(a, 2))
			StreamCrypt.removeKey(keyName);

		return RESULT_OK;
	}

	private void cryptFile(File f, String keyName, boolean encrypt) throws Exception {
		File out;
		byte [] result;

		if (encrypt) {
			// The file bytes are turned into Base64 text, then encrypted. The result is written as
			// UTF-8 under the name plus .tec.
			String enc = StreamCrypt.encryptString(keyName, new String(Base64.encode(readBytes(f))));
			if (enc == null)
				throw new IllegalStateException("encryption failed: " + f);
			result = enc.getBytes("UTF8");
			out = new File(f.getPath() + ".tec");
		} else {
			if (!f.getName().endsWith(".tec"))
				throw new IllegalArgumentException("not an encrypted file: " + f);
			String dec = StreamCrypt.decryptString(keyName, new String(readBytes(f), "UTF8"));
			if (dec == null)
				throw new IllegalStateException("decryption failed (wrong passphrase?): " + f);
			result = Base64.decodeString(dec);
			// Removes the four characters of .tec to get the name back.
			out = new File(f.getPath().substring(0, f.getPath().length() - 4));
		}

		writeBytes(out, result);
		// The original is deleted only after the new file was written. An exception before this
		// point leaves it in place.
		f.delete();
	}

	private static byte [] readBytes(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static void writeBytes(File f, byte [] b) throws Exception {
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(b);
		} finally {
			os.close();
		}
	}

	private static byte [] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte [] buf = new byte[8192];
		int len;
		// read returns -1 at the end, and it returns 0 only for an empty buffer, so this loop
		// stops at end of stream.
		while ((len = in.read(buf)) > 0)
			bos.write(buf, 0, len);
		return bos.toByteArray();
	}

	/* ---------------------------------------------------------------- File */

	private int runFileAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 900: { // Browse Files
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// With no path, the whole storage root is browsed.
			intent.setDataAndType(Uri.fromFile(str(a, 0).length() == 0 ? TaskerUtils.getMountedStorage() : existingFile(a, 0)), "resource/folder");
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 409: { // Make Dir
			File d = sdFile(str(a, 0));
			if (d.isDirectory())
				return RESULT_OK;
			// Argument 1 also creates any missing parent folders. A folder that already exists
			// counts as success.
			return (bool(a, 1) ? d.mkdirs() : d.mkdir()) ? RESULT_OK : RESULT_ERROR;
		}
		case 408: { // Delete Dir
			File d = existingFile(a, 0);
			if (!d.isDirectory())
				throw new IllegalArgumentException("not a folder: " + d);
			// Argument 1 deletes the contents too. Otherwise only an empty folder can go.
			return (bool(a, 1) ? TaskerUtils.deleteRecursive(d) : d.delete()) ? RESULT_OK : RESULT_ERROR;
		}
		case 404: { // Copy File
			File from = existingFile(a, 0);
			File to = destinationFile(from, sdFile(str(a, 1)));
			TaskerUtils.copyFile(from, to);
			// Success is judged only by the destination existing afterwards.
			return to.exists() ? RESULT_OK : RESULT_ERROR;
		}
		case 400: { // Move File
			File from = existingFile(a, 0);
			File to = destinationFile(from, sdFile(str(a, 1)));
			// A rename fails across file systems. Then the file is copied, the length is compared,
			// and the source is deleted only on a match.
			if (!from.renameTo(to)) {
				TaskerUtils.copyFile(from, to);
				if (!to.exists() || to.length() != from.length())
					return RESULT_ERROR;
				from.delete();
			}
			return RESULT_OK;
		}
		case 406: { // Delete File
			File f = existingFile(a, 0);
			if (!f.isFile())
				throw new IllegalArgumentException("not a file: " + f);
			return f.delete() ? RESULT_OK : RESULT_ERROR;
		}
		case 102: // View File
			startActivityFor(TaskerUtils.viewFileIntent(existingFile(a, 0)));
			return RESULT_OK;

		case 415: // Read Line
		case 416: { // Read Paragraph
			File f = existingFile(a, 0);
			// An empty position means 1, and positions below 1 or text that isn't a number fail.
			int which = num1(str(a, 1));
			String value = (a.getCode() == 415) ? readLine(f, which) : readParagraph(f, which);
			if (value == null)
				throw new IllegalArgumentException("no " + ((a.getCode() == 415) ? "line " : "paragraph ") + which + " in " + f);
			// The target variable is checked after the read, so a bad name still fails the action.
			storeVariable(this, variableArg(a, 2), value, true);
			return RESULT_OK;
		}
		case 410: { // Write File: File, Text, Append
			File f = sdFile(str(a, 0));
			return TaskerUtils.writeTextFile(str(a, 1), f, bool(a, 2)) ? RESULT_OK : RESULT_ERROR;
		}
		case 422: { // Unzip: File, Delete Zip
			File f = existingFile(a, 0);
			if (!TaskerUtils.unzipFile(f))
				return RESULT_ERROR;
			if (bool(a, 1))
				f.delete();
			return RESULT_OK;
		}
		case 420: { // Zip: File, Delete Orig, Level
			File f = existingFile(a, 0);
			// The archive is written next to the file, named with .zip added, at the level given
			// in argument 2.
			if (!TaskerUtils.zipFiles(new File [] { f }, new File(f.getPath() + ".zip"), num(a, 2)))
				return RESULT_ERROR;
			if (bool(a, 1))
				f.delete();
			return RESULT_OK;
		}
		default:
			return RESULT_ERROR;
		}
	}

	/**
	 * An existing folder takes the file under its own name; anything else is the new name.
	 */
	private static File destinationFile(File from, File to) {
		// A folder as the target keeps the source's name. For example, copying a.txt to an
		// existing folder music writes music/a.txt.
		return to.isDirectory() ? new File(to, from.getName()) : to;
	}

	// a 1-based position; empty means the first
	private static int num1(String s) {
		// Empty gives 1, and 3 gives 3. Zero, negative numbers and text fail.
		if (s.trim().length() == 0)
			return 1;
		Integer i = TaskerUtils.parseInteger(s.trim());
		if (i == null || i.intValue() < 1)
			throw new IllegalArgumentException("bad position: " + s);
		return i.intValue();
	}

	private static String readLine(File f, int which) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			String line = null;
			for (int i = 0; i < which; i++)
				if ((line = r.readLine()) == null)
					break;
			return line;
		} finally {
			r.close();
		}
	}

	// paragraphs are separated by blank lines
	private static String readParagraph(File f, int which) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			int para = 0;
			boolean inPara = false;
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				// Lines that are empty or only whitespace separate paragraphs. For the lines a, b,
				// a blank line and c, paragraph 1 is a and b joined by a newline, and paragraph 2
				// is c.
				if (line.trim().length() == 0) {
					if (inPara && para == which)
						break;
					inPara = false;
				} else {
					if (!inPara) {
						inPara = true;
						para++;
					}
					if (para == which) {
						if (sb.length() > 0)
							sb.append('\n');
						sb.append(line);
					}
				}
			}
			// If fewer paragraphs exist than asked for, null is returned.
			return (para >= which) ? sb.toString() : null;
		} finally {
			r.close();
		}
	}

	/* ---------------------------------------------------------------- Media */

	private int runMediaAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 443: { // Media Control: Next, Pause, Previous, Toggle Pause, Stop, Play
			int cmd = num(a, 0);
			String [] commands = { "next", "pause", "previous", "togglepause", "stop", "play" };
			int [] keys = { KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
					KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY };
			// Argument 1 sends a media button press, down then up, as ordered broadcasts.
			// Otherwise the command is sent by name to the music service. The command number
			// indexes both arrays, so values outside 0 to 5 fail.
			if (bool(a, 1)) {
				for (int action = KeyEvent.ACTION_DOWN; action <= KeyEvent.ACTION_UP; action++) {
					Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
					intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keys[cmd]));
					sendOrderedBroadcast(intent, null);
				}
			} else {
				Intent intent = new Intent("com.android.music.musicservicecommand");
				intent.putExtra("command", commands[cmd]);
				sendBroadcast(intent);
			}
			return RESULT_OK;
		}
		case 445: { // Music Play: File, Start, Loop
			File f = existingFile(a, 0);
			synchronized (playList) {
				playList.clear();
				playList.add(f);
				playIndex = 0;
			}
			// Starts at the number of seconds in argument 1, looping when argument 2 is set.
			playTrack(num(a, 1), bool(a, 2));
			return RESULT_OK;
		}
		case 447: { // Music Play Dir: Dir, Subdirs, Audio Only, Random, Flash, Maximum Tracks (0: all)
			File d = existingFile(a, 0);
			int max = num(a, 5);
			// Maximum 0 takes every track found.
			List tracks = TaskerUtils.listFilesLimited(d, bool(a, 1), bool(a, 2), (max > 0) ? max : Integer.MAX_VALUE, 0);
			if (bool(a, 3))
				Collections.shuffle(tracks);
			if (tracks.isEmpty())
				throw new IllegalArgumentException("no music in " + d);
			synchronized (playList) {
				playList.clear();
				playList.addAll(tracks);
				playIndex = 0;
			}
			// Shows the first track's name after shuffling, which is the one played first.
			if (bool(a, 4))
				showToast(((File) tracks.get(0)).getName(), false);
			// A folder plays from the start without looping, so each track's end moves on to the
			// next.
			playTrack(0, false);
			return RESULT_OK;
		}
		case 451: // Music Forward
		case 453: { // Music Back
			if (mediaPlayer == null)
				throw new IllegalStateException("no music playing");
			// Back 10 from 5000 ms gives -5000, which is clamped to 0.
			int jump = num(a, 0) * 1000 * ((a.getCode() == 451) ? 1 : -1);
			mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + jump));
			return RESULT_OK;
		}
		case 449: // Music Stop: Clear Dir
			stopPlayer(bool(a, 0));
			return RESULT_OK;

		case 10: // Take Photo
		case 11: // Photo Series
		case 12: // Photo Chronometer
			return startProxy(rt, CameraProxy.class, a);

		case 455: { // Record Audio: File, Source, MaxSize (KB)
			if (recorder != null)
				throw new IllegalStateException("already recording");
			// Only one recording at a time. The field is set only after start succeeds, so a
			// failure leaves no recorder behind.
			File f = sdFile(str(a, 0));
			MediaRecorder mr = new MediaRecorder();
			mr.setAudioSource(num(a, 1));
			mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mr.setOutputFile(f.getPath());
			// The size is in KB, so 100 gives a limit of 102400 bytes.
			if (num(a, 2) > 0)
				mr.setMaxFileSize(num(a, 2) * 1024L);
			mr.prepare();
			mr.start();
			recorder = mr;
			return RESULT_OK;
		}
		case 657: // Record Audio Stop
			if (recorder == null)
				throw new IllegalStateException("not recording");
			stopRecorder();
			return RESULT_OK;

		case 457: { // Ringtone: Type (Alarm, Notification, Ringer), Sound (a title, as the editor picks it)
			int type = ActionSpecs.getFlagMask(num(a, 0));
			String title = str(a, 1);
			Uri uri = RingtoneHelper.titleToUri(this, type, title);
			// Silent is the only title allowed to resolve to no sound. Its null URI is stored as
			// the default.
			if (uri == null && !title.equals("Silent"))
				throw new IllegalArgumentException("no sound titled " + title);
			RingtoneHelper.setActualDefaultUri(this, type, uri);
			return RESULT_OK;
		}
		case 459: { // Scan Card: one file, or the whole card
			if (str(a, 0).length() > 0)
				MediaScanHelper.scanFile(this, existingFile(a, 0), null);
			else {
				File sd = TaskerUtils.getMountedStorage();
				if (sd == null)
					throw new IllegalStateException("storage not mounted");
				// With no file, a media-mounted broadcast for the storage root asks for the whole
				// card to be scanned again.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd)));
			}
			return RESULT_OK;
		}
		default:
			return RESULT_ERROR;
		}
	}

	/**
	 * Plays the current entry of the play list; at its end the next one follows.
	 */
	private static void playTrack(int startSecs, boolean loop) throws Exception {
		File f;
		synchronized (playList) {
			// Past the end of the list, everything stops and the list is cleared.
			if (playIndex >= playList.size()) {
				stopPlayer(true);
				return;
			}
			f = (File) playList.get(playIndex);
		}
		// The old player is stopped but the list is kept, because the new player takes the next
		// entry.
		stopPlayer(false);

		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(f.getPath());
		mp.setLooping(loop);
		mp.prepare();
		if (startSecs > 0)
			mp.seekTo(startSecs * 1000);
		// When a track ends, the index moves on and this method runs again. A track with looping
		// on never ends, so it repeats.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				synchronized (playList) {
					playIndex++;
				}
				try {
					playTrack(0, false);
				} catch (Exception e) {
					TaskerLog.errorException(TAG, "next track", e);
					stopPlayer(true);
				}
			}
		});
		mp.start();
		// The field is set only once start has succeeded, so isMediaActive never reports a player
		// that failed to start.
		mediaPlayer = mp;
	}

	private static void stopPlayer(boolean clearList) {
		if (mediaPlayer != null) {
			// stop can throw in some player states. The player is released either way.
			try {
				mediaPlayer.stop();
			} catch (Exception e) {
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (clearList) {
			synchronized (playList) {
				playList.clear();
				playIndex = 0;
			}
		}
	}

	private static void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				TaskerLog.warn(TAG, "stop recording: " + e.toString());
			}
			recorder.release();
			recorder = null;
		}
	}

	/* ---------------------------------------------------------------- Misc */

	private int runMiscAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 878: { // Send Intent: Action, Cat, Data, Extra, Extra, Target (Broadcast, Activity, Service)
			Intent intent = new Intent(str(a, 0));
			addIntentDetails(intent, num(a, 1), str(a, 2));
			addExtra(intent, str(a, 3));
			addExtra(intent, str(a, 4));
			// Target 1 starts an activity and 2 starts a service. Anything else is sent as a
			// broadcast.
			switch (num(a, 5)) {
			case 1:
				startActivityFor(intent);
				break;
			case 2:
				if (startService(intent) == null)
					throw new IllegalStateException("no service for " + intent.getAction());
				break;
			default:
				sendBroadcast(intent);
				break;
			}
			return RESULT_OK;
		}
		case 879: { // Component Intent: Class, Package, Cat, Data, Extra
			String cls = str(a, 0);
			String pkg = str(a, 1);
			Intent intent = new Intent();
			// With no package, the class name's prefix up to the last dot is used. For example,
			// a.b.Main gives a.b, and a name without dots gives an empty package.
			intent.setComponent(new ComponentName(pkg.length() == 0 ? cls.substring(0, Math.max(0, cls.lastIndexOf('.'))) : pkg, cls));
			addIntentDetails(intent, num(a, 2), str(a, 3));
			addExtra(intent, str(a, 4));
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 902: // Get Location
			return getFix(rt, a);

		case 332: { // GPS, through the settings widget where it's a toggle
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			boolean current = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// The settings widget only toggles, so it is sent only when the wanted state differs
			// from the current one.
			if (setState(a, 0, current) != current) {
				Intent intent = TaskerUtils.createSettingsWidgetIntent();
				intent.setData(Uri.parse("custom:3"));
				sendBroadcast(intent);
			}
			return RESULT_OK;
		}
		case 112: { // Run Script: Name, Terminal, Pass Variables
			Intent intent = new Intent(bool(a, 1) ? "com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT" :
					"com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
			intent.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", sdFile(str(a, 0)).getPath());
			// Takes the raw names, separated by commas. Each extra's key drops the first
			// character, so %A, %B become the extras A and B holding those variables' values.
			String [] vars = a.getStringArg(2).getValue().split(",");
			for (int i = 0; i < vars.length; i++) {
				String v = vars[i].trim();
				if (v.length() > 0)
					intent.putExtra(v.substring(1), TaskerVariables.getVariableValue(this, v));
			}
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 559: // Say
		case 699: // Say To File
			return say(rt, a);

		case 697: // Shut Up
			if (tts != null)
				tts.stop();
			return RESULT_OK;

		case 100: { // Search
			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, str(a, 0));
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 105: { // Set Clipboard: Text, Add
			final String text = str(a, 0);
			final boolean add = bool(a, 1);
			mainHandler.post(new Runnable() {
				public void run() {
					ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					CharSequence old = cm.getText();
					// With Add set, the text is appended to what the clipboard already holds.
					cm.setText((add && old != null) ? old + text : text);
				}
			});
			return RESULT_OK;
		}
		case 440: { // Set Time Zone
			String zone = str(a, 0);
			// The zone must be one of the IDs the runtime knows.
			if (!Arrays.asList(java.util.TimeZone.getAvailableIDs()).contains(zone))
				throw new IllegalArgumentException("unknown time zone " + zone);
			((AlarmManager) getSystemService(ALARM_SERVICE)).setTimeZone(zone);
			return RESULT_OK;
		}
		default:
			return RESULT_ERROR;
		}
	}

	private static void addIntentDetails(Intent intent, int category, String data) {
		String cat = ActionSpecs.getIntentCategory(category);
		if (cat != null)
			intent.addCategory(cat);
		if (data.length() > 0)
			intent.setData(Uri.parse(data));
	}

	// an extra is "key:value"
	private static void addExtra(Intent intent, String extra) {
		int colon = extra.indexOf(':');
		// The key ends at the first colon. For example, k:v:w gives key k and value v:w. Text
		// without a colon, or with one at the start, adds nothing.
		if (colon > 0)
			intent.putExtra(extra.substring(0, colon), extra.substring(colon + 1));
	}

	/**
	 * Source: GPS, Net, Any. The task waits for a fix until the timeout, unless it goes on
	 * at once.
	 */
	private int getFix(RunningTask rt, Action a) {
		int source = num(a, 0);
		int timeout = num(a, 1);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager == null)
			throw new IllegalStateException("no location service");

		// This also releases any task still waiting on an earlier fix, because
		// removeLocationListeners marks fixOwner done.
		removeLocationListeners(true, true);
		lastLocation = null;

		// Source 0 uses only GPS, 1 uses only the network, and any other value uses both.
		if (source != 1) {
			gpsListener = new GpsLocationListener(this);
			// Updates arrive on the main looper, since the worker thread has none.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener, Looper.getMainLooper());
		}
		if (source != 0) {
			netListener = new NetworkLocationListener(this);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, netListener, Looper.getMainLooper());
		}

		// When the task goes on at once, the listeners stay registered with no owner to release.
		if (bool(a, 2))
			return RESULT_OK;

		synchronized (queueLock) {
			fixOwner = rt;
			// A timeout of 30 waits up to 30000 ms. If no fix comes, runStep removes the
			// listeners.
			rt.await(RunningTask.WAIT_EVENT, System.currentTimeMillis() + timeout * 1000L);
		}
		return RESULT_WAIT;
	}

	private void removeLocationListeners(boolean gps, boolean net) {
		if (locationManager != null) {
			if (gps && gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
				gpsListener = null;
			}
			if (net && netListener != null) {
				locationManager.removeUpdates(netListener);
				netListener = null;
			}
		}

		synchronized (queueLock) {
			// The waiting task is released only when both listeners are gone. A call that removes
			// just one of them keeps it waiting.
			if (fixOwner != null && gpsListener == null && netListener == null) {
				fixOwner.eventDone = true;
				fixOwner = null;
				queueLock.notifyAll();
			}
		}
	}

	/**
	 * Say (559): Text, Engine:Voice, Stream, Pitch, Speed, Continue. Say To File (699): Text,
	 * Engine:Voice, File, Pitch, Speed, Continue. Pitch and speed run 1..10, 5 is normal.
	 */
	private int say(final RunningTask rt, Action a) {
		final boolean toFile = a.getCode() == 699;
		final String text = str(a, 0);
		final String engine = str(a, 1);
		final int stream = toFile ? AudioManager.STREAM_MUSIC : num(a, 2);
		final String file = toFile ? sdFile(str(a, 2)).getPath() : null;
		// 5 gives 1.0 and 10 gives 2.0. Values below 1 are raised to 1, which gives 0.2.
		final float pitch = Math.max(1, num(a, 3)) / 5f;
		final float speed = Math.max(1, num(a, 4)) / 5f;
		boolean goOn = bool(a, 5);

		if (text.length() == 0)
			throw new IllegalArgumentException("say: no text");

		synchronized (queueLock) {
			if (!goOn) {
				speechOwner = rt;
				// The timeout is a minute plus 200 ms per character, so 50 characters give 70000
				// ms. With Continue set, no owner is registered and the task goes on at once.
				rt.await(RunningTask.WAIT_EVENT, System.currentTimeMillis() + 60000 + text.length() * 200L);
			}
		}

		// The engine is created and used on the main thread, and it is kept in the static tts for
		// later Say actions.
		mainHandler.post(new Runnable() {
			public void run() {
				final TextToSpeech.OnUtteranceCompletedListener done = new TextToSpeech.OnUtteranceCompletedListener() {
					public void onUtteranceCompleted(String id) {
						speechDone(0);
					}
				};
				final Runnable speak = new Runnable() {
					public void run() {
						HashMap params = new HashMap();
						// The utterance-completed callback is delivered only for requests that
						// carry an utterance id.
						params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "E");
						params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
						tts.setPitch(pitch);
						tts.setSpeechRate(speed);
						tts.setOnUtteranceCompletedListener(done);
						// A request that is refused at once releases the task as a failure,
						// through speechDone(1).
						int res = toFile ? tts.synthesizeToFile(text, params, file) : tts.speak(text, TextToSpeech.QUEUE_ADD, params);
						if (res != TextToSpeech.SUCCESS)
							speechDone(1);
					}
				};
				if (tts != null)
					speak.run();
				else {
					TextToSpeech.OnInitListener init = new TextToSpeech.OnInitListener() {
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS)
								speak.run();
							else {
								TaskerLog.error(TAG, "speech engine failed to start");
								tts = null;
								speechDone(1);
							}
						}
					};
					// Only the part before the first colon is used, as the engine package. An
					// empty part means the default engine.
					String enginePackage = engine.split(":")[0];
					tts = (enginePackage.length() == 0) ? new TextToSpeech(ExecuteService.this, init) :
						new TextToSpeech(ExecuteService.this, init, enginePackage);
				}
			}
		});

		return goOn ? RESULT_OK : RESULT_WAIT;
	}

	/**
	 * Only the first call after a Say counts. Later calls find speechOwner null and do nothing.
	 */
	private void speechDone(int result) {
		synchronized (queueLock) {
			if (speechOwner != null) {
				speechOwner.proxyResult = result;
				speechOwner.eventDone = true;
				speechOwner = null;
				queueLock.notifyAll();
			}
		}
	}

	/* ---------------------------------------------------------------- Net */

	private int runNetAction(RunningTask rt, Action a) throws Exception {
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

		switch (a.getCode()) {
		case 333: { // Airplane Mode
			// The new state is read back from the setting and broadcast, so listeners hear of the
			// change.
			int result = setSystemSetting(a);
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", TaskerUtils.getSettingByCode(getContentResolver(), 333) == 1);
			sendBroadcast(intent);
			return result;
		}
		case 427: // Wifi Sleep Policy: Default, Never While Plugged, Never
			Settings.System.putInt(getContentResolver(), ActionSpecs.getSettingName(427), num(a, 0));
			return RESULT_OK;

		case 331: // Auto Sync
			ContentResolver.setMasterSyncAutomatically(setState(a, 0, ContentResolver.getMasterSyncAutomatically()));
			return RESULT_OK;

		case 294: { // Bluetooth
			Object adapter = BluetoothReflect.getDefaultAdapter();
			if (adapter == null)
				throw new IllegalStateException("no bluetooth");
			// An unknown current state counts as off when deciding a Toggle.
			Boolean current = (Boolean) Mirror.invokeReturning(Mirror.getMethod(adapter.getClass(), "isEnabled"), adapter, Mirror.RET_BOOLEAN);
			Mirror.invoke(Mirror.getMethod(adapter.getClass(), setState(a, 0, current != null && current.booleanValue()) ? "enable" : "disable"), adapter);
			return RESULT_OK;
		}
		case 295: { // Bluetooth Name
			Object adapter = BluetoothReflect.getDefaultAdapter();
			String name = str(a, 0);
			if (adapter == null || name.length() == 0)
				throw new IllegalArgumentException("no bluetooth, or no name");
			return BluetoothReflect.setName(adapter, name) ? RESULT_OK : RESULT_ERROR;
		}
		case 104: // View URL
			startActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse(str(a, 0))));
			return RESULT_OK;

		case 125: { // Compose Email: Recipients, Subject, Message
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + str(a, 0)));
			intent.putExtra(Intent.EXTRA_SUBJECT, str(a, 1));
			intent.putExtra(Intent.EXTRA_TEXT, str(a, 2));
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 118: // HTTP Get
		case 116: // HTTP Post
			return httpRequest(a);

		case 433: { // Mobile Data (direct)
			Object phone = TaskerUtils.getTelephony(this);
			if (phone == null)
				throw new IllegalStateException("no telephony");
			android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// The data state counts as on only when it is DATA_CONNECTED.
			boolean current = tm.getDataState() == android.telephony.TelephonyManager.DATA_CONNECTED;
			Mirror.invoke(Mirror.getMethod(phone.getClass(), setState(a, 0, current) ? "enableDataConnectivity" : "disableDataConnectivity"), phone);
			return RESULT_OK;
		}
		case 450: // Mobile Data (APN): Enable, Keep MMS, Notify
			setApnsEnabled(bool(a, 0), bool(a, 1));
			if (bool(a, 2))
				showToast("Mobile Data " + (bool(a, 0) ? "On" : "Off"), false);
			return RESULT_OK;

		case 114: { // USB Tether
			String [] usbRegexs = TetheringHelper.getTetherableUsbRegexs(this);
			// The USB state counts as on when any tethered interface matches a USB pattern.
			// Turning it on tethers the first matching interface that can be tethered. Turning it
			// off untethers every matching one.
			String [] tethered = usbInterfaces(TetheringHelper.getTetheredInterfaces(this), usbRegexs);
			if (setState(a, 0, tethered.length > 0)) {
				String [] usb = usbInterfaces(TetheringHelper.getTetherableIfaces(this), usbRegexs);
				if (usb.length == 0)
					throw new IllegalStateException("no USB interface to tether");
				return TetheringHelper.tether(this, usb[0]) ? RESULT_OK : RESULT_ERROR;
			}
			for (int i = 0; i < tethered.length; i++)
				TetheringHelper.untether(this, tethered[i]);
			return RESULT_OK;
		}
		case 425: // Wifi
			return wm.setWifiEnabled(setState(a, 0, wm.isWifiEnabled())) ? RESULT_OK : RESULT_ERROR;

		case 426: { // Wifi Net Control: Disconnect, Reassociate, Reconnect; Force, Report Failure
			boolean ok;
			switch (num(a, 0)) {
			case 0:
				ok = wm.disconnect();
				break;
			case 1:
				ok = wm.reassociate();
				break;
			default:
				ok = wm.reconnect();
				break;
			}
			// A failed command is an error only when argument 2 asks for failures to be reported.
			return (ok || !bool(a, 2)) ? RESULT_OK : RESULT_ERROR;
		}
		case 113: { // Wifi Tether: wifi goes off while the access point is on
			if (!WifiApHelper.isAvailable())
				throw new IllegalStateException("no wifi tethering");
			int apState = WifiApHelper.getWifiApState(wm);
			boolean on = setState(a, 0, apState == 13 || apState == 3);
			// Wifi is switched off before the access point comes on. That call's result isn't
			// checked; the action's result is setApEnabled's.
			if (on && wm.isWifiEnabled())
				wm.setWifiEnabled(false);
			return WifiApHelper.setApEnabled(wm, on) ? RESULT_OK : RESULT_ERROR;
		}
		case 439: // WiMAX
			if (!WimaxMirror.isAvailable())
				throw new IllegalStateException("no wimax");
			WimaxMirror.setEnabled(setState(a, 0, WimaxMirror.getState() == 3));
			return RESULT_OK;

		default:
			return RESULT_ERROR;
		}
	}

	// the interfaces that match one of the USB patterns
	private static String [] usbInterfaces(String [] ifaces, String [] regexs) {
		List usb = new ArrayList();
		// Null arrays give an empty result. Each interface is added once, at the first pattern it
		// matches.
		for (int i = 0; ifaces != null && i < ifaces.length; i++)
			for (int j = 0; regexs != null && j < regexs.length; j++)
				if (ifaces[i].matches(regexs[j])) {
					usb.add(ifaces[i]);
					break;
				}
		return (String []) usb.toArray(new String[usb.size()]);
	}

	/**
	 * Server:Port, Path, Attributes (one name=value a line) or Data, Timeout, Mime / Content
	 * Type, Output File. The response code goes to %HTTPR; the body to the output file, or to
	 * %HTTPD (text) with its length in %HTTPL.
	 */
	private int httpRequest(Action a) throws Exception {
		boolean post = a.getCode() == 116;
		String server = str(a, 0);
		String path = str(a, 1);
		String third = str(a, 2);
		String type = str(a, 4);
		String outName = str(a, 5);

		if (server.length() == 0)
			throw new IllegalArgumentException("http: no server");

		String url = (server.contains("://") ? "" : "http://") + server +
				((path.length() > 0 && !path.startsWith("/")) ? "/" : "") + path;
		// For GET, the attribute lines are joined with &, so a=1 and b=2 on two lines give
		// ?a=1&b=2.
		if (!post && third.trim().length() > 0)
			url += "?" + TaskerUtils.joinStrings(third.trim().split("\\s*\n\\s*"), "&");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The timeout is in seconds. 0 means no timeout for either the connect or the read.
		int timeout = num(a, 3) * 1000;
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);

		try {
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", type.length() > 0 ? type : "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				// For POST, the third argument is sent as the body in UTF-8.
				os.write(third.getBytes("UTF8"));
				os.close();
			}

			int code = conn.getResponseCode();
			// The response code is stored before the body is read, so it is set even when reading
			// fails.
			storeVariable(this, "%HTTPR", String.valueOf(code), true);

			// Error codes return their body on the error stream, which may be null. A null stream
			// counts as an empty body.
			InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
			byte [] body = (in == null) ? new byte[0] : readAll(in);
			if (in != null)
				in.close();

			// An output file always gets the body. Otherwise the body is stored only for POST, for
			// an empty type, or for a text type, and other bodies are dropped.
			if (outName.length() > 0)
				writeBytes(sdFile(outName), body);
			else if (post || type.length() == 0 || type.startsWith("text")) {
				storeVariable(this, "%HTTPD", new String(body, "UTF8"), true);
				storeVariable(this, "%HTTPL", String.valueOf(body.length), true);
			}

			// Only 2xx responses count as success. Other codes still set the variables above.
			return (code >= 200 && code < 300) ? RESULT_OK : RESULT_ERROR;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Mobile data off renames every APN (but MMS ones, if kept) with a suffix, so no data
	 * connection can be made; on takes the suffix away again.
	 */
	private void setApnsEnabled(boolean enable, boolean keepMms) {
		final String suffix = "-off";
		ContentResolver cr = getContentResolver();
		Uri carriers = Uri.parse("content://telephony/carriers");
		Cursor c = cr.query(carriers, new String [] { "_id", "apn", "type" }, null, null, null);
		if (c == null)
			throw new IllegalStateException("no APN list");
		try {
			while (c.moveToNext()) {
				String apn = c.getString(1);
				String type = c.getString(2);
				// Rows with no APN are skipped. When Keep MMS is set, rows of type mms are skipped
				// too.
				if (apn == null || (keepMms && type != null && type.equals("mms")))
					continue;
				// internet becomes internet-off when disabling, and internet-off becomes internet
				// when enabling. Names already in the target form are left as they are.
				String newApn = enable ? (apn.endsWith(suffix) ? apn.substring(0, apn.length() - suffix.length()) : apn) :
					(apn.endsWith(suffix) ? apn : apn + suffix);
				// Only rows whose name changes are written back.
				if (!newApn.equals(apn)) {
					ContentValues v = new ContentValues();
					v.put("apn", newApn);
					cr.update(Uri.withAppendedPath(carriers, c.getString(0)), v, null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	/* ---------------------------------------------------------------- Phone */

	private int runPhoneAction(RunningTask rt, Action a) throws Exception {
		int code = a.getCode();

		switch (code) {
		case 90: { // Call: Number, Auto Dial
			String number = str(a, 0);
			if (number.length() == 0)
				throw new IllegalArgumentException("call: no number");
			// Auto Dial places the call straight away. Otherwise the dialer opens with the number
			// filled in.
			startActivityFor(new Intent(bool(a, 1) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
			return RESULT_OK;
		}
		case 910: // Call Log
			startActivityFor(new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
			return RESULT_OK;

		case 95: // Block Calls: Number Match, Info
		case 97: // Divert Calls: From Match, To, Info
		case 99: { // Revert Calls: Number, Info
			// Stores a rule keyed by the number match: the value is block for Block and the target
			// number for Divert. Revert removes the key, or every key when the match is empty.
			SharedPreferences blockPrefs = getSharedPreferences("net.ixletro.android.tasker.blocky", 0);
			String match = str(a, 0);
			SharedPreferences.Editor e = blockPrefs.edit();
			if (code == 95)
				e.putString(match, "block");
			else if (code == 97) {
				String to = str(a, 1);
				if (to.length() == 0)
					throw new IllegalArgumentException("divert: no number to divert to");
				e.putString(match, to);
			} else if (match.length() == 0)
				e.clear();
			else
				e.remove(match);
			e.commit();
			TaskerUtils.setReceiversEnabled(this, false);
			// The Info flag is argument 2 for Divert and argument 1 for the others.
			if (bool(a, (code == 97) ? 2 : 1))
				showToast((code == 95) ? "Block: " + match : (code == 97) ? "Divert: " + match + " -> " + str(a, 1) : "Revert: " + match, false);
			return RESULT_OK;
		}
		case 111: { // MMS Compose: Number, Subject, Message, Attachment
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra("address", str(a, 0));
			intent.putExtra("subject", str(a, 1));
			intent.putExtra("sms_body", str(a, 2));
			if (str(a, 3).length() > 0) {
				File f = existingFile(a, 3);
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
				// With an attachment, its MIME type replaces text/plain.
				intent.setType(TaskerUtils.getMimeType(f));
			} else
				intent.setType("text/plain");
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 250: { // SMS Compose: Number, Message
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(str(a, 0))));
			intent.putExtra("sms_body", str(a, 1));
			startActivityFor(intent);
			return RESULT_OK;
		}
		case 909: { // Contacts: All, Starred, Frequent, Starred And Frequent
			String [] lists = { "LIST_ALL_CONTACTS", "LIST_STARRED", "LIST_FREQUENT", "LIST_STREQUENT" };
			// The number picks one of the four contact lists. A number outside 0 to 3 fails.
			startActivityFor(new Intent("com.android.contacts.action." + lists[num(a, 0)]));
			return RESULT_OK;
		}
		case 733: // End Call
			// Each phone call goes through telephonyCall. A missing method fails with an
			// exception, and a failed invoke returns false.
			return telephonyCall("endCall", null) ? RESULT_OK : RESULT_ERROR;
		case 734: // Silence Ringer
			return telephonyCall("silenceRinger", null) ? RESULT_OK : RESULT_ERROR;
		case 731: // Take Call
			return telephonyCall("answerRingingCall", null) ? RESULT_OK : RESULT_ERROR;
		case 732: { // Radio
			Object phone = TaskerUtils.getTelephony(this);
			Boolean on = (phone == null) ? null : (Boolean) Mirror.invokeReturning(Mirror.getMethod(phone.getClass(), "isRadioOn"), phone, Mirror.RET_BOOLEAN);
			// An unknown radio state counts as off when deciding a Toggle.
			return telephonyCall("setRadio", Boolean.valueOf(setState(a, 0, on != null && on.booleanValue()))) ? RESULT_OK : RESULT_ERROR;
		}
		case 41: { // Send SMS: Number(s), Message, Store In Messaging App
			String message = str(a, 1);
			// Numbers are separated by commas. An empty entry fails the action, but numbers before
			// it have already been sent.
			String [] numbers = str(a, 0).split(",");
			SmsManager sm = SmsManager.getDefault();
			for (int i = 0; i < numbers.length; i++) {
				String number = numbers[i].trim();
				if (number.length() == 0)
					throw new IllegalArgumentException("sms: no number");
				// The message is split into parts that fit, and they are sent as one multipart
				// message.
				sm.sendMultipartTextMessage(number, null, sm.divideMessage(message), null, null);
				if (bool(a, 2)) {
					ContentValues v = new ContentValues();
					v.put("address", number);
					v.put("body", message);
					v.put("date", System.currentTimeMillis());
					// When Store is set, each sent message is also written to the sent box.
					getContentResolver().insert(Uri.parse("content://sms/sent"), v);
				}
			}
			return RESULT_OK;
		}
		case 42: { // Data SMS: Number, Port, Data
			String number = str(a, 0);
			if (number.length() == 0)
				throw new IllegalArgumentException("sms: no number");
			// The port is cast to a short, and the data is sent as UTF-8 bytes.
			SmsManager.getDefault().sendDataMessage(number, null, (short) num(a, 1), str(a, 2).getBytes("UTF8"), null, null);
			return RESULT_OK;
		}
		default:
			return RESULT_ERROR;
		}
	}

	/**
	 * Calls a method of the phone service by name, with one boolean argument or none.
	 */
	private boolean telephonyCall(String name, Boolean arg) {
		Object phone = TaskerUtils.getTelephony(this);
		if (phone == null)
			throw new IllegalStateException("no telephony");
		// The method is looked up with no parameters or with one boolean, depending on whether arg
		// is null.
		Method m = (arg == null) ? Mirror.getMethod(phone.getClass(), name) :
			Mirror.getMethod(phone.getClass(), name, new Class [] { Boolean.TYPE });
		if (m == null)
			throw new IllegalStateException("phone can't " + name);
		try {
			m.invoke(phone, (arg == null) ? new Object[0] : new Object [] { arg });
			return true;
		} catch (Exception e) {
			Mirror.logInvokeException(m, e);
			return false;
		}
	}

	/* ---------------------------------------------------------------- Tasker */

	private int runTaskerAction(RunningTask rt, Action a) throws Exception {
		switch (a.getCode()) {
		case 140: // Change Icon Set: Old, New
			// Moves widget icons from the old set named in argument 0 to the new one in argument
			// 1.
			TaskerAppWidgetConfigure.moveIcons(this, str(a, 0), str(a, 1));
			return RESULT_OK;

		case 134: { // Query Action: which app should handle an intent action
			Intent intent = new Intent(str(a, 0));
			// The chooser lists the apps that can handle the intent action, titled with that
			// action.
			startActivityFor(Intent.createChooser(intent, str(a, 0)));
			return RESULT_OK;
		}
		case 152: // Widget Icon: Name, Icon
			return TaskerAppWidgetConfigure.updateTasks(this, str(a, 0), null, a.getIconArg(1)) ? RESULT_OK : RESULT_ERROR;

		case 155: // Widget Label: Name, Label
			return TaskerAppWidgetConfigure.updateTasks(this, str(a, 0), str(a, 1), null) ? RESULT_OK : RESULT_ERROR;

		default:
			return RESULT_ERROR;
		}
	}

	/* ---------------------------------------------------------------- Plugin and 3rd Party */

	/**
	 * A plug-in's setting is fired at its own package with the bundle its edit screen made,
	 * variables replaced.
	 */
	private int firePlugin(Action a) {
		Intent edit = PluginIntents.getEditIntent(a.getCode(), null);
		// The plug-in is found through its edit intent. Without a component it counts as not
		// installed, and the action fails.
		if (edit == null || edit.getComponent() == null)
			throw new IllegalStateException("plug-in " + a.getCode() + " not installed");

		ActionArgBundle bundle = a.getBundleArg(0);
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		// The fire intent is limited to the plug-in's own package.
		fire.setPackage(edit.getComponent().getPackageName());
		// Variables in the saved bundle are replaced before it is sent. A bundle with no arguments
		// sends the intent with no extras.
		if (bundle.hasArgs())
			fire.putExtras(bundle.resolveVariables(String.valueOf(a.getCode()), this));
		sendBroadcast(fire);
		return RESULT_OK;
	}

	/**
	 * Each third-party action broadcasts a command to its app; the choice picks the command.
	 */
	private int runThirdPartyAction(RunningTask rt, Action a) {
		Intent intent;

		switch (a.getCode()) {
		case 558: // Android Notifier: Title, Message
			intent = new Intent("org.damazio.notifier.service.UserReceiver.USER_MESSAGE");
			intent.putExtra("title", str(a, 0));
			intent.putExtra("description", str(a, 1));
			break;
		case 555: { // BeyondPod
			// Each choice indexes a command array. A number outside the array throws, and the
			// action fails.
			String [] cmds = { "PLAY", "PAUSE", "PLAY_PAUSE", "SKIP_FORWARD", "SKIP_BACK", "MOVE_NEXT", "MOVE_PREVIOUS", "UPDATE_FEEDS" };
			intent = new Intent("mobi.beyondpod.command." + cmds[num(a, 0)]);
			break;
		}
		case 456: { // JuiceDefender Data: Force On, Force Off, Default
			String [] cmds = { "ENABLE_APN", "DISABLE_APN", "ALLOW_APN" };
			intent = new Intent("com.latedroid.juicedefender.action." + cmds[num(a, 0)]);
			intent.putExtra("tag", getPackageName());
			break;
		}
		case 556: { // NewsRob: Sync, Cancel Sync
			String [] cmds = { "SYNC", "CANCEL_SYNC" };
			intent = new Intent("com.newsrob." + cmds[num(a, 0)]);
			break;
		}
		case 442: // SleepBot: Punch In / Out, Note
			intent = new Intent("com.lslk.sleepbot.action." + ((num(a, 0) == 0) ? "PUNCH_IN" : "PUNCH_OUT"));
			intent.putExtra("note", str(a, 1));
			break;
		case 444: { // TeslaLED: Off, On, Toggle; Strobe
			String [] cmds = { "OFF", "ON", "TOGGLE" };
			intent = new Intent("com.teslacoilsw.flashlight.action." + cmds[num(a, 0)]);
			intent.putExtra("strobe", num(a, 1));
			break;
		}
		case 458: { // WidgetLocker: Enable, Disable, Unlock
			String [] cmds = { "ENABLE", "DISABLE", "UNLOCK" };
			intent = new Intent("com.teslacoilsw.widgetlocker.intent." + cmds[num(a, 0)]);
			break;
		}
		default:
			return RESULT_ERROR;
		}

		// Every third-party command is sent as a plain broadcast, and success means only that it
		// was sent.
		sendBroadcast(intent);
		return RESULT_OK;
	}
}
