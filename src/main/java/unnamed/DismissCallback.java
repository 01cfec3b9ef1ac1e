/*
 * A single-method callback; execute takes no arguments and returns nothing.
 */
package unnamed;

/**
 * Runs once the keyguard has been dismissed.
 */
public interface DismissCallback {
	public void execute();
}
