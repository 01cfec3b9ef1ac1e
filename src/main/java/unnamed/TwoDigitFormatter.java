package unnamed;

import java.util.Formatter;

/**
 * Formats integers with at least two digits (with a leading 0 if necessary).
 */
public final class TwoDigitFormatter implements IntFormatter {
	
	/**
	 * The buffer and args array are reused, and each call clears the buffer before formatting. For
	 * example, 7 gives "07", 123 gives "123" and -5 gives "-5".
	 */
	final StringBuilder buffer = new StringBuilder();
	final Formatter formatter = new Formatter(buffer);
	final Object[] args = new Object[1];

	/**
	 * Formats an int as a String into the buffer.
	 * 
	 * @param n
	 *            the number to format
	 * @return a string containing the value formatted as at least two digits
	 */
	@Override
	public String formatTwoDigits(int n) {
		args[0] = n;
		buffer.delete(0, buffer.length());
		formatter.format("%02d", args);
		return formatter.toString();
	}
}
