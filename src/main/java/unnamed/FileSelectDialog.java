/*
 * Dialog for browsing external storage and picking a file or a directory. The caller creates it
 * and calls setup with a mode, filters and a start path relative to the mounted storage. After the
 * dialog closes, the caller reads getSelectedPath and isDirectorySelected; a cancel never sets the
 * path. Tapping a directory enters it, tapping a file selects it, a long press selects either
 * kind, and Back moves up to the parent. listDirectory refills the shared files list that the
 * grid's adapter reads, and the instance-state methods save and restore the settings and the
 * current directory under matching keys.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ixletro.android.taskercupcake.R;

public class FileSelectDialog extends Dialog 
	implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private boolean hapticFeedback = true;
	
	private Button cancelButton;
	private boolean showHidden = true;
	private File currentDir = null;
	private GridView fileGrid;
	/**
	 * The adapter shares this list, so it must be changed in place and followed by
	 * notifyDataSetChanged; directories come first, then files.
	 */
	private List files = new ArrayList();
	private FileListAdapter adapter;
	private TextView titleView;
	private boolean isDirectorySelection;
	
	private String selectedPath = null;

	LayoutInflater inflater;
	
	private Context context;
	
	private String nameFilter = null;
	/**
	 * 1 lists directories only and 0 lists files as well; setup logs any other value, and listing
	 * then treats it like 0.
	 */
	private int mode;
	
	boolean startDirectory = true;
	
	private int selectedIndex = -1;
	
	public FileSelectDialog(Context context_) {
		super(context_);
		context = context_;
		setCanceledOnTouchOutside(true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.fileselectdialog);

		inflater = LayoutInflater.from(context);
		
		cancelButton = (Button) findViewById(R.id.button_cancel);
		
		cancelButton.setOnClickListener(this);
		
		adapter = new FileListAdapter(this, files);

		titleView = (TextView) findViewById(R.id.title);
	
		fileGrid = (GridView) findViewById(R.id.file_list);
		
		fileGrid.setOnItemLongClickListener(this);
		fileGrid.setOnItemClickListener(this);
		fileGrid.setAdapter(adapter);
	}
	
	private void selectFile(File f) {
		isDirectorySelection = f.isDirectory();

		// The path is stored relative to the external storage root by stripExternalStoragePath.
		selectedPath = TaskerUtils.stripExternalStoragePath(f.toString());			
		dismiss();
	}

	// updateTitle - true - start new dir
	private void listDirectory(boolean updateTitle, File dir) {
		// Needs both a directory and mounted storage; otherwise it shows the no-SD error and
		// cancels the dialog.
		File ext = TaskerUtils.getMountedStorage();
		
		if (dir != null && ext != null) {
			currentDir = dir;
			files.clear();
			
			List dirs = new ArrayList();

			// listFiles returns null when the directory cannot be read, and the list then stays
			// empty.
			File[] dirEntries = currentDir.listFiles();
			
			if (dirEntries != null) {
				
				for(int i = 0; i < dirEntries.length; i++) {
					File next = dirEntries[i];
					
					// Hidden names start with a dot. Directories pass whatever the mode and the
					// name filter; files are kept only outside mode 1, and only when their name
					// contains the filter.
					if (showHidden || ! next.getName().startsWith(".")) {
						if (next.isDirectory())
							dirs.add(next);
						
						else if (mode != 1) {
							if (nameFilter == null || next.getName().toString().contains(nameFilter))
								files.add(next);
						}
					}
				}
			
				// Directories are sorted in descending order, and each is then inserted at index
				// 0, which puts them back in ascending order ahead of the sorted files: dirs a, b,
				// c sort to c, b, a, and the insertions yield a, b, c.
				Collections.sort(dirs, Collections.reverseOrder());
				Collections.sort(files);

				// add dirs to start
				for (int i = 0; i < dirs.size(); i++)
					files.add(0, dirs.get(i));
			}
			
			// draw
			adapter.notifyDataSetChanged();
			fileGrid.invalidate();
	
			// The path is shown as the title only when asked for; setup passes false, so the mode
			// title it set stays for the first listing.
			if (updateTitle)
				titleView.setText(currentDir.toString());
				
		} else {
			TaskerUtils.showErrorRes(context, R.string.err_no_sd);
			cancel();
		}
	}
	
	public String getSelectedPath() {
		return selectedPath;
	}
	
	public void setup(int mode, boolean showHidden, boolean hapticFeedback, boolean startDirectory, String startPath, String nameFilter) {
		this.mode = mode; 
		this.nameFilter = nameFilter;
		this.showHidden = showHidden;
		this.hapticFeedback = hapticFeedback;
		this.startDirectory = startDirectory;

		if (mode == 1) {
			titleView.setText(R.string.fileselect_dir_title);
			
		} else if (mode == 0)
			titleView.setText(R.string.fileselect_file_title);
		else
			TaskerLog.error("FileSelectDialog", "bad mode: " + mode);

		

		File mountDir = TaskerUtils.getMountedStorage();
		
		// Without mounted storage no listing happens, and the grid stays empty.
		if (mountDir == null)
			TaskerUtils.showErrorRes(context, R.string.err_nosd);
		
		else {
			
			File startDir = mountDir;
			// A null or empty start path means the storage root; a start path that is missing or
			// is not a directory shows an error and falls back to the root.
			boolean useStartDir = startPath != null && startPath.length() > 0;
			
			if (useStartDir)
				startDir = new File(mountDir, startPath);

			if (!startDir.exists())
				TaskerUtils.showError(context, context.getResources().getString(R.string.fileselect_err_startdir_not_exist) + 
						": " + startPath);
			else if (! startDir.isDirectory())
				TaskerUtils.showErrorRes(context, R.string.fileselect_err_startdir_not_dir);
			else
				mountDir = startDir;
			
			listDirectory(false, mountDir);
		}
	}
	
	public boolean isDirectorySelected() {
		return isDirectorySelection;
	}

	@Override
	public void onClick(View v) {
		if (cancelButton.equals(v))
			cancel();
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
			// A directory is entered through a File rebuilt from currentDir and the entry's name,
			// while a file is selected from the entry itself.
			final File entry = (File) files.get(position);    			
			File f = new File(currentDir, entry.getName()); 			
			
			if (entry.isDirectory()) 
				listDirectory(true, f);
    		else
    			selectFile(entry);

	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v,
			int position, long id) {
		
		// FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when haptic feedback is
		// turned off system-wide, so this setting alone decides it.
		if (hapticFeedback)
			parent.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		
		selectFile((File) files.get(position));

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentDir != null) {
				// Back moves up one level and closes the dialog when the parent is the filesystem
				// root; with no current directory, the default Back handling runs.
				File parentDir = currentDir.getParentFile();
				
				if (parentDir.toString().equals("/"))
					cancel();
				else 
					listDirectory(true, parentDir);
				
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The keys match those written by onSaveInstanceState; a missing filter key gives a null
		// filter, and a missing directory key lists the storage root.
		mode = savedInstanceState.getInt("budg");
		nameFilter = savedInstanceState.getString("mse");
		showHidden = savedInstanceState.getBoolean("sh");
		hapticFeedback = savedInstanceState.getBoolean("hf");
		startDirectory = savedInstanceState.getBoolean("se");
		
		if (savedInstanceState.containsKey("dog"))
			listDirectory(true, new File(savedInstanceState.getString("dog")));
		else
			listDirectory(true, TaskerUtils.getMountedStorage());
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
				
		bundle.putInt("budg", mode);
		bundle.putBoolean("sh", showHidden);
		bundle.putBoolean("hf", hapticFeedback);
		bundle.putBoolean("se", startDirectory);

		// The current directory and name filter are written only when set, and restore treats a
		// missing key as unset.
		if (currentDir != null)
			bundle.putString("dog", currentDir.toString());
		
		if (nameFilter != null)
			bundle.putString("mse", nameFilter);
			
		return bundle;
	}


}
