package unnamed;

import android.widget.TextView;

/**
 * Per-row text view reference, kept together with its owning ActionCodeAdapter3.
 */
class ListRowHolder2 {
	TextView textView;

	final ActionCodeAdapter3 parent;

	ListRowHolder2(ActionCodeAdapter3 parent) {
		this.parent = parent;
	}
}
