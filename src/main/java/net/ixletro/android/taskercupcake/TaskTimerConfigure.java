/*
 * Handles taps on a countdown widget. The first launch (ltpe 0) shows a duration picker, and the
 * chosen timer is started and stored with the widget's task; later launches change the stored
 * timer without any UI. Task data is read and written through TaskerAppWidgetConfigure under the
 * widget id, and TaskerAppWidgetProvider redraws the widget after each change. The widget id is
 * registered with addWidgetId while the picker is open and removed when the picker closes or the
 * user leaves.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.DurationPickerDialog;
import unnamed.TaskTimer;
import unnamed.TaskerLog;
import unnamed.Task;

public class TaskTimerConfigure extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	private Task task;
	private int launchType;  // 0 first time, otherwise subsequent
	/**
	 * Set by onCancel so that the onDismiss that follows discards the picker's value; onDismiss
	 * then resets it for the next dialog.
	 */
	private boolean cancelled = false;
	private int widgetId = -1;
	
	private void cancelTimerForWidget() {
		if (widgetId != -1)
			TaskerAppWidgetProvider.removeWidgetId(widgetId);	
	}
	
	@Override
	public void onCancel(DialogInterface d) {
		cancelled = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b;
		// On recreation the widget id and launch type come from onSaveInstanceState, not from the
		// launching intent.
		if (savedInstanceState == null) b = getIntent().getExtras();
		else b = savedInstanceState;
		
		if (b.containsKey("rid")) {
			widgetId = b.getInt("rid");

	        task = TaskerAppWidgetConfigure.loadTask(this, widgetId);
	        if (task == null) {
	        	TaskerLog.error("TaskTimerConfigure", "no task stored for widgetID " + widgetId);
	        	finish();
	        } else {

	        	launchType = b.getInt("ltpe", 0);
				
				if (launchType == 0) {
					TaskerAppWidgetProvider.addWidgetId(widgetId);
					showDialog(0);
				} else {
					// subsequent clicks on running timer should stop it
					TaskTimer tt = task.getTimer();
					// Cycles the timer without UI: a running timer stops, a stopped one with zero
					// total seconds is reset, and any other is restarted.
					if (tt.isRunning()) tt.stop();
					else if (tt.getTotalSeconds() == 0) tt.reset();
					else tt.start();

					// The new timer state is saved before the redraw, so the widget shows what is
					// stored.
					TaskerAppWidgetConfigure.saveTask(this, widgetId, task);
			        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);	    	
					TaskerAppWidgetProvider.updateWidget(this, widgetMgr, widgetId, task);
					finish();
				}
	        }
        } else {
        	TaskerLog.error("TaskTimerConfigure", "called without widgetID");
        	finish();
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = new DurationPickerDialog(this);
		
		if (d != null) {
			d.setOnDismissListener(this);
			d.setOnCancelListener(this);
		}
		
		return d;
	}
	
	@Override
	public void onDismiss(DialogInterface d) {
		// Runs on every dismissal, cancelled or not, so the id added in onCreate is always
		// removed.
		cancelTimerForWidget();
		
		if (cancelled)
			cancelled = false;
		else {
			// Compares the exact class, so only a DurationPickerDialog itself is read, not a
			// subclass.
			if (d.getClass() == DurationPickerDialog.class) {
				DurationPickerDialog ipd = (DurationPickerDialog)d;
				TaskTimer timer = ipd.getTimer();
				// A null timer from the picker leaves the stored task and the widget unchanged.
				if (timer != null) {
					timer.start();
					task.setTimer(timer);
					TaskerAppWidgetConfigure.saveTask(this, widgetId, task);
			        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);	    	
					TaskerAppWidgetProvider.updateWidget(this, widgetMgr, widgetId, task);
					
				}
			}
		}
		
		finish();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		switch (id) {
		case 0:
			((DurationPickerDialog)d).setup(task.getTimer(), true);
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putInt("rid", widgetId);
		b.putInt("ltpe", launchType);
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving the activity, for example with Home, abandons the picker: the id is removed and
		// the activity finishes without saving.
		cancelTimerForWidget();	
		finish();
		super.onUserLeaveHint();
	}	
}
