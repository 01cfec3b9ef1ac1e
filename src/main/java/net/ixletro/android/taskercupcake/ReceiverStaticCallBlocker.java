/*
 * Runs the outgoing-call rewrite in blocking mode, so only "block" entries apply and a matched
 * call is cancelled.
 */
package net.ixletro.android.taskercupcake;

import android.content.Context;
import android.content.Intent;

public class ReceiverStaticCallBlocker extends ReceiverStaticCallRewriter {
	@Override

	public void onReceive(Context context, Intent intent) {
		rewriteCall(context, intent, true);
	}
}
