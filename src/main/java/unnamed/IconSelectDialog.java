/*
 * Shows a grid of the files in a directory that pass FileNameFilter, and records the tapped file
 * before closing. Callers call showDirectory after construction, then read getSelectedFile once
 * the dialog closes; only a grid tap sets it. The current directory's path is saved in the
 * instance state and shown again on restore.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;

import net.ixletro.android.taskercupcake.R;

public class IconSelectDialog extends Dialog implements 
												View.OnClickListener,
												AdapterView.OnItemClickListener {

	private File currentDir;
	private File selectedFile;

	// Layout elements
	private Button cancelButton;
	private GridView grid;
	LayoutInflater inflater;
	private SdIconAdapter adapter;

	public IconSelectDialog(Context context){
		super(context);	
		setCanceledOnTouchOutside(true);
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.iconselect_dialog);
    	inflater = LayoutInflater.from(context);

    	cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        grid = (GridView) findViewById(R.id.target_grid);
        grid.setOnItemClickListener(this);
	}

	public File getSelectedFile() { return selectedFile; } 
	
	public void showDirectory (File dir) {
		currentDir = dir;
		// listFiles returns null when dir is not a readable directory, and that null is passed on
		// to the adapter.
		File iconList[] = dir.listFiles(new FileNameFilter(this));
		adapter = new SdIconAdapter(this, iconList);
		grid.setAdapter(adapter);
	}
  
	@Override
	public void onClick(View view) {
        if (cancelButton.equals(view)) 
            cancel();
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		selectedFile = (File) adapter.getItem(position);
		dismiss();
	}

	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restoring needs currentDir to have been set before saving, because onSaveInstanceState
		// writes its path under key d.
		currentDir = new File(savedInstanceState.getString("d"));
		showDirectory (currentDir);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle sb = super.onSaveInstanceState();
		sb.putString ("d", currentDir.toString());
		return sb;
	}

}
