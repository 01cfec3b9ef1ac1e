/*
 * A single-method callback that turns an int into display text.
 */
package unnamed;

/**
 * Formats a picker value for display.
 */
public interface IntFormatter {
	public String formatTwoDigits(int n);
}
