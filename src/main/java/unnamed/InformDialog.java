/*
 * Shows a title and body in a titleless dialog that closes on its OK button or on a touch outside
 * it. setMessage works any time after construction, because the views are looked up there.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class InformDialog extends Dialog implements View.OnClickListener
{
	private Button okButton;
	private TextView titleView, bodyView;
	
	public InformDialog(Context context)
	{
		super(context);

		setCanceledOnTouchOutside(true);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
				
		setContentView(R.layout.informdialog);

		okButton = (Button)findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		
		titleView = (TextView)findViewById(R.id.title);
		bodyView = (TextView)findViewById(R.id.body);
	}
	
	public void setMessage(String title, String body)
	{
		titleView.setText(title);
		bodyView.setText(body);
	}
	
	public void onClick(View v) 
	{
		if (okButton.equals(v))
		{
			dismiss();
		}
	}
}
