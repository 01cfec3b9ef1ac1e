/*
 * Applies the outcome of a licence check: it closes the progress display, acts on the numeric
 * result and then destroys the checker. Result 0 stores the first validation time in the state
 * preferences. Codes 1 to 3 only log and, when notify is set, tell the user. Any other code goes
 * straight to cleanup.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import net.ixletro.android.taskercupcake.Licence;
import net.ixletro.android.taskercupcake.R;

public final class LicenceResultRunnable implements Runnable {

	final int result;
	final Context context;
	final boolean notify;
	
	 public LicenceResultRunnable(int result, Context context, boolean notify) {
		 this.result = result;
		 this.context = context;
		 this.notify = notify;
	 }

	@Override
	public void run() {

 		Licence.dismissProgress();

 		switch (result) {
        case 0:
            TaskerLog.debug("Licence", "++++++ allow");
            
        	SharedPreferences prefs = context.getSharedPreferences("net.ixletro.android.tasker.statey", 0);
        	// Only the first successful check writes the timestamp, so later checks keep the
        	// original validation time.
        	if (!prefs.contains(PrefKeys.keyLicenceValid))  {
            	prefs.edit().putLong(PrefKeys.keyLicenceValid, System.currentTimeMillis()).commit();
        	}

        	if (notify) {
        		TaskerUtils.showToastRes(context, R.string.licence_validated);
        		// The cast requires context to be a Licence whenever notify is true.
        		Licence.refreshUi((Licence) context);
        	}

        	break;
        case 1:
     		TaskerLog.debug("Licence", "+++++ dontAllow");
     		if (notify)
     			TaskerUtils.showMessage(context, "Couldn't contact server or application was reported invalid");
    		break;
        case 2:
     		TaskerLog.debug("Licence", "+++++ notManaged");
     		if (notify)
     			TaskerUtils.showError(context, "unknown application / version, maybe you need to update");
    		break;
        case 3:
 			TaskerLog.debug("Licence", "+++++ appError");
 			if (notify)
 				TaskerUtils.showError(context, "market validation error, please contact the developer");
    		break;
        }

 		Licence.destroyChecker();
	 }
}
