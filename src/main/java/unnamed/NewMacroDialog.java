/*
 * Asks the user for a macro name in a title-less dialog and reports the outcome through flags the
 * caller reads after it closes. Done and Back both set confirmed before dismissing, while Cancel
 * and a touch outside close it with confirmed left false. resetConfirmed clears the flag so one
 * instance can be shown again. The one-time checkbox stays hidden, and isOneTime reports false,
 * until showOneTimeOption looks it up and reveals it with its label.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class NewMacroDialog extends Dialog implements View.OnClickListener {

	private EditText nameEdit;
	private Button doneButton;
	private Button cancelButton;
	private CheckBox oneTimeBox = null;
	InputMethodManager inputMethods = null;
	boolean confirmed = false;
	
	private void confirm() {
		confirmed = true;
		dismiss();
	}

	public NewMacroDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.newmacro);

		nameEdit   = (EditText)findViewById(R.id.name_edit);
		
		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		
		
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}

	public void resetConfirmed() {
		confirmed = false;
	}
	
	public void showOneTimeOption() {
		oneTimeBox = (CheckBox)findViewById(R.id.checkbox_onetime);
		oneTimeBox.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.label_onetime)).setVisibility(View.VISIBLE);
	}
 
	public boolean isOneTime() {
		return ((oneTimeBox != null) && oneTimeBox.isChecked());
	}
 
	public String getName() {
		return TaskerUtils.getTrimmedText((TextView)nameEdit);
	}

	@Override
	public void onClick(View v) {
		if (cancelButton.equals(v)) {
			this.cancel();
		} else if (doneButton.equals(v)) {
			confirm();
		}
	}
	
	/**
	 * Back is always consumed and treated as Done, so it never cancels the dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doneButton.setPressed(true);
			confirm();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

}
