/*
 * Broadcasts the long-press search intent and closes immediately, without showing any screen of
 * its own.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LongPressSearch extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendBroadcast(new Intent(Intent.ACTION_SEARCH_LONG_PRESS));
		finish();
	}
}
