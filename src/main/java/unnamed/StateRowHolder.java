/*
 * Holds one state row's text view with its StateCodeAdapter so that recycled rows can be bound
 * again.
 */
package unnamed;

import android.widget.TextView;

/**
 * Per-row text view reference, kept together with its owning StateCodeAdapter.
 */
class StateRowHolder {
	TextView textView;

	final StateCodeAdapter parent;

	StateRowHolder(StateCodeAdapter parent) {
		this.parent = parent;
	}
}
