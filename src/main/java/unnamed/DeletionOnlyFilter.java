/*
 * An Android InputFilter for an editable field.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets text be deleted but not typed: an insertion is replaced by nothing.
 */
public class DeletionOnlyFilter implements InputFilter {
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// end > start means characters are being inserted. An empty source, as in a deletion,
		// returns null, which accepts the change as it is.
		return (end > start) ? "" : null;
	}
}
