/*
 * Asks a yes/no question in a small dialog. The owner sets the text either from a string resource
 * id, which is also remembered so the owner can tell which question was answered, or from plain
 * text. The two buttons are told apart by identity in onClick.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * A title-less yes/no question. Yes dismisses, so the owner acts in onDismiss; no, back or a
 * touch outside cancel, and the owner skips the dismiss that follows.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener
{
	private Button yesButton, noButton;
	private TextView messageView;
	/**
	 * Stays -1 until setMessageId is called. setMessageText does not change it.
	 */
	private int messageId = -1;

	public ConfirmDialog(Context context)
	{
		super(context);

		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.confirmdialog);

		messageView = (TextView)findViewById(R.id.message);
		yesButton = (Button)findViewById(R.id.button_yes);
		yesButton.setOnClickListener(this);
		noButton = (Button)findViewById(R.id.button_no);
		noButton.setOnClickListener(this);
	}

	/**
	 * The id also tells the owner which question was answered.
	 */
	public void setMessageId(int id)
	{
		messageId = id;
		// id is a string resource id, which is why it goes to setText(int).
		messageView.setText(id);
	}

	public int getMessageId()
	{
		return messageId;
	}

	public void setMessageText(String text)
	{
		messageView.setText(text);
	}

	public void onClick(View v)
	{
		if (yesButton.equals(v))
			dismiss();
		else if (noButton.equals(v))
			cancel();
	}
}
