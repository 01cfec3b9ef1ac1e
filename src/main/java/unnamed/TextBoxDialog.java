/*
 * Text input dialog with up to three buttons; each click records BUTTON_POSITIVE, BUTTON_NEGATIVE
 * or BUTTON_NEUTRAL in result and dismisses. setup sets the title, buttons and start text and
 * resets result and the input type, so fluent setters such as setCapWordsInput must come after it.
 * result stays -9999 until a button or Back is pressed. showText swaps the editor for a read-only
 * view of its trimmed text.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class TextBoxDialog extends Dialog implements View.OnClickListener {
    private int titleId;
    private EditText input;
    private TextView title;
    private TextView message;
    private Button yesButton, noButton, otherButton;
    private int result;

    public TextBoxDialog(Context context) {
        super(context);
        this.titleId = -1;
        // -9999 marks that no button was pressed; it differs from the Dialog BUTTON constants.
        result = -9999;

        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.textboxdialog);

        input = (EditText) findViewById(R.id.edittext);
        message = (TextView) findViewById(R.id.text);
        title = (TextView) findViewById(R.id.title);

        yesButton = (Button) findViewById(R.id.button_yes);
        yesButton.setOnClickListener(this);
        noButton = (Button) findViewById(R.id.button_no);
        noButton.setOnClickListener(this);
        otherButton = (Button) findViewById(R.id.button_other);
        otherButton.setOnClickListener(this);
    }

    private void setButtonText(Button button, int id) {
        // An id of -1 hides the button, e.g. setup(t, yes, no, -1, null) shows only two buttons.
        if (id != -1) {
            button.setText(id);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void setInputTypeValue(int value) {
        input.setInputType(value);
    }

    public TextBoxDialog setCapWordsInput() {
        setInputTypeValue(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return this;
    }

    public TextBoxDialog setHintId(final int id) {
        input.setHint(id);
        return this;
    }

    public TextBoxDialog setup(int titleId, int yesId, int noId, int otherId, String startText) {
        title.setText(titleId);
        this.titleId = titleId;
        setButtonText(yesButton, yesId);
        setButtonText(noButton, noId);
        setButtonText(otherButton, otherId);
        // Cleared first so a null startText leaves an empty box rather than text from an earlier
        // setup.
        input.setText("");
        if (startText != null) {
            input.setText(startText);
            input.selectAll();
        }
        message.setVisibility(View.GONE);
        input.setVisibility(View.VISIBLE);
        result = -9999;
        setInputTypeValue(InputType.TYPE_CLASS_TEXT);
        return this;
    }

    public TextBoxDialog showText() {
        message.setText(TaskerUtils.getTrimmedText(input));
        input.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        return this;
    }


    public int getTitleId() {
        return titleId;
    }

    public String getInputText() {
        return TaskerUtils.getTrimmedText(input);
    }

    public int getResult() {
        return result;
    }

    public void onClick(View view) {
        // Matching the view against each button's reference picks the result; clicks from any
        // other view are ignored.
        if (yesButton.equals(view)) {
            result = BUTTON_POSITIVE;
            dismiss();
        } else if (noButton.equals(view)) {
            result = BUTTON_NEGATIVE;
            dismiss();

        } else if (otherButton.equals(view)) {
            result = BUTTON_NEUTRAL;
            dismiss();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // consider this like pressing the no button
            noButton.performClick();
            result = BUTTON_NEGATIVE;
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

}
