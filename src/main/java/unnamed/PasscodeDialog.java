/*
 * Asks for a passcode set through setPasscode and reports the outcome through isUnlocked and
 * isCancelled. OK compares the trimmed entry with the passcode: a match marks the dialog unlocked
 * and dismisses it, while a mismatch shows an error and clears the field so the dialog stays open.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class PasscodeDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private String passcode;
	private EditText passcodeText;
	private Button okButton;
	private Button cancelButton;
	private boolean unlocked = false;
	private boolean cancelled = false;

	public PasscodeDialog(Context c) {
		super(c);
		context = c;
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.proxylock);
		passcodeText = (EditText)findViewById(R.id.passcode_text);

		okButton = (Button)findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);

		cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);

		return;
	}

	/**
	 * The cancelled flag is set only here; neither the cancel button nor a touch outside the
	 * dialog sets it.
	 */
	public void setCancelled() {
		cancelled = true;
		return;
	}

	/**
	 * Clears the field and the unlocked flag, so a reused dialog needs this call before each
	 * showing.
	 */
	public void setPasscode(String passcode) {
		this.passcode = passcode;
		passcodeText.setText("");
		unlocked = false;
		return;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void onClick(View view) {
		if (okButton.equals(view)) {
			if (TaskerUtils.getTrimmedText((TextView)passcodeText).equals(passcode)) {
				unlocked = true;
				dismiss();
			} else {
				TaskerUtils.showErrorRes(context, R.string.err_bad_ui_lock_code);
				passcodeText.setText("");
			}
		} else
			cancel();
		return;
	}

	// saving
	@Override
	public Bundle onSaveInstanceState() {
		// Only the passcode is saved, under "f"; the unlocked and cancelled flags are not.
		Bundle bundle = super.onSaveInstanceState();
		bundle.putString("f", passcode);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		passcode = bundle.getString("f");
		return;
	}
}
