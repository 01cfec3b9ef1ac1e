/*
 * Draws the home-screen task widgets and, for tasks with a timer, drives their countdown.
 * updateWidget builds the view, picks the click action and, while a timer runs, schedules the next
 * tick alarm. That alarm brings an update broadcast, and onUpdate then ticks each running timer,
 * saves the task and redraws it, which keeps the alarm chain going. State shared through static
 * synchronized methods tracks which widgets are being configured, whether an update was deferred
 * until storage is mounted, and when the next tick is due.
 */
package net.ixletro.android.taskercupcake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import unnamed.AppIconArg;
import unnamed.Task;
import unnamed.TaskTimer;
import unnamed.TaskerUtils;

/**
 * The task widget: shows a task's icon and label, and a click runs the task. A task with a timer
 * makes a countdown widget: a click goes to TaskTimerConfigure, the countdown ticks by alarm, and
 * the task runs when it reaches zero.
 */
public class TaskerAppWidgetProvider extends AppWidgetProvider {

	// widgets whose timer is being set in TaskTimerConfigure; they don't tick meanwhile
	private static Set configuringIds = new HashSet();
	// an update was skipped because its file icon needs the SD card
	private static boolean updatePending = false;
	/**
	 * Due time of the alarm set most recently; 0 until one is set.
	 */
	private static long nextTickTime = 0;

	public static synchronized void addWidgetId(int widgetId) {
		configuringIds.add(widgetId);
	}

	public static synchronized void removeWidgetId(int widgetId) {
		configuringIds.remove(widgetId);
	}

	private static synchronized boolean isConfiguring(int widgetId) {
		return configuringIds.contains(widgetId);
	}

	/**
	 * Reads and clears the flag in one synchronized step, so only one caller sees a deferred
	 * update.
	 */
	public static synchronized boolean consumeUpdatePending() {
		boolean pending = updatePending;
		updatePending = false;
		return pending;
	}

	private static synchronized void setUpdatePending() {
		updatePending = true;
	}

	private static Intent getRunIntent(Context c, Task t) {
		// Addressed by component to ReceiverStaticInternal, carrying the task serialized to XML
		// under the extra "mcro".
		Intent intent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
		intent.setComponent(new ComponentName(c, ReceiverStaticInternal.class));
		intent.putExtra("mcro", t.toBundle(0).toXmlString());
		return intent;
	}

	/**
	 * The next tick is an update broadcast to the countdown widgets; an earlier one already due
	 * is kept.
	 */
	private static synchronized void scheduleTick(Context c, long delay) {
		long now = System.currentTimeMillis();
		long when = now + delay;
		// With now 1000 and delay 1000, a pending tick at 1500 is kept; one at 2500 is replaced by
		// 2000; a past one is ignored.
		if (nextTickTime > now && nextTickTime <= when)
			return;
		nextTickTime = when;

		ComponentName provider = new ComponentName(c, TaskerAppWidgetCountdownProvider.class);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setComponent(provider);
		// The widget IDs are read when the alarm is scheduled, so a widget added later is left out
		// of that tick's broadcast.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(c).getAppWidgetIds(provider));
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
		// AlarmManager.set replaces the previous alarm; this is why an earlier tick is kept above.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, when, pi);
	}

	public static void updateWidget(Context c, AppWidgetManager widgetMgr, int widgetId, Task t) {
		RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.appwidget);

		AppIconArg ia = t.getIcon();
		if (ia.hasFile()) {
			if (TaskerUtils.getMountedStorage() == null) {
				// redone by MonitorService when the card is mounted
				setUpdatePending();
				// The whole update is skipped, label and click action included, not just the icon.
				return;
			}
			views.setImageViewUri(R.id.widget_icon, Uri.fromFile(new File(ia.getFile())));
		} else if (ia.hasActivity())
			views.setImageViewUri(R.id.widget_icon, Uri.fromFile(TaskerAppWidgetConfigure.getIconFile(c, ia)));
		else
			views.setImageViewResource(R.id.widget_icon, ia.getIconResource());

		views.setTextViewText(R.id.widget_label, t.hasName() ? t.getLabel() : "");

		PendingIntent click;
		TaskTimer timer = t.getTimer();
		if (timer == null)
			click = PendingIntent.getBroadcast(c, widgetId, getRunIntent(c, t), PendingIntent.FLAG_UPDATE_CURRENT);
		else {
			views.setTextViewText(R.id.widget_countdown, timer.toString());
			views.setViewVisibility(R.id.widget_countdown, View.VISIBLE);

			// a timer without a time is set on the first click, later clicks start and stop it
			boolean unset = timer.getInitDays() + timer.getInitHours() + timer.getInitMinutes() + timer.getInitSeconds() == 0;
			Intent intent = new Intent(c, TaskTimerConfigure.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("rid", widgetId);
			intent.putExtra("ltpe", unset ? 0 : 1);
			click = PendingIntent.getActivity(c, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (timer.isRunning())
				scheduleTick(c, timer.getTickMillis());
		}
		views.setOnClickPendingIntent(R.id.widget_root, click);

		widgetMgr.updateAppWidget(widgetId, views);
	}

	/**
	 * Also the countdown tick: a running timer counts down, is saved, and runs its task when it
	 * reaches zero.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager widgetMgr, int[] widgetIds) {
		for (int widgetId : widgetIds) {
			Task t = TaskerAppWidgetConfigure.loadTask(context, widgetId);
			// not configured yet
			if (t == null)
				continue;

			TaskTimer timer = t.getTimer();
			// A widget open in TaskTimerConfigure is still redrawn, but its timer is neither
			// ticked nor saved.
			if (timer != null && timer.isRunning() && !isConfiguring(widgetId)) {
				if (timer.tick())
					context.sendBroadcast(getRunIntent(context, t));
				// Saving after every tick means the next update loads the reduced count rather
				// than the old one.
				TaskerAppWidgetConfigure.saveTask(context, widgetId, t);
			}
			updateWidget(context, widgetMgr, widgetId, t);
		}
	}

	@Override
	public void onDeleted(Context context, int[] widgetIds) {
		// Removes each deleted widget's stored task, so a later update skips that ID.
		for (int widgetId : widgetIds)
			TaskerAppWidgetConfigure.deleteTask(context, widgetId);
	}
}
