/*
 * Configures either a home screen shortcut (mode 0, when launched with ACTION_CREATE_SHORTCUT) or
 * an app widget (mode 1) that runs a task edited in MacroEditView. For widgets, the task is
 * serialised to XML and stored in a private preferences file keyed by the widget id as a decimal
 * string. The static helpers load, save, rename, re-icon, redraw and prune those entries across
 * all widgets, and they synchronize on the class so their read-modify-write steps do not
 * interleave. For shortcuts, the task XML is packed into an intent aimed at IntentHandler and
 * returned as the activity result.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Action;
import unnamed.AppContext;
import unnamed.AppIconArg;
import unnamed.AppSelectDialog;
import unnamed.Bootstrap;
import unnamed.ComponentArg;
import unnamed.HtmlDialog;
import unnamed.DurationPickerDialog;
import unnamed.NewMacroDialog;
import unnamed.PackedObject;
import unnamed.PasscodeDialog;
import unnamed.TaskTimer;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.Task;

public class TaskerAppWidgetConfigure extends Activity 
	implements DialogInterface.OnCancelListener,
	DialogInterface.OnDismissListener,
	Button.OnClickListener {

	/**
	 * 0 for a shortcut and 1 for an app widget; fixed in onCreate from the launch action.
	 */
	private int mode;
	private MacroEditView macroEditView;
	
	private Button saveButton;
	private Button countdownButton;
	private ImageButton fromAppButton;
	private Button cancelButton;
	
	/**
	 * Edited through the duration picker (dialog 2) and attached to the widget task on save only
	 * when countdown is set.
	 */
	private TaskTimer countdownTimer = new TaskTimer();
	/**
	 * Replaced in onCreate from the launch extras or the saved state; it keeps 0 only when neither
	 * provides one.
	 */
	private int widgetId = 0;
	
    /**
     * Set by onCancel and cleared by the next onDismiss, so the result of a cancelled dialog is
     * ignored.
     */
    private boolean cancelled = false;
    
    private TaskerData dataStore;
    private SharedPreferences prefs;

    // priority of tasks run from a widget (pref wtp)
	public static int getWidgetTaskPriority(Context c) {
		// Returns 8 when the preference has never been set.
		return TaskerUtils.getAppPreferences(c).getInt("wtp", 8);
	}
	
	/**
	 * Set to true by the countdown subclass before it calls super.onCreate, which decides there
	 * whether to show the countdown button or the from-app button.
	 */
	protected boolean countdown = false;

	/**
	 * Returns null when there is no entry for the id; otherwise rebuilds the Task from the stored
	 * packed string.
	 */
	public static synchronized Task loadTask(Context c, int widgetID) {
        String ids = Integer.toString(widgetID);
        SharedPreferences sp = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE);
        String s = sp.getString(ids, null);
        Task t = null;
        
		if (s != null) {
			PackedObject po = new PackedObject(s);
			t = new Task(po);
		}
        
        return t;
	}

	public static synchronized void saveTask(Context c, int widgetID, Task task) {
		// set padding
		task.setPriority(getWidgetTaskPriority(c));
		String ids = Integer.toString(widgetID);
        String xmlString = task.toBundle(0).toXmlString();
        // When serialisation yields null, nothing is written and any earlier entry for this id
        // stays in place.
        if (xmlString == null) {
        	TaskerUtils.showErrorRes(c, R.string.warn_write_datafile);
        } else {
        	// store task in the widget preferences
        	SharedPreferences sp = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE);
        	// commit writes synchronously, so a loadTask that follows sees the new value.
        	sp.edit().putString(ids, xmlString).commit();
        }    
	}
	
    /**
     * Caches a PNG of the activity icon in the app files directory, named after the lower-cased
     * activity class, and returns that file. The PNG is rebuilt when the file is missing or under
     * 200 bytes, and it is written only when the new PNG is over 200 bytes, so the returned File
     * may not exist.
     */
    public static synchronized File getIconFile(Context mContext, AppIconArg ia) {
		File d = mContext.getFilesDir();
		String ifn = ia.getActivityClass().toLowerCase() + ".png";
		File ifh = new File(d, ifn);
		if (!ifh.exists() || ifh.length() < 200) { // we don't save images smaller than this 
			ComponentArg aa = new ComponentArg(ia.getPackage(), ia.getActivityClass());
	
			Drawable icon = null;
			icon = aa.loadDrawable(mContext.getPackageManager());
			byte[] png = TaskerUtils.bitmapToPng(TaskerUtils.drawableToBitmap(icon.mutate()));
			if (png.length > 200) {
				TaskerUtils.writeBytesToFile(mContext, png, ifn, Context.MODE_WORLD_READABLE);
			}
		}	
		return ifh;
    }
    
    /**
     * Moves widget icons between icon set directories. For each stored widget whose icon lies in a
     * directory named oldset, it looks for the same file name in a sibling directory named newset.
     * If the file is found, the path is replaced, the task is saved and the widget redrawn; icons
     * in Samples or already in newset are left alone. Example: /x/Blue/a.png with oldset Blue and
     * newset Green becomes /x/Green/a.png if that file exists.
     */
    public static synchronized void moveIcons(Context c, String oldset, String newset) {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(c);	    	
        Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();
        for (String key : allEntries.keySet()) {
        	// Keys are widget ids that saveTask wrote as decimal strings; any other key makes new
        	// Integer throw NumberFormatException.
        	int widgetId = new Integer(key);

        	Task t = loadTask(c, widgetId);
        	if (t.getIcon().hasFile()) { 
        		File iconFile = new File(t.getIcon().getFile());
            	File iparent = iconFile.getParentFile();
            	String iparentName = iparent.getName();
        		if (iparentName.equals("Samples"))
        			// samples are left alone
        			continue;
        		else {
	        		// An empty oldset matches every set, so every icon outside Samples and outside
	        		// newset is a candidate.
	        		if (oldset.length() == 0 || iparentName.equals(oldset)) {
	        			if (!iparentName.equals(newset)) {
	        				// icon is in the old set
			        		File ifile = new File(new File(iparent.getParentFile(), newset), iconFile.getName());
			        		if (ifile.exists() && ifile.isFile()) {
			        			t.getIcon().setFile(ifile.toString());
			        			saveTask(c, widgetId, t);
			        			TaskerAppWidgetProvider.updateWidget(c, widgetMgr, widgetId, t);
			        		} else
			        			TaskerLog.warn("TaskerAppWidgetConfigure", "icon " + iconFile.getName() + " not found in new set " + newset);
		        		}
	        		}
        		}
        	}
        }
    }
    
    /**
     * Returns false with an error message at the first failed check: no valid selection, no
     * actions, a default icon, or a file icon on a shortcut. On success it commits the edits, sets
     * the activity result, finishes and returns true.
     */
    private boolean save() {
        if (macroEditView.validateSelection(true)) {
        	Task task = macroEditView.getSelectedMacro(); 
       	
	       	AppIconArg ia = task.getIcon();
	    	if (macroEditView.getActionCount() == 0) {
	    		// no actions 
	    		TaskerUtils.showErrorRes(this, R.string.edit_warn_no_macros_defined);
	    		return false;
	    	} else if (ia.isDefaultIcon()) {
	    		// no icon
	    		TaskerUtils.showErrorRes(this, R.string.err_need_icon);
	    		return false;
	    	} else if (mode == 0 && ia.hasFile()) {
	    		// shortcut with file icon
	    		TaskerUtils.showErrorRes(this, R.string.err_no_file_icons);
	    		return false;
	    	} else {
	
	    		// A task that is not new already exists in the data store, so the widget gets a
	    		// small wrapper task rather than the task itself.
	    		boolean needNewTask = !macroEditView.isNewMacroId(task.getId());
	    		
	    		// Pending deletes are applied before the integrity check and the verifyServer
	    		// call, so both see the final data.
	    		macroEditView.applyPendingDeletes();
	    		
	    		if (!dataStore.checkIntegrity(true))
	    			TaskerUtils.showWarningRes(this, R.string.warn_data_repair);
	    		// A false result from verifyServer with the prRF file (default autobackup.xml)
	    		// only shows a warning; the save still goes on.
	    		if (!dataStore.verifyServer(this, prefs.getString("prRF", "autobackup.xml"), false))
					TaskerUtils.showWarningRes(this, R.string.warn_write_datafile);
		    
				Intent intent = new Intent();
	
				// An anonymous task exists only for this widget or shortcut, so it is stored
				// directly rather than wrapped.
				if (macroEditView.isAnonymousSelected()) needNewTask = false;
				Task widgetTask;
				if (needNewTask) {
					// The wrapper holds a single action with code 130, whose first argument is the
					// target task's name or id and whose third is the widget priority. The wrapper
					// takes the target's name and icon for display.
					Action a = new Action(130);
					a.setArgString(0, task.getNameOrId());
					a.setArgBoolean(1, true);
					a.setArgNumber(2, TaskerAppWidgetConfigure.getWidgetTaskPriority(this));
					
					widgetTask = TaskerData.createTempMacro();
					widgetTask.addAction(a);
					widgetTask.setName(task.getNameOrId());
					widgetTask.setIcon(task.getIcon());
				} else
					widgetTask = task;

	    		if (mode == 1) {
	    			// save paramaters for widget display/launch
		            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		    		
		            // The timer starts only when a nonzero duration was picked, but it is attached
		            // to the task either way.
		            if (countdown) {
		            	if (countdownTimer.getTotalSeconds() > 0) countdownTimer.start();
		            	widgetTask.setTimer(countdownTimer);
		            }

		            // Only mode 1 writes to the widget preferences store; shortcuts keep their
		            // task inside the intent instead.
		            saveTask(this, widgetId, widgetTask);
		    		// refresh the widget display
		            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);	    	
					TaskerAppWidgetProvider.updateWidget(this, widgetMgr, widgetId, widgetTask);
		    		
	    		} else {
	    			// compile intent for specified macro

	    			Intent widgetIntent = new Intent(this, IntentHandler.class);
	    			widgetIntent.setAction("net.ixletro.android.tasker.WIDICKYUM");
	    			// The shortcut carries the whole task as XML in extra mcro, so it does not
	    			// depend on the widget preferences store.
	    			widgetIntent.putExtra("mcro", widgetTask.toBundle(0).toXmlString());
	    			
		            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, widgetIntent);
		    		
		            // An unnamed task is labelled with the code name of its first action.
		            final String tn = task.hasName() ? task.getNameOrId() : task.getAction(0).getCodeName();
		            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tn);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ia.toShortcutIconResource(getPackageManager()));
	    		} 
				
				setResult(RESULT_OK, intent);
				// Anonymous tasks have no stored id to remember.
				if (!macroEditView.isAnonymousSelected())
					TaskerUtils.saveLastTask(this, task.getId());
				MonitorService.sendPollEvent(this);
				
				finish();
			}
    	} else
    		return false;
             
		return true;
	}
	
	/**
	 * Relabels and/or re-icons every widget whose task name or id equals oldTaskName; a null new
	 * value leaves that part unchanged. Matching widgets are redrawn even when both values are
	 * null, and the method always returns true.
	 */
	public synchronized static boolean updateTasks(Context c, String oldTaskName, String newTaskName, AppIconArg iconAA) {
		AppWidgetManager widgetMgr = AppWidgetManager.getInstance(c);
		Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();
        for (String key : allEntries.keySet()) {
        	int widgetId = new Integer(key);

        	Task t = loadTask(c, widgetId);
        	if (t.getNameOrId().equals(oldTaskName)) {
        		if (newTaskName != null) {
        			t.setLabel(newTaskName);
        			saveTask(c, widgetId, t);
        		}
    			if (iconAA != null) {
        			t.setIcon(iconAA);
        			saveTask(c, widgetId, t);
    			}
    			TaskerAppWidgetProvider.updateWidget(c, widgetMgr, widgetId, t);
        	}
        }
        return true;
	}
	
	/**
	 * Loads every widget task and returns the set of first string arguments of its actions with
	 * code 130. Along the way each action is passed to TaskerVariables.scanForVariables, and for
	 * actions with an op the lhs, plus the rhs for binary ops, is noted as monitored.
	 */
	public synchronized static Set getUsedVariables(Context c) {
		Set variables = new HashSet<String>();
		Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();
        for (String key : allEntries.keySet()) {
			Integer widgetID = new Integer(key);

			Task t = loadTask(c, widgetID);
			
			// An entry that loads as null is logged and skipped rather than ending the scan.
			if (t == null) {
				TaskerLog.warn("TaskerAppWidgetConfigure", "scanForVars: ignoring null mac, ID " + widgetID);
				continue;
			}

			for (Action aa : (List<Action>) t.getActions()) {
    			TaskerVariables.scanForVariables(aa);
    			
    			if (aa.getCode() == 130)
    				variables.add(aa.getStringArg(0).getValue());

    			if (aa.hasOp()) {
    				TaskerVariables.noteMonitoredVariables(aa.getLhs());
    				if (TaskerUtils.isBinaryOp(aa.getOp()))
    					TaskerVariables.noteMonitoredVariables(aa.getRhs());
    			}
			}
        }
        return variables;
	}

	/**
	 * Removing an id that is not present is a no-op, and no write takes place.
	 */
	public synchronized static void deleteTask(Context c, int widgetId) {
		String ids = Integer.toString(widgetId);
		SharedPreferences sp = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE);
		if (sp.contains(ids))
			sp.edit().remove(ids).commit();
	}
	
	/**
	 * Only widgets whose icon comes from a file are redrawn; the others are left as they are.
	 */
	public synchronized static void refreshWidgets(Context c) {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(c);
        Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();

        for (String key : allEntries.keySet()) {
        	int widgetId = new Integer(key);

        	Task t = loadTask(c, widgetId);
			if (t.getIcon().hasFile())
				TaskerAppWidgetProvider.updateWidget(c, widgetMgr, widgetId, t);        	
        }	
	}

	
	/**
	 * Redraws every widget with its loaded task's priority set to type.
	 */
	public synchronized static void setAllWidgetsType(Context c, int type) {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(c);
        Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();

        for (String key : allEntries.keySet()) {
        	int widgetId = new Integer(key);

        	Task t = loadTask(c, widgetId);
        	t.setPriority(type);
        	
			TaskerAppWidgetProvider.updateWidget(c, widgetMgr, widgetId, t);
        }	
	}
	
	/**
	 * Returns the names of named tasks whose widget ids AppWidgetManager still knows, and deletes
	 * stored entries for ids it no longer knows. Ids are collected during the loop and deleted
	 * after it.
	 */
	public synchronized static List getWidgetNameList(Context c) {
		List names = new ArrayList<String>();
		
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(c);
        
        List<Integer> idsToRemove = new ArrayList<Integer>();
        Map<String, ?> allEntries = c.getSharedPreferences("net.ixletro.android.tasker.widgy", Context.MODE_PRIVATE).getAll();

        for (String key : allEntries.keySet()) {
        	int widgetId = new Integer(key);

            // only report this widget if it is still registered, otherwise clean it up
        	AppWidgetProviderInfo widgetInfo = widgetMgr.getAppWidgetInfo(widgetId);
        	if (widgetInfo == null) {
        		TaskerLog.debug("TaskerAppWidgetConfigure", "getWidgetNameList: remove task for unknown widget ID " + key);
        		idsToRemove.add(widgetId);
        	} else {
            	Task t = loadTask(c, widgetId);
    			if (t.hasName()) names.add(t.getNameOrId());
        	}
        }

        for (Integer id : idsToRemove)
        	deleteTask(c, id);
		
        return names;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every activity result is passed on to the editor view, whatever the request code.
		macroEditView.onActivityResult(requestCode, resultCode, intent);
	}	

	@Override
	public void onCancel(DialogInterface dialog) {
        cancelled = true;
	
        // cancelling the passcode dialog leaves the activity
        if (dialog.getClass() == PasscodeDialog.class)
        	finish();
	}
	
	@Override
	public void onClick(View v) {
		// Only the bound buttons get this listener, and the unbound one of fromAppButton and
		// countdownButton is null. fromAppButton is null-checked, and countdownButton is compared
		// only after every other button has failed to match.
		if (cancelButton.equals(v))
			finish();
		else if (saveButton.equals(v))
			save();
		else if (fromAppButton != null && fromAppButton.equals(v))
			showDialog(3);
		else if (countdownButton.equals(v))
			showDialog(2);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bootstrap.initStatics(this, "TaskerAppWidgetConfigure.onCreate");

        // we set the result at various times
        // but if we exit early, it defaults to fail
        setResult(RESULT_CANCELED);

        if (!TaskerUtils.isDisclaimerAccepted(this)) {
        	TaskerUtils.showError(this, "the disclaimer has not been accepted");
            finish();
        } else {
		        
            setContentView(R.layout.appwidgetconfigure);

            dataStore = new TaskerData(this);
            prefs = TaskerUtils.getAppPreferences(this);
			
            Task savedTask = null;
            
            Intent intent = getIntent();
            
            // determine whether this is an appwidget (1) or a shortcut (0)
            mode = (intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) ? 0 : 1;
        	setTitle(mode == 1 ? R.string.widgetconfig_name : R.string.shortcutconfig_name);

		    // A first launch reads the data store from the prRF file. On recreation, the
		    // in-progress edits are instead restored from the bundle that onSaveInstanceState
		    // wrote.
		    if (savedInstanceState == null) {

				// not reentrant so load data
	            if (!dataStore.readDevice(this, prefs.getString("prRF", "autobackup.xml"))) {
					TaskerUtils.showErrorRes(this, R.string.warn_read_datafile);
	            }

	            Bundle extras = intent.getExtras();
	            if (extras != null)
	            	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	} else {
            	// reentrant so restore registry and data
            	dataStore.fromBundle("TAWC", savedInstanceState.getBundle("sdata"));
            	dataStore.markDirty();
                widgetId = savedInstanceState.getInt("sdataw", AppWidgetManager.INVALID_APPWIDGET_ID);
                // ssat is present only if an anonymous task was selected when the state was saved.
                if (savedInstanceState.containsKey("ssat"))
                	savedTask = new Task(new PackedObject(savedInstanceState.getBundle("ssat")));
        	}

			// finish does not end onCreate early, so the view setup below still runs.
			if (mode == 1 && widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				TaskerUtils.showErrorRes(this, R.string.widgetconfig_err_noid);
				finish();
			}
 
			macroEditView = ((MacroEditView)findViewById(R.id.macro_edit_view));
			macroEditView.setHint(mode == 0 ? R.string.no_actions_shortcut_hint_text : R.string.no_actions_widget_hint_text);
			if (countdown) macroEditView.setPendingTaskId(R.drawable.icon_timer);
			macroEditView.setup(this, dataStore, false, true, -1);
			
			if (savedTask != null)
				macroEditView.setAnonymousTask(savedTask);
			
			saveButton = (Button)findViewById(R.id.button_save);
			saveButton.setOnClickListener(this);

			// The countdown variant shows the duration button, labelled with the current timer;
			// the plain variant shows the pick-from-app button instead.
			if (countdown) {
				countdownButton = (Button)findViewById(R.id.button_countdown);
				countdownButton.setOnClickListener(this);
				countdownButton.setText(countdownTimer.toString());
				countdownButton.setVisibility(View.VISIBLE);
			} else {
				fromAppButton = (ImageButton)findViewById(R.id.button_from_app);
				fromAppButton.setOnClickListener(this);
				fromAppButton.setVisibility(View.VISIBLE);
			}
			
			cancelButton = (Button)findViewById(R.id.button_cancel);
			cancelButton.setOnClickListener(this);
			
			// Replaces the bare RESULT_CANCELED set earlier, so a cancelled widget setup still
			// returns the widget id.
			final Intent retIntent = new Intent();
			if (mode == 1)
				retIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			else {
				final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				// Landscape uses a different label for the make-shortcut button.
				saveButton.setText(isLandscape ? R.string.button_label_make_shortcut_landscape : R.string.button_label_make_shortcut);
			}
	
			setResult(RESULT_CANCELED, retIntent);
	
			// Asks for the passcode (dialog 4) when pref lae is set or the data has a task in an
			// active profile; onCancel finishes the activity if that dialog is cancelled.
			if (prefs.getBoolean("lae", false) || dataStore.hasMacroInActiveProfile())
				showDialog(4);
            
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
    	    	
		// Editor dialog ids are created by MacroEditView and get no dismiss or cancel listeners
		// here.
		if (MacroEditView.isDialogId(id))
			d = macroEditView.createDialog(id);
		else {
			switch (id) {
			case 1:
				// user guide
				d = new HtmlDialog(this, 0);
				break;
			case 2:
				d = new DurationPickerDialog(this);
				break;
			case 3:
				d = new AppSelectDialog(this);
				break;
			case 4:
				d = new PasscodeDialog(this);
				break;
			default:
				d = null;	
			}
			
			if (d != null) {
				d.setOnDismissListener(this);
				d.setOnCancelListener(this);
			}
		}
		
		return d;
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item 4 opens the help dialog (id 1) and item 3 starts the user guide; see
		// onOptionsItemSelected.
		menu.add(0, 4, 0, R.string.macroedit_menu_help).setIcon(android.R.drawable.ic_menu_help);        
		menu.add(0, 3, 0, R.string.menu_label_userguide).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		return true;
	}    
	
	@Override
	public void onDismiss(DialogInterface dialog) {
        if (cancelled)
	        cancelled = false;
	    else {
	       	// Choosing an app adds a task from a template, and the duration picker replaces
	       	// countdownTimer and its button label. The help and passcode dialogs need no handling,
	       	// and any other class is logged as an error.
	       	if (dialog.getClass() == AppSelectDialog.class) {
	       		AppContext appContext = ((AppSelectDialog)dialog).getSelection();
	       		if (appContext != null)
	       			macroEditView.addMacroFromTemplate(appContext, true);
	       	} else if (!(dialog.getClass() == HtmlDialog.class)) {
				if (dialog.getClass() == DurationPickerDialog.class) {
					DurationPickerDialog ipd = (DurationPickerDialog)dialog;
					countdownTimer = ipd.getTimer();
					countdownButton.setText(countdownTimer.toString());
				} else if (dialog.getClass() != PasscodeDialog.class) {
	           		TaskerLog.error("TaskerAppWidgetConfigure", "onDismiss: bad dialog class");  
	           	}
			}
	    }	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back acts as save: when validation fails the key is consumed and the activity stays
			// open; otherwise save has already finished it.
			if (!save())
				return true;
			else {
				// show button as pressed
				saveButton.setPressed(true);
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case 3:
			TaskerUtils.startUserGuide(this, 0);
        	break;
        case 4:
        	showDialog(1);
        	break;
		default:
			return false;
        }
        return true;    	
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Id 99 is given its NewMacroDialog option before the editor's own preparation below.
		if (id == 99)
			((NewMacroDialog)dialog).showOneTimeOption();
			
		if (MacroEditView.isDialogId(id))
			macroEditView.prepareDialog(id, dialog, mode == 1);
		else {
			switch (id) {
			case 1:
				((HtmlDialog)dialog).loadPage(R.string.asset_file_userguide_activity_appwidget_configure);
	       		break;
			case 2:
				((DurationPickerDialog)dialog).setup(countdownTimer, true);
				break;
			case 3:
				((AppSelectDialog)dialog).setup(true, false, false, null);
				break;
			case 4:
				PasscodeDialog pd = (PasscodeDialog)dialog;
				// The passcode comes from pref lcD and is empty when that pref is unset.
				pd.setPasscode(prefs.getString("lcD", ""));
				pd.setCancelled();
				break;
		    default:
				TaskerLog.error("TaskerAppWidgetConfigure", "onPrepareDialog: bad dialog id: " + id);  
			}
		}
	}    
	
	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
    	// Stores the whole data store, the widget id and any selected anonymous task under the
    	// keys that onCreate reads back on recreation.
    	super.onSaveInstanceState(outBundle);
		// current edits
    	outBundle.putBundle("sdata", dataStore.toBundle(0).getBundleData());
    	// used to retrieve reason for launch
        outBundle.putInt("sdataw", widgetId);
		if (macroEditView.isAnonymousSelected())
			outBundle.putBundle("ssat", macroEditView.getMacro(0).toBundle(0).getBundleData());
    }    
}
