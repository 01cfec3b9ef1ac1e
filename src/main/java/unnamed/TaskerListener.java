package unnamed;

/**
 * Receives a value for an id, and isFinal tells whether it is the last one.
 */
public interface TaskerListener {
    public void onValueSet(int id, int value, boolean isFinal);
}
