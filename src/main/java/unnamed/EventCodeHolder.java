/*
 * Caches the label view of one event row, which EventCodeAdapter.getView keeps in the row's tag.
 */
package unnamed;

import android.widget.TextView;

/**
 * Row view holder. The container is fixed at construction and label is assigned afterwards.
 */
class EventCodeHolder {
    final EventCodeAdapter container;
    TextView label;

    EventCodeHolder(EventCodeAdapter container) {
        this.container = container;
    }
}
