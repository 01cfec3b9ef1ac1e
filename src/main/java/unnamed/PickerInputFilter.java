/*
 * Filters edits to a NumberPicker's text field. With displayed values set, an edit passes only if
 * the resulting text is a case-insensitive prefix of some displayed value; without them, the
 * picker's number input filter decides.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

import net.ixletro.android.taskercupcake.NumberPicker;

public class PickerInputFilter implements InputFilter
{
    final NumberPicker picker;
    
    
    private PickerInputFilter(NumberPicker numberpicker)
    {
        super();
        picker = numberpicker;
    }

    /**
     * The formatter argument is not used.
     */
    public PickerInputFilter(NumberPicker numberpicker, TwoDigitFormatter twodigitformatter)
    {
        this(numberpicker);
    }

    public CharSequence filter(CharSequence charsequence, int i, int j, Spanned spanned, int k, int l)
    {
        if(NumberPicker.getDisplayedValues(picker) != null)
        {
        	
        	charsequence = String.valueOf(charsequence.subSequence(i, j));
            // Text the field would hold after the edit. Example with values {"Jan","Feb"} and
            // field "J": typing "a" gives "ja", a prefix of "jan", so it is kept; typing "x" gives
            // "jx", and the empty string returned rejects it.
            String s = "" + spanned.subSequence(0, k) + charsequence + spanned.subSequence(l, spanned.length());
            s = s.toLowerCase();
            String as[] = NumberPicker.getDisplayedValues(picker);
            int i1 = as.length;
            for(int j1 = 0; j1 < i1; j1++)
            {
                if(as[j1].toLowerCase().startsWith(s))
                    return charsequence;
            }

            return "";
        } else
        {
            return NumberPicker.getNumberInputFilter(picker).filter(charsequence, i, j, spanned, k, l);
        }
    }
}
