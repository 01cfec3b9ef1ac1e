/*
 * Changes the number an outgoing call dials through the ordered broadcast's result data. The
 * "blocky" preferences map patterns to either "block" or a replacement number. In blocking mode a
 * matching "block" entry sets the result to null, which cancels the call; in diverting mode a
 * matching number entry replaces the dialled number. A "*" entry is checked first as a catch-all.
 * The base class diverts, and ReceiverStaticCallBlocker reuses it to block.
 */
package net.ixletro.android.taskercupcake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Map;

import unnamed.TaskerUtils;

public class ReceiverStaticCallRewriter extends BroadcastReceiver {

        protected void rewriteCall(Context context, Intent intent, boolean blocking) {
                //get the action of the intent fired
                final String action = intent.getAction();

                // only interested in outgoing calls
                if(action == null || !action.equals("android.intent.action.NEW_OUTGOING_CALL")) return;

                // our target/destination number
                String destNum = getResultData();

                // A null result means nothing is left to dial, so there is nothing to rewrite.
                if(destNum == null) return;

                SharedPreferences prefs = context.getSharedPreferences("net.ixletro.android.tasker.blocky", 0);

                boolean proceed = true;
                // Example: "*" mapped to "block" cancels every call in blocking mode; in diverting
                // mode it does not match the mode, so the patterns are checked next.
                if(prefs.contains("*")) {
                        String block = prefs.getString("*", destNum);
                        if(block.equals("block") == blocking) {
                                if(blocking) {
                                        TaskerUtils.showTitledIconToast(context, destNum, "Blocked by pattern *", Toast.LENGTH_LONG);
                                        setResultData(null);
                                } else {
                                        TaskerUtils.showTitledIconToast(context, destNum, "Diverted to "+block+" by pattern *", Toast.LENGTH_LONG);
                                        setResultData(block);
                                }
                                proceed = false;
                        }
                }
                if(proceed) {
                        // Map iteration order is unspecified, and the first entry of the right
                        // kind that matches wins and returns.
                        for(Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                                String pattern = entry.getKey();
                                if(TaskerUtils.matchesPath(pattern, destNum)) {
                                        final String newNum = (String) entry.getValue();
                                        boolean replaceBlock = newNum.equals("block");
                                        // Entries of the other kind are skipped, for example
                                        // diverting mode ignores "block" entries.
                                        if(blocking == replaceBlock) {
                                                // match
                                                if(blocking) {
                                                        TaskerUtils.showTitledIconToast(context, destNum, "Blocked by pattern "+pattern, Toast.LENGTH_LONG);
                                                        setResultData(null);
                                                } else {
                                                        TaskerUtils.showTitledIconToast(context, destNum, "Diverted to "+newNum+" by pattern "+pattern, Toast.LENGTH_LONG);
                                                        setResultData(newNum);
                                                }
                                                return;
                                        }
                                }
                        }
                }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
                rewriteCall(context, intent, false);
        }
}
