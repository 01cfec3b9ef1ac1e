/*
 * Shows one-time tips and warnings, counting how often each one is triggered in private
 * preferences. Each message has a counter key built from the tip title text plus a hash of the
 * message text. count and countTip share incrementAndShow and differ only in showing a toast or an
 * alert dialog. disableTip and hasShown work on the same key.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import net.ixletro.android.taskercupcake.R;

public class TipCounter {

	/**
	 * Sets the counter to Integer.MAX_VALUE. The next increment wraps it to Integer.MIN_VALUE,
	 * which stays far from any positive n.
	 */
	public static void disableTip(Context c, int messageId) {
    	SharedPreferences sp = c.getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE);
    	sp.edit()
			.putInt(tipKey(c, messageId), Integer.MAX_VALUE)
			.commit();
	}

	public static boolean countTip(Context c, int type, int messageId, int n) {
    	return incrementAndShow(c, false, type, messageId, n);
	}

	/**
	 * As countTip, but shows the tip as a toast.
	 */
	public static boolean count(Context c, int type, int messageId, int n) {
    	return incrementAndShow(c, true, type, messageId, n);
	}

	private static boolean incrementAndShow(Context c, boolean showToast, int type, int messageId, int n) {
    	boolean shown = false;
    	// type 1 (warning) is shown even when tips are disabled
    	boolean showTips = type == 1 ||
    						c.getSharedPreferences("net.ixletro.android.tasker.preffy", Context.MODE_PRIVATE)
    							.getBoolean("tpEn", true);
    	// Increments and stores the counter on every call, and shows the tip only when the new
    	// value equals n. With n = 3 it shows on the third call and never after. n = 0 is never
    	// reached.
    	if (showTips) {
    		String k = tipKey(c, messageId);
    		SharedPreferences sp = c.getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE);
    		int v = sp.getInt(k, 0);
    		v++;
    		sp.edit().putInt(k, v).commit();
    		if (v == n) {
    			// Type 0 uses the tip title and any other type the warning title.
    			int titleId = type == 0 ? R.string.tip_dialog_title : R.string.warning_dialog_title;
    			if (showToast)
    				TaskerUtils.showMessage (c,
						    		c.getString(titleId) + "\n\n" + 
			        				c.getString(messageId));
    			else 
		    		new AlertDialog.Builder(c)
					.setTitle(titleId)
					.setMessage(messageId)
					.setPositiveButton(R.string.button_label_ok, null)
					.show();
            	shown = true;
    		}
    		
    	}
    	return shown;
	}

	/**
	 * True as soon as the key exists, whether written by a count or by disableTip, even before the
	 * counter reaches n.
	 */
	public static boolean hasShown(Context c, int messageId) {
		return c.getSharedPreferences("net.ixletro.android.tasker.statey", Context.MODE_PRIVATE)
				.contains(tipKey(c, messageId));
	}

	private static String tipKey(Context c, int messageId) {
		return c.getString(R.string.tip_dialog_title) + String.valueOf(TaskerUtils.hashString(c.getString(messageId)));
	}
}
