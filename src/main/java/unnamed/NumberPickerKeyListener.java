/*
 * Key listener for a NumberPicker text field. It accepts only the picker's digit characters and
 * reports a numeric input type. It drops any edit whose resulting text parses above the picker's
 * maximum.
 */
package unnamed;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import net.ixletro.android.taskercupcake.NumberPicker;

public class NumberPickerKeyListener extends NumberKeyListener {

    final NumberPicker picker;

    private NumberPickerKeyListener(NumberPicker picker) {
        this.picker = picker;
    }

    public NumberPickerKeyListener(NumberPicker picker, TwoDigitFormatter access) {
        this(picker);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        // NumberKeyListener returns null when it keeps the replacement unchanged, so the raw
        // source range is then the insertion.
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

        if (filtered == null) {

            filtered = source.subSequence(start, end);

        }

        // Builds the text the field would hold after the edit: the prefix up to dstart, the
        // insertion, then the rest from dend. For example, dest "12" with "3" typed at the end
        // gives "123", which is then compared with the maximum.
        String result = "";

        result += dest.subSequence(0, dstart);

        result += filtered;

        result += dest.subSequence(dend, dest.length());

        if ("".equals(result)) {

            // Allow the user to delete all numbers.

            return result;

        } else if (NumberPicker.parseValue(picker, result) > NumberPicker.getMaxValue(picker)) {

            // An empty return drops the typed characters, so the field keeps its old text.
            return "";

        }

        return filtered;

    }

    @Override
    protected char[] getAcceptedChars() {
        return NumberPicker.getDigitChars();
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

}
