package unnamed;

import android.widget.TextView;

/**
 * Row view holder. The container is fixed at construction and label is assigned afterwards.
 */
class ActionCodeHolder {
    final ActionCodeAdapter2 container;
    TextView label;

    ActionCodeHolder(ActionCodeAdapter2 container) {
        this.container = container;
    }
}
