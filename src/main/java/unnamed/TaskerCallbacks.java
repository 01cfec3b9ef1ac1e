/*
 * The commands are plain ints, so callers and implementers must agree on the codes 0 to 4.
 */
package unnamed;

/**
 * Receives a command for the profile at a list position: 0 toggles it, 1 opens its options,
 * 2 is a click, 3 a long click and 4 ends a drag.
 */
public interface TaskerCallbacks {
	public void onListCommand(int command, int position);
}
