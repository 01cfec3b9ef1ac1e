/*
 * Callback that receives a NumberPicker's new value along with a field id.
 */
package unnamed;

import net.ixletro.android.taskercupcake.NumberPicker;

public interface NumberPickerListener {
    void onNumberChanged(NumberPicker np, int fieldId, int value);
}
