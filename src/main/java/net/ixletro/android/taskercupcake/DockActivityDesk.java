/*
 * Finishes in onCreate straight after the superclass call, so if the activity is launched it shows
 * nothing and holds no state.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.os.Bundle;

/**
 * Docking dummy: enabled only while a profile uses the desk dock state, so that the system sends
 * its dock intents and the dock state can be seen. It does nothing itself.
 */
public class DockActivityDesk extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
