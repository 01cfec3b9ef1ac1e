/*
 * Sets countdown before the parent onCreate, which reads it to show the timer controls.
 */
package net.ixletro.android.taskercupcake;

import android.os.Bundle;

public class TaskerAppWidgetCountdownConfigure extends TaskerAppWidgetConfigure {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		countdown = true;
		super.onCreate(savedInstanceState);		
	}
}
