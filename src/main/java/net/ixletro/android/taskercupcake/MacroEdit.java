/*
 * An Android activity edits a set of tasks handed over in the launching intent and returns the
 * edited set as its result. onCreate calls loadState, which unpacks the "taskd" extra, or the
 * saved-instance bundle on recreation, into a TaskerData and gives it to MacroEditView.
 * saveAndExit packs it back into the "taskdr" and "taskidr" result extras. The user can also
 * test-run the selected task, rename it, and export or import it as an XML file on mounted
 * storage. onCancel and onDismiss share a flag so that a cancelled dialog skips the dismiss
 * handling, and a handler message is queued while the execution service runs, from onResume until
 * onPause.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

import unnamed.TaskChangeListener;
import unnamed.PackedObject;
import unnamed.TaskerData;
import unnamed.TaskerUtils;
import unnamed.FileSelectDialog;
import unnamed.TaskerLog;
import unnamed.Task;
import unnamed.HtmlDialog;
import unnamed.TipCounter;
import unnamed.MacroEditHandler;
import unnamed.RenameMacroListener;

/**
 * Routes clicks, dialog events and task-change callbacks from MacroEditView through this one
 * object, so all dialog and button handling here branches on which view or dialog fired.
 */
public class MacroEdit extends Activity implements TaskChangeListener, DialogInterface.OnCancelListener,
		DialogInterface.OnDismissListener, View.OnClickListener {

	/**
	 * Built fresh in loadState on every creation and filled from a bundle; saveState and
	 * saveAndExit serialise it back with toBundle(0).
	 */
	private TaskerData taskStore;
	private MacroEditView macroEditView;

	private Button saveButton;
	private Button cancelButton;
	private Button testButton;
	private Button terminateButton;	
	private Button renameButton;

	/**
	 * Activity dialog ids; onCreateDialog and onPrepareDialog ask MacroEditView.isDialogId first,
	 * so any of these ids that it also claims would never reach the switch here.
	 */
	private static final int DIALOG_HELP = 1;
	private static final int DIALOG_RENAME_TASK = 2;
	private static final int DIALOG_FILE_SELECT = 4;	
	
	/**
	 * Menu ids are separate from dialog ids, so MENU_HELP sharing the value 4 with
	 * DIALOG_FILE_SELECT does not clash.
	 */
	private static final int MENU_HELP = 4;

	private static final int MENU_HELP_ACTIVITY = 3;	
	private static final int MENU_IMPORT = 5;
	private static final int MENU_EXPORT = 6;	
	
	private static final String BUNDLE_KEY_SAVED_TASK_DATA = "sdata";
	private static final String BUNDLE_KEY_ANONYMOUS_MACRO = "amac";	
	
	private SharedPreferences prefs;
	
	/**
	 * Set by onCancel and cleared by the next onDismiss, because a cancelled dialog also reports a
	 * dismiss afterwards.
	 */
	private boolean dismissedByCancel = false;
	
	/**
	 * Writes the task to the tasks folder as XML, named from its sanitised name or id plus the
	 * "tske" preference suffix, which defaults to ".tsk.xml".
	 */
	private void exportTask(final Task task)
	{
		if (TaskerUtils.getMountedStorage() == null)
		{
			TaskerUtils.showToastRes(this, R.string.err_no_sd);
		}
		else
		{
			final String fileName = TaskerUtils.sanitizeFileName(task.getNameOrId()) +
				prefs.getString("tske", ".tsk.xml");
			
			final File exportDir = TaskerUtils.getTasksDir(prefs);
			
			// Only calls mkdirs when the folder is missing; a failed mkdirs shows an error and
			// nothing is written.
			if (!exportDir.exists() && !exportDir.mkdirs())
				TaskerUtils.showErrorRes(this, R.string.err_mkdirs_failed);					
			else
			{
				final File file = new File(exportDir, fileName);
				// Any earlier export of a task with the same name is deleted first, so the write
				// replaces it.
				if (file.exists())
					file.delete();
				
				final PackedObject taskDataBundle = task.toBundle(0);

				final String xmlString = taskDataBundle.toXmlString();
				
				// A null XML string and a failed write both end in the same warning.
				if (xmlString == null || !TaskerUtils.writeTextFile(xmlString, file, false))
					TaskerUtils.showErrorRes(this, R.string.warn_write_datafile);
				else
					TaskerUtils.showToast(this, "Wrote " + file.toString());
			}
		}
	}
	
	private void importFile(final File file)
	{
		// importTask reports its result in a two-element array: r[0] == -1 means failure, with
		// r[1] the string resource to show; any other r[0] is passed on to reloadMacros.
		final int[] r = taskStore.importTask(file);
		if (r[0] == -1)
			TaskerUtils.showErrorRes(this, r[1]);
		else
		{
	        // The plain OK toast appears only when countTip returns false.
	        if (!TipCounter.countTip(this, 1, R.string.tip_import, 1))
	        	TaskerUtils.showToastRes(this, R.string.button_label_ok);
	        	
			macroEditView.reloadMacros(r[0]);
		}
	}
    
	/**
	 * Must run after requestFeature in onCreate, since setContentView here fixes the window
	 * features, and before anything touches the buttons or macroEditView.
	 */
	private void initViews()
	{
		setContentView(R.layout.macroedit);
		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(this);
		testButton = (Button) findViewById(R.id.button_test);
		testButton.setOnClickListener(this);		
		renameButton = (Button) findViewById(R.id.button_rename);
		renameButton.setOnClickListener(this);		
		terminateButton = (Button) findViewById(R.id.button_terminate);
		terminateButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		macroEditView = (MacroEditView) findViewById(R.id.macro_edit_view);			
		macroEditView.setChangeListener(this);
	}
	
	private void loadState(final Bundle savedInstanceState, final boolean isRecreating)
	{
		taskStore = new TaskerData(this);
		
		initViews();
		
		final Window window = getWindow();
        
		Bundle extras = getIntent().getExtras();
		
		// A missing "tid" extra gives -1.
		final int taskId = extras.getInt("tid", -1);
		
		final boolean returnTaskOnFinish = extras.getBoolean("mx", false);

		Task anonymousMacro = null;
		
		// On a first launch the data comes from the intent extras. On recreation it comes from the
		// saved bundle and is marked dirty, so changes made before recreation still count.
		if (savedInstanceState == null)
		{
			taskStore.fromBundle(TAG + "/A", extras.getBundle("taskd"));
		}
		else
		{
			taskStore.fromBundle(TAG + "/B", savedInstanceState.getBundle(BUNDLE_KEY_SAVED_TASK_DATA));
			
			taskStore.markDirty();  
			
			// restore previous macro edit state
			if (returnTaskOnFinish && savedInstanceState.containsKey(BUNDLE_KEY_ANONYMOUS_MACRO))
			{
				final PackedObject p = new PackedObject(savedInstanceState.getBundle(BUNDLE_KEY_ANONYMOUS_MACRO));
				anonymousMacro = new Task(p);
			}
		}
		
		final int animationType = extras.getInt("amt");
		
		// "amt" 0 and 1 pick the left icon; any other value leaves it unset.
		if (animationType == 0)
			window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.context_enter);
		else if (animationType == 1)		
			window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.context_exit);
				
		if (taskId == -1)
		{ 
			macroEditView.setup(this, taskStore, true, returnTaskOnFinish, taskId);
		}
		else
			macroEditView.setup(this, taskStore, true, returnTaskOnFinish, taskId);
		
		if (anonymousMacro != null)
			macroEditView.setAnonymousTask(anonymousMacro);
		
		// Run after setup so the visibility reflects the task count and selection just loaded.
		updateRenameButton();	
	}
	
	/**
	 * Static accessors exposing private state to code outside the instance. isServiceRunning also
	 * refreshes the terminate button as a side effect.
	 */
	public static boolean isServiceRunning(final MacroEdit macroEdit)
	{
		return macroEdit.updateServiceState();
	}
	
	public static MacroEditView getEditView(final MacroEdit macroEdit)
	{
		return macroEdit.macroEditView;
	}
	
	public static TaskerData getTaskStore(final MacroEdit macroEdit)
	{
		return macroEdit.taskStore;
	}
	
	/**
	 * Null whenever no polling is active; stopPolling drops it, so startPolling builds a new
	 * MacroEditHandler.
	 */
	private Handler handler = null;
	
	private void startPolling()
	{
		if (handler == null)
			handler = new MacroEditHandler(this);
		
		// The hasMessages check keeps repeated calls from queueing more than one pending message
		// 1, delayed by 1000 ms.
		if (!handler.hasMessages(1))
			handler.sendEmptyMessageDelayed(1, 1000);
	}
	
	private void stopPolling()
	{
		if (handler != null)
		{
			if (handler.hasMessages(1))
				handler.removeMessages(1);
			handler = null;
		}
	}
	
	private void updateRenameButton()
	{
		// Renaming is offered only for a named, non-anonymous selection; with no tasks at all the
		// button is hidden too.
		renameButton.setVisibility(macroEditView.isAnonymousSelected() || macroEditView.getMacroCount() == 0 ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onComplete() 
	{
		updateRenameButton();
	}

	@Override
	public void onTaskChanged(final int taskId) 
	{
	}
	
	private boolean updateServiceState()
	{
		boolean serviceIsRunning = TaskerUtils.isServiceRunning(this, ExecuteService.class.getSimpleName());
		// The terminate button also shows while media is active with the service stopped, but only
		// the service state is returned, so polling starts only for a running service.
		terminateButton.setVisibility(serviceIsRunning || ExecuteService.isMediaActive() ? View.VISIBLE : View.GONE);
		
		return serviceIsRunning;
	}
	
	protected void saveState(final Bundle outState, final boolean isTemp)
	{
		outState.putBundle(BUNDLE_KEY_SAVED_TASK_DATA, taskStore.toBundle(0).getBundleData());
		
		// save the macro state for anonymous macros
		if (macroEditView.isAnonymousSelected())
			outState.putBundle(BUNDLE_KEY_ANONYMOUS_MACRO, macroEditView.getMacro(0).toBundle(0).getBundleData());
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	macroEditView.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onCancel(final DialogInterface dialog) 
	{
		dismissedByCancel = true;
	}
	
	@Override
	public void onClick(View view) 
	{
		// Every button is ignored while the edit view waits for another activity's result.
		if (macroEditView.awaitingResult)
			return;			
	    
		if (cancelButton.equals(view))
    	{
    		finish();
    	}
    	else if (terminateButton.equals(view))
    	{
    		TaskerUtils.stopServiceIfRunning(this, ExecuteService.class);
    		ExecuteService.stopAllMedia(this);
    		updateServiceState();
    	}
    	else if (renameButton.equals(view))
    	{
    		// The dialog is removed first so that onCreateDialog rebuilds it and fills the field
    		// with the current name; onPrepareDialog does nothing for this id.
    		removeDialog(DIALOG_RENAME_TASK);
    		showDialog(DIALOG_RENAME_TASK);
    	}
    	else if (testButton.equals(view))
    	{
			final Task selectedMacro = macroEditView.getSelectedMacro();
    		
    		// Testing needs a selected task with at least one action.
    		if (selectedMacro == null || selectedMacro.getActionCount() <= 0)
    			TaskerUtils.showError(this, "no task or no actions");
    		else
    		{
    			final boolean fromActivity = true;
    			
    			selectedMacro.setPriority(10);
    			
				ExecuteService.startTask(this, selectedMacro, fromActivity);

				if (updateServiceState())
					startPolling();    			
    		}
    	}
    	else if (saveButton.equals(view))
    	{
    		saveAndExit();
    	}
	}    
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
		// Cancelled is the default result, so leaving through the cancel button returns no data.
		setResult(RESULT_CANCELED);

		prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", 0);
		
	    // Must come before setContentView in initViews; the platform rejects feature requests
	    // after content is set.
	    getWindow().requestFeature(Window.FEATURE_LEFT_ICON);  
	    
	    loadState(savedInstanceState, true);
	}
	
    @Override
    protected Dialog onCreateDialog(final int id) 
    {
    	Dialog d = null;
    	
    	if (MacroEditView.isDialogId(id))
    		d = macroEditView.createDialog(id);
    	else
    	{
	    	switch (id)
	    	{
	    	case DIALOG_HELP: 
	    		d = new HtmlDialog(this, 0);
	    		break;
	    		
	    	case DIALOG_RENAME_TASK:
		    	EditText nameEdit = new EditText(this);
		    	nameEdit.setSingleLine();
		    	nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		    	
				AlertDialog.Builder renameAlert = new AlertDialog.Builder(this);
		    	renameAlert.setView(nameEdit);
		    	renameAlert.setTitle(R.string.dialog_title_task_name);
		    	// The rename dialog returns directly, so it never gets this activity's dismiss and
		    	// cancel listeners. Its negative button, labelled OK, runs RenameMacroListener,
		    	// and its positive button, labelled cancel, only closes it.
		    	nameEdit.setText(macroEditView.getSelectedMacro().getNameOrId());
		    	nameEdit.selectAll();
		    	renameAlert.setNegativeButton(R.string.button_label_ok, new RenameMacroListener(this, nameEdit));
		    	renameAlert.setPositiveButton(R.string.button_label_cancel, null);
		    	return renameAlert.create();
		    	
	    	case DIALOG_FILE_SELECT:
	    		d = new FileSelectDialog(this);
	    		break;
	    	
	    	default:
	    		break;
	    	}	        
	    	
	    	if (d != null)
	    	{
		    	d.setOnDismissListener(this);
		    	d.setOnCancelListener(this);
	    	}
    	}
    	
    	return d;
    }	
    
	@Override
	protected void onDestroy() 
	{
		TaskerLog.debug(TAG, "ondestroy");
		super.onDestroy();
		TaskerLog.debug(TAG, "ondestroydone");
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface) 
	{
		if (dismissedByCancel)
		{
			dismissedByCancel = false;
			return;	// if this is triggered by cancel, it is also triggered by subsequent dismiss
		}

		// Classes are compared exactly, so any subclass of these dialogs falls into the error
		// branch.
		if (dialogInterface.getClass() == HtmlDialog.class)
			;
		else if (dialogInterface.getClass() == FileSelectDialog.class)
		{
			FileSelectDialog fileSelectDialog = (FileSelectDialog) dialogInterface;
			String filePath = fileSelectDialog.getSelectedPath();
			
			if (filePath != null)
			{
				final File exportDir = TaskerUtils.getMountedStorage();
				if (exportDir != null)
				{
					// The selected path is resolved against the mounted storage root, matching the
					// stripped path passed to setup in onPrepareDialog.
					File file = new File(exportDir, filePath);
					
					if (file.isFile())
						importFile(file);
					else
						TaskerUtils.showError(this, "please select a file");
				}
			}
		}
	    else
		{
			TaskerLog.error(TAG, "onDismiss: bad dialog class");
		}
	}
		
	/**
	 * Has three outcomes. With a valid selection that has actions, the full data and the selected
	 * id are returned and the activity finishes. With no tasks at all, only the data is returned.
	 * With tasks but no actions in the selection, an error is shown, the activity stays open and
	 * the method returns false.
	 */
	private boolean saveAndExit()
	{
		TaskerLog.debug(TAG, "doSaveAndExit");
		boolean ok = true;
		
		if (macroEditView.validateSelection(false))
		{
			if (macroEditView.getActionCount() > 0)
			{
				// finish the current edit
				macroEditView.finishEditing();
		        
				final int macroId = macroEditView.getSelectedMacroId();
				
				final Intent data = new Intent();
				final PackedObject taskDataBundle = taskStore.toBundle(0);
		
				data.putExtra("taskdr", taskDataBundle.getBundleData());
				data.putExtra("taskidr", macroId);
				
				setResult(RESULT_OK, data);				
				
				if (!macroEditView.isAnonymousSelected())
					TaskerUtils.saveLastTask(this, macroId);
				
				finish();
				TaskerLog.debug(TAG, "finish done");
			}
			else if (macroEditView.getMacroCount() == 0)
			{
				Intent data = new Intent();
				PackedObject taskDataBundle = taskStore.toBundle(0);
				data.putExtra("taskdr", taskDataBundle.getBundleData());
				setResult(RESULT_OK, data);
				finish();
			}
			else
			{
				TaskerUtils.showErrorRes(this, R.string.edit_warn_no_macros_defined);
				ok = false;
			}
		}
		else
			ok = false;
		
		TaskerLog.debug(TAG, "doSaveAndExit done: " + ok);
		
		return ok;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// If saving fails, the back key is consumed and the user stays on the screen.
    		// Otherwise finish has already run and the key passes on to the default handling.
    		if (!saveAndExit())
    			return true;
    		
        	saveButton.setPressed(true);
    	}
    	
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
	    switch (item.getItemId()) 
	    {
	    case MENU_EXPORT:
	    	exportTask(macroEditView.getSelectedMacro());
	    	break;
	    	
	    case MENU_IMPORT:
    		// Import needs mounted storage; without it the file dialog is never shown.
    		if (TaskerUtils.getMountedStorage() == null)
    			TaskerUtils.showErrorRes(this, R.string.err_no_sd);
    		else	    		
    			showDialog(DIALOG_FILE_SELECT);

    		break;
	    	
	    case MENU_HELP:
			showDialog(DIALOG_HELP);
	    	break;

	    case MENU_HELP_ACTIVITY:
			TaskerUtils.startUserGuide(this, 0);
			break;

	    default:
        	return false;
	    }

	    return true;
	}
	
	@Override
	protected void onPause() 
	{
		TaskerLog.debug(TAG, "onpause");
		// Polling stops while the activity is hidden; onResume starts it again if the service is
		// still running.
		stopPolling();
		
		super.onPause();
		
		TaskerLog.debug(TAG, "onpause done");
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
    	if (MacroEditView.isDialogId(id))
    	{
    		macroEditView.prepareDialog(id, dialog, true);
    	}
    	else
    	{
	    	switch (id)
	    	{
	    	case DIALOG_RENAME_TASK:
	    		break;
	    		
	    	case DIALOG_HELP:
	    		HtmlDialog helpDialog = (HtmlDialog) dialog;
	    		helpDialog.loadPage(R.string.asset_file_userguide_activity_macroedit);
	    		break;
	    		
	    	case DIALOG_FILE_SELECT:
				final File mountedDir = TaskerUtils.getMountedStorage();

				if (mountedDir != null)
				{
					// fall back to the storage root when the tasks folder is not a directory
					final File exportDir = TaskerUtils.getTasksDir(prefs);
					
					// The tasks folder is used when it exists as a directory.
					File destDir = exportDir.isDirectory() ? exportDir : mountedDir;
					
					if (mountedDir != null)
					{
						final FileSelectDialog fileSelectDialog = (FileSelectDialog) dialog;						
					
						// The start folder is given relative to external storage, and the "tske"
						// suffix, default ".tsk.xml", is passed along with it.
						fileSelectDialog.setup(0, 
								true, 
								prefs.getBoolean("sHapt", true),
								false,
								TaskerUtils.stripExternalStoragePath(destDir.toString()), 
								prefs.getString("tske", ".tsk.xml"));
					}
				}
		    	break;
		    		
	    	default:
	    		TaskerLog.error(TAG, "onPrepareDialog: bad dialog id: " + id);
	    		break;
	    	}
    	}

        // Runs for every dialog, including those prepared by MacroEditView.
        TaskerUtils.setDimBackground(dialog.getWindow());
	}
	

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);	
		
		// The menu is rebuilt on each opening so that the export entry follows the current
		// selection; it needs a selected task with a name.
		menu.clear();

		final Task macro = macroEditView.getSelectedMacro();

		if (macro != null && macro.hasName())
			menu.add(0, MENU_EXPORT, 0, R.string.menu_label_export).setIcon(android.R.drawable.ic_menu_set_as);

		menu.add(0, MENU_IMPORT, 0, R.string.menu_label_import).setIcon(android.R.drawable.ic_menu_upload);
        
		menu.add(0, MENU_HELP, 0, R.string.macroedit_menu_help).setIcon(android.R.drawable.ic_menu_help);
        
		menu.add(0, MENU_HELP_ACTIVITY, 0, R.string.menu_label_userguide).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
	    
	    return true;
	}
	
	@Override
	protected void onResume() 
	{
		// Also refreshes the terminate button each time the activity returns to the front.
		if (updateServiceState())
			startPolling();
		
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		TaskerLog.debug(TAG, "onsaveinst");
		
		super.onSaveInstanceState(outState);
		// The activity data goes into outState after the platform's own state, under keys that
		// loadState reads back.
		saveState(outState, true);
		
		TaskerLog.debug(TAG, "onsaveinst-done");
	}	
	
	@Override
	protected void onStop() 
	{
		TaskerLog.debug(TAG, "onstop");
		
		super.onStop();
		
		TaskerLog.debug(TAG, "onstopdone");
	}
		
	/**
	 * Used in log lines and as the prefix of the labels passed to fromBundle.
	 */
	private static final String TAG = "MacroEdit";
}
