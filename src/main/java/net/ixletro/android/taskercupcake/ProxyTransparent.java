/*
 * Transparent activity that applies a window-level action; only code 810 is handled, and it sets
 * this window's screen brightness and then starts a repeating TimerExpiryTask. The static setTimer
 * and finishWith let outside helpers reach an instance. Every exit goes through finishWithReason,
 * which cancels the timer, tells ExecuteService to stop the proxy and finishes. The action bundle
 * is saved in instance state so that a recreated activity applies it again.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;

import unnamed.Action;
import unnamed.PackedObject;
import unnamed.TaskerLog;
import unnamed.TimerExpiryTask;

public class ProxyTransparent extends Activity
{
	/**
	 * Kept so that onSaveInstanceState can store the action for recreation.
	 */
	private Bundle actionBundle = null;
	private Timer timer; 
    private boolean userLeft = false;

    /**
     * Replaces the instance's timer and returns the same timer.
     */
    public static Timer setTimer(ProxyTransparent pt, Timer t) {
  	   pt.timer = t;
  	   return t;
    }

	private void handleAction(Action action) {
		switch(action.getCode()) {
			case 810: {
					Window window = getWindow();

					int newLevel = action.getNumberArg(0).resolve(this);
					// Example: level 10 with bool arg 1 false is raised to 20; 300 is cut to 255;
					// 128 gives 128/255, about 0.502; with bool arg 1 true, values below 20 are
					// kept.
					if(newLevel < 20 && !action.getBoolArg(1).asBoolean()) newLevel = 20;
					if(newLevel > 255) newLevel = 255;

					WindowManager.LayoutParams lp = window.getAttributes();
				
					lp.screenBrightness = (float)newLevel / 255f;
					window.setAttributes(lp);

					SharedPreferences prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", 0);
					// Timer delay comes from the "sDelay" preference, default 100 ms.
					int sDelay = prefs.getInt("sDelay", 100);
					scheduleTimer(sDelay);
				}
				break;
			default:
				TaskerLog.error("ProxyTransparent", "bad action code: "+action.getCode());
				finishWithReason("onCreateAction");
				break;
		}
	}

	private void finishWithReason(String reason) {
		TaskerLog.debug("ProxyTransparent", "s&f: "+reason);
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		ExecuteService.stopProxy(this);
		finish();
	}

    public static void finishWith(ProxyTransparent pt, String reason) { 
    	pt.finishWithReason(reason); 
    }

    /**
     * First runs after delay ms, then repeats every 999999 ms until cancelled.
     */
    public void scheduleTimer(long delay) {
    	timer = new Timer();
    	timer.schedule(new TimerExpiryTask(this), delay, 999999);
    }

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if(actionBundle != null) {
			state.putBundle("aci", actionBundle);
		}
	}


	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		userLeft = true;
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg;
        // After recreation, the "aci" bundle saved in onSaveInstanceState is used instead of the
        // intent extras.
        if(savedInstanceState == null) {
        	arg = getIntent().getExtras();
        } else {
        	arg = savedInstanceState;
        }


        if(arg.containsKey("aci")) {
        	actionBundle = arg.getBundle("aci");
        	final PackedObject po = new PackedObject(actionBundle);
        	handleAction(new Action(po));
        } else {
        	TaskerLog.error("ProxyTransparent", "called without arg");
			finishWithReason("onCreate ");
        }
    }


	@Override
	public void onPause() {
		super.onPause();
		TaskerLog.debug("ProxyTransparent", "onPause "+isFinishing()+" "+userLeft);
		// Finishing or a user-initiated leave tears the proxy down.
		if(isFinishing() || userLeft) {
			finishWithReason("onPause");
		}		
	}

}
