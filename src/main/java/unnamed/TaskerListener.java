package unnamed;

/**
 * Receives a value for an id, and isFinal tells whether it is the last one.
 */
public interface TaskerListener {
    public void onItemAction(int id, int value, boolean isFinal);
}
