/*
 * Edits the tasks kept in a TaskerData store and the actions of whichever task the spinner
 * selects. setup must run before the other calls: it fills the macros and macroNames lists, which
 * stay index-aligned with the spinner, and in anonymous mode puts an unnamed temporary task at
 * index 0 of both. Dialogs are built and prepared here but shown through the hosting activity by
 * numeric id, and their results come back through onDismiss. Action editing goes through a
 * separate activity, whose result arrives in onActivityResult under request code 99. A long press
 * on an action starts a drag handled in onInterceptTouchEvent, and finishEditing later merges or
 * drops the unnamed task and deletes tasks queued as one-time.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnimationHelper;
import unnamed.AppContext;
import unnamed.AppSelectDialog;
import unnamed.Action;
import unnamed.ConfirmDialog;
import unnamed.IconSelectDialog;
import unnamed.MacroEditVisibilityTask;
import unnamed.MacroListAdapter;
import unnamed.NewMacroDialog;
import unnamed.TaskPropertiesDialog;
import unnamed.PackedObject;
import unnamed.PluginIntents;
import unnamed.TaskChangeListener;
import unnamed.RadioDialog;
import unnamed.BuiltinIconSelectDialog;
import unnamed.Task;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TipCounter;

public class MacroEditView extends LinearLayout 
    implements 
    DialogInterface.OnCancelListener,
    DialogInterface.OnDismissListener, 
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    AdapterView.OnItemSelectedListener
{

    // view controls

    private ImageView macroIcon;
    private ImageButton taskPropertiesButton;
    private Button newButton, deleteButton;
    private ImageButton addActionButton;
    private Spinner macroSpinner;
    private LinearLayout bottomRowDrag, bottomRowButtons;
    private ListView actionList;

    private FrameLayout listFrame;
    private TextView listHint;
    private ImageView scrollUpIndicator, scrollDownIndicator;
    protected TaskChangeListener changeListener = null;

    private TaskerData macroStore;
    /**
     * Tasks in spinner order, parallel to macroNames, so one spinner position indexes both lists;
     * rebuilt on every reloadMacros.
     */
    List macros;
    ArrayList macroNames;

    /**
     * The unnamed task shown at index 0 in anonymous mode; it is only written to the store by
     * finishEditing.
     */
    private Task anonTask;

    private MacroListAdapter actionAdapter;

    /**
     * Copied from setup's editMode; when true, position 0 of the spinner always holds anonTask.
     */
    private boolean anonymous;

    /**
     * Set by onCancel so that the dismiss callback which follows a cancel skips applying the
     * dialog's values, then cleared there.
     */
    private boolean cancelled = false;

    // ids of one-time tasks, deleted when editing finishes
    private List pendingDeleteIds = new ArrayList();  

    /**
     * Icon resource given to tasks made by createTask and addMacro after setPendingTaskId; -1
     * leaves the default icon.
     */
    private int pendingId = -1;

    /**
     * True from editAction until onActivityResult, during which onClick ignores every button.
     */
    public boolean awaitingResult = false;

    /**
     * Absolute list index of the action being dragged, or -1 when no drag is active;
     * onInterceptTouchEvent routes touches to the drag code only while it is >= 0.
     */
    private int dragPosition = -1;
    /**
     * Millisecond timestamps that pace autoScroll and throttle haptic pulses over the drag row.
     */
    private long lastScrollTime = 0, lastHapticTime = 0;

    private SharedPreferences prefs;

    private Context context;
    private Activity activity;

    /**
     * Static, so shared by all instances: set in onDismiss from the icon-type choice and read when
     * dialog 98 is prepared.
     */
    private static String iconFilePath = null;

    public MacroEditView(Context context, AttributeSet attribs)
    {
	// Inflates the layout into this view and wires the click, item and spinner listeners; the
	// delete button gets its listener only in setup, and only when it is shown.
	super(context, attribs); 
	this.context = context;

	prefs = context.getSharedPreferences("net.ixletro.android.tasker.preffy", 0);

	LayoutInflater li = LayoutInflater.from(context);
	View macroEditView = li.inflate(R.layout.macroeditview, this, true);

	macroIcon = (ImageView)findViewById(R.id.icon_macro_icon);
	macroIcon.setOnClickListener(this);

	listFrame = (FrameLayout)findViewById(R.id.list_frame);	
	listHint = (TextView)macroEditView.findViewById(R.id.list_hint);

	taskPropertiesButton = (ImageButton)findViewById(R.id.icon_task_properties);
	taskPropertiesButton.setOnClickListener(this);
	scrollUpIndicator = (ImageView)findViewById(R.id.scroll_up_indicator);
	scrollDownIndicator = (ImageView)findViewById(R.id.scroll_down_indicator);
	newButton = (Button)macroEditView.findViewById(R.id.button_new);
	newButton.setOnClickListener(this);

	addActionButton = (ImageButton)macroEditView.findViewById(R.id.button_add_action);
	addActionButton.setOnClickListener(this);
	deleteButton = (Button)macroEditView.findViewById(R.id.button_delete_macro);
	bottomRowButtons = (LinearLayout)macroEditView.findViewById(R.id.bottom_row_buttons);
	bottomRowDrag = (LinearLayout)macroEditView.findViewById(R.id.bottom_row_drag);
	actionList = (ListView)macroEditView.findViewById(R.id.action_list);
	actionList.setOnItemLongClickListener(this);
	actionList.setOnItemClickListener(this);

	macroSpinner = (Spinner)macroEditView.findViewById(R.id.macro_name_spinner);
	macroSpinner.setOnItemSelectedListener(this);
    }

    public void setup(Activity a, 
                      TaskerData data, 
                      boolean	showDelete,		
                      boolean   editMode,
                      int       firstId)
    { 
	this.activity = a;
	this.anonymous = editMode;
	this.macroStore = data;
	
	if (editMode)    
        {
            // The task named by firstId is reused as the unnamed task only when it exists and has
            // no name; otherwise a fresh temporary task stands in.
            if (firstId != -1 && data.getMacroById(firstId) != null && !data.getMacroById(firstId).hasName())
            {
                anonTask = data.getMacroById(firstId);

                if (anonTask == null)
                    anonTask = createTask();
            }
            else
                anonTask = createTask();
        }

	if (showDelete)
        {
            deleteButton.setOnClickListener(this);
            deleteButton.setVisibility(VISIBLE);
        } 
	else 
        {
            // A hidden delete button is shrunk to 0x0 and made unfocusable, and the field is
            // nulled, which setControlsVisibility and updateDeleteButton check for.
            deleteButton.setLayoutParams(new LinearLayout.LayoutParams(0,0));
            deleteButton.setFocusable(false);
            deleteButton = null;
        }
	
	// Loading must follow the anonTask assignment, because reloadMacros inserts anonTask at index
	// 0 in anonymous mode.
	reloadMacros(firstId);
	updateHintVisibility();
	updateDeleteButton();
    }

    public void setAnonymousTask(Task vt)
    {
	if (anonymous)
        {
            // reloadMacros(-1) then rebuilds the lists from anonTask and, with no id to find,
            // selects position 0, which is the new unnamed task.
            macros.set(0, vt);
            anonTask = vt;
            reloadMacros(-1);
            updateHintVisibility();
        } 
	else
            TaskerLog.error("MacroEditView", "setAnonTask when not anonymous");
    }
    
    public void setChangeListener(TaskChangeListener l)
    {
	changeListener = l;
    }

    protected Dialog createDialog(int id)
    {
	// Id mapping: 99 new task, 100 delete confirmation, 94 task properties, 95 app picker, 97
	// built-in icons, 96 icon-type radio list, 98 icon file browser.
	Dialog dialog = null;

	switch(id)
	{
        case 99:
            dialog = new NewMacroDialog(context);
            break;
        case 100:
            dialog = new ConfirmDialog(context);
            break;
        case 94:
            dialog = new TaskPropertiesDialog(activity);
            break;
        case 95:
            dialog = new AppSelectDialog(context);
            break;
        case 97:
            dialog = new BuiltinIconSelectDialog(context);
            break;
        case 96:
            dialog = new RadioDialog(context, R.string.iconselect_title);
            break;
        case 98:
            dialog = new IconSelectDialog(context);
            break;
        default: 
            TaskerLog.error("MacroEditView", "onCreateDialog: bad dialog id"); 
            break;

	}
	if (dialog != null)
        {
            // Every dialog reports back to this view, so all results are applied in onDismiss and
            // cancels are noted in onCancel.
            dialog.setOnDismissListener(this);
            dialog.setOnCancelListener(this);
	}
	return dialog;
    }

    public static boolean isDialogId(int id)
    {
	// Accepts exactly the seven ids that createDialog can build.
	return id == 99 || id == 94 || id == 97 || id == 98 || id == 95 || id == 96 || id == 100;
    }

    protected void prepareDialog(int id, Dialog d, boolean delOn)
    { 
	// Each dialog is filled from the currently selected task just before it is shown.
	Task task = getSelectedMacro();

	switch(id)
	{
        case 94:
            ((TaskPropertiesDialog)d).setValues(
                task.getBackTarget(), 
                task.isStayAwake(),
                task.getRepeatType(), 
                task.getHandleType(), 
                task.getTimeout(), 
                task.getDefaultValue(),
                task.getActionLabels(activity.getResources(), "None"));
            break;
        case 96:
            RadioDialog rd = (RadioDialog)d;
            rd.setItems(TaskerUtils.getIconTypes(activity, prefs, delOn));
            break;
        case 98:
            IconSelectDialog asd = (IconSelectDialog)d;

            if (iconFilePath == null || iconFilePath.equals(""))
            {
                TaskerUtils.showError(activity, "internal error 14, please try again");
                break;
            }
					 
            File selectedIconFile = new File(iconFilePath);
            asd.showDirectory(selectedIconFile);				
            break;
        case 97:
            break;
        case 95:
            AppSelectDialog apsd = (AppSelectDialog)d;
            apsd.setup(true, false, false, null);
            break;
        case 100:
            ConfirmDialog cd = (ConfirmDialog)d;
            // Builds the count message, e.g. 1 reference gives "used by 1 profile." and 3 give
            // "used by 3 profiles.".
            int profileRefs = macroStore.countProfileReferences(task.getId());
            cd.setMessageText("This Task is used by " + profileRefs + 
                              " profile" + (profileRefs > 1 ? "s." : ".") + "\n\nDelete ?");
            break;
        case 99:
            NewMacroDialog nmd = (NewMacroDialog)d;
            nmd.resetConfirmed();
            break;
        default:
            TaskerLog.error("MacroEditView", "bad dialog id: " + id);
            break;
	}

	// Applied to every dialog, whichever branch ran above.
	TaskerUtils.setDimBackground(d.getWindow());
    }

    @Override
    public void onClick(View v)
    {
	// ignore clicks while waiting for an action edit result
	if (awaitingResult)
            return;

	// The icon opens the icon-type list (96); the properties button opens 94; the new button opens
	// 99.
	if (macroIcon.equals(v))
            activity.showDialog(96);
	else if (taskPropertiesButton.equals(v))
            activity.showDialog(94);
	else if (newButton.equals(v))
        {
            // only offer a new task if the selected one is not an empty named task
            if (macros.size() == 0 || checkHasActions(false))
                activity.showDialog(99);
	}
	else if (addActionButton.equals(v))
            editAction(-1);
	else if (deleteButton.equals(v))
        {
            // The unnamed task is never deleted, only emptied, and the store is not marked dirty
            // here.
            if (isAnonymousSelected())
            {
                getSelectedMacro().clearActions();
                actionAdapter.notifyDataSetChanged();
                onActionChanged(getSelectedMacro().getId());
            }
            else
            {
                // A confirmation is needed only when profiles refer to the task; its positive
                // dismiss lands in onDismiss, which calls deleteMacro.
                int profileRefs = macroStore.countProfileReferences(getSelectedMacro().getId());
                if (profileRefs > 0)
                    activity.showDialog(100);
                else
                    deleteMacro();
            }
	} 
	else
            TaskerLog.error("MacroEditView", "unknown button: " + v.toString());
    }

    @Override
    public void onDismiss(DialogInterface di)
    {
	// Dispatch below compares exact classes, so a dialog of any other class reaches the final
	// error log.
	if (cancelled)
            cancelled = false;
	else if (di.getClass() == TaskPropertiesDialog.class)
        {
            TaskPropertiesDialog d = (TaskPropertiesDialog)di;
            Task t = getSelectedMacro();

            // Copies every edited property back onto the selected task; the store is not marked
            // dirty in this branch.
            t.setHandleType(d.getHandleType());
            t.setRepeatType(d.getRepeatType());
            t.setStayAwake(d.isStayAwake());
            t.setTimeout(d.getTimeout());
            t.setDefaultValue(d.getDefaultValue());
            t.setBackTarget(d.getBackTarget());
	} 
	else if (di.getClass() == NewMacroDialog.class)
        {
            NewMacroDialog d = (NewMacroDialog)di;
		 
            if (d.isConfirmed())
            {
                String name = d.getName();
                if (name.length() > 0)
                {			
                    // A name already used in the store is rejected with an error, and no task is
                    // created.
                    if (macroStore.hasAlias(name))
                    {
                        TaskerUtils.showErrorRes(activity, R.string.macroedit_err_nameexists);
                    } 
                    else
                    {
                        Task newTask = addMacro(name, null);	
                        // One-time tasks are queued so that applyPendingDeletes removes them when
                        // editing ends.
                        if (d.isOneTime())
                            pendingDeleteIds.add(newTask.getId());
                        
                        // The action editor opens at once for the new task, which addMacro has
                        // already selected.
                        editAction(-1);
                    }
                }
            }
        } 
	else if (di.getClass() == ConfirmDialog.class)
            deleteMacro();
	else if (di.getClass() == RadioDialog.class)
        {
            RadioDialog d = (RadioDialog)di;

            // The title check makes sure only the icon-type list drives the next step: choice 0
            // opens the app picker, 1 the built-in icons, and later items are either the download
            // entry or a file name in the icon directory.
            int pickId = d.getTitle();
            int whichChosen = d.getSelected();
            if (whichChosen == -1 || pickId != R.string.iconselect_title)
            {
                // dialog item not selected
            }
            else if (whichChosen == 0)
                activity.showDialog(95);
            else if (whichChosen == 1)
                activity.showDialog(97);
            else
            {
                if (d.getSelectedItem().equals(activity.getString(R.string.icon_download_item)))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                                                      Uri.parse("http://app.example/icons.html"));
                    TaskerUtils.startActivityWrapper(activity, browserIntent);
                }
                else
                {
                    // A null icon directory leaves the choice without effect; otherwise the chosen
                    // path is stored statically for prepareDialog's case 98.
                    File iconDir = TaskerUtils.getIconDirectory(prefs);
                    if (iconDir != null)
                    {						
                        File selectedIconFile = new File(iconDir, d.getSelectedItem());
                        iconFilePath = selectedIconFile.toString();

                        if (!iconFilePath.equals(""))
                            activity.showDialog(98);
                    } 
                }
            }
        } 
	else if (di.getClass() == BuiltinIconSelectDialog.class)
	{
            BuiltinIconSelectDialog d = (BuiltinIconSelectDialog)di;
            int tabNum = d.getSelectedIcon();
            // -1 means no icon was picked, so the task stays unchanged.
            if (tabNum != -1)
            {
                // update task
                getSelectedMacro().getIcon().setResource(tabNum);
                updateIcon(getSelectedMacro());
                macroStore.markDirty();					
            }
	} 
	else if (di.getClass() == IconSelectDialog.class)
	{
            IconSelectDialog d = (IconSelectDialog)di;
            File selectedFile = d.getSelectedFile();
            if (selectedFile != null)
            {
                String iconFileName = selectedFile.toString();
                getSelectedMacro().getIcon().setFile(iconFileName);
                updateIcon(getSelectedMacro());
                macroStore.markDirty();					
            }
	} 
	else if (di.getClass() == AppSelectDialog.class)
	{
            AppSelectDialog d = (AppSelectDialog)di;
            // The task icon takes the first package and class of the chosen app.
            AppContext ic = d.getSelection();
            getSelectedMacro().getIcon().setComponent(ic.getFirstPackageName(), ic.getFirstClassName());
            updateIcon(getSelectedMacro());
            macroStore.markDirty();					
	}
	else
            TaskerLog.error("MacroEditView", "onDismiss: bad dialog type: " + di.getClass().getName());
    }

    @Override
    public void onCancel(DialogInterface di)
    {
	cancelled = true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
	// Cleared before the result check, so a cancelled editor also unlocks the buttons.
	awaitingResult = false;

	if (resultCode == Activity.RESULT_OK)
	{
            switch(requestCode)
            {
            case 99:
                // The edited action comes back as a bundle under "actisss"; "actionindex" is -1
                // for a new action, otherwise the slot it replaces.
                Bundle actb = intent.getBundleExtra("actisss");

                Task task = getSelectedMacro();

                if (task == null)
                {
                    TaskerUtils.showError(activity, "null task selected, please contact developer");
                    break;
                }

                if (actb == null)
                {
                    TaskerUtils.showError(activity, "null action, please contact developer");
                    break;
                }

                int actionIndex = intent.getIntExtra("actionindex", -1);
                Action a = new Action(new PackedObject(actb));

                if (actionIndex != -1)
                {
                    // If replacing fails, the index is forced to -1 so the action is appended
                    // below instead of lost.
                    if (!task.replaceAction(actionIndex, a))
                    {
                        TaskerUtils.showError(activity,
                                              "bad action index " + actionIndex + 
                                              ", please contact the developer");
                        actionIndex = -1;
                    }
                }

                if (actionIndex == -1)
                {
                    task.addAction(a);
                    // A task that has just gained an action may switch away again, so the spinner
                    // is re-enabled.
                    macroSpinner.setEnabled(true);

                    // getSelectedMacroId is non-negative here because the task now holds at least
                    // one action.
                    onActionChanged(getSelectedMacroId());
                }

                // flag store as dirty, except if this
                // is a temp anonymous task
                if (!isAnonymousSelected())
                    macroStore.markDirty();

                actionAdapter.notifyDataSetChanged();

                if (actionIndex == -1)
                    actionList.setSelection(actionList.getCount());

                if (a.getCode() == 810)
                {
                    // show a tip if automatic brightness is on
                    ContentResolver cr = activity.getContentResolver();
                    if (cr != null)
                    {
                        try
                        {
                            // Reads the system brightness mode; a missing setting is ignored
                            // without a tip.
                            int _old = android.provider.Settings.System.getInt(cr,
                                                                               "screen_brightness_mode");

                            // 0 is manual brightness mode
                            if (_old != 0)
                                TipCounter.countTip(activity, 1, R.string.tip_auto_brightness, 1);
                        } 
                        catch (android.provider.Settings.SettingNotFoundException sfe)
                        {
                            ; // ignore
                        }
                    }
                }
                else if (a.getCode() == 455)
                {
                    // trying to record audio
                    TipCounter.countTip(activity, 1, R.string.tip_audio_record, 1);
                }
                break;
            }
	}
    }

    protected void onActionChanged(int id)
    {
	// Listener calls are optional; the hint is refreshed either way because the action count or
	// selection may have changed.
	if (changeListener != null)
            changeListener.onTaskChanged(id);

	updateHintVisibility();
    }

    protected void onMacroChanged()
    {
	if (changeListener != null)
            changeListener.onComplete();

	updateHintVisibility();
    }

    public Task getSelectedMacro()
    {
	// Returns null only when the list is empty; otherwise the spinner position indexes macros
	// directly.
	Task result = null;

	if (macros.size() == 0)
            result = null;
	else
	{
            int selected = getSelectedIndex();
            result = (Task)macros.get(selected);
	}
	return result;
    }

    private Task createTask()
    {
	// Temporary tasks carry an id that TaskerData.isTempId recognises, which finishEditing relies
	// on.
	Task result = TaskerData.createTempMacro();
	if (pendingId != -1)
            result.getIcon().setResource(pendingId);
	return result;
    }

    public void setPendingTaskId(int id)
    {
	pendingId = id;
    }

    public void reloadMacros(int activeId)
    {
	this.macroNames = new ArrayList();
	this.macros = new ArrayList();

	// The store fills both lists in name order, then the unnamed task, if any, is put in front so
	// the indices stay aligned.
	macroStore.insertSortedNames(macroNames, macros);

	int selected = 0;

	if (anonymous)
        {
            macros.add(0, anonTask);
            macroNames.add(0, activity.getString(R.string.macro_no_name));
        }
	
	// Example: names [A, B] with anonymous mode give [unnamed, A, B]; activeId of B's id selects
	// 2, and -1 or an unknown id keeps 0.
	if (macros.size() > 0)
        {		
            // find index of task with given id
            if (activeId != -1)
            {
                for (int mi = 0; mi < macros.size(); mi++)
                {
                    Task t = (Task)macros.get(mi);
					 
                    if (t.getId() == activeId)
                    {
                        selected = mi;
                        break;
                    }
                }
            }

            ArrayAdapter spa = 
                new ArrayAdapter(context, android.R.layout.simple_spinner_item, macroNames);
            spa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            macroSpinner.setAdapter(spa);
            // showMacro is also called directly so the action list and icon match the selection at
            // once.
            macroSpinner.setSelection(selected, true); // trigger display update
            showMacro(selected); 
            setControlsVisibility(VISIBLE);
        }
	else
            setControlsVisibility(INVISIBLE);
    }

    public void setControlsVisibility(int v)
    {
	if (deleteButton != null)
            deleteButton.setVisibility(v);

	addActionButton.setVisibility(v);
	actionList.setVisibility(v);
	macroSpinner.setVisibility(v);
	macroIcon.setVisibility(v);
	taskPropertiesButton.setVisibility(v);
    }

    public void finishEditing()
    {
	if (anonymous)
	{
            // The unnamed task is kept only if it has actions and is still selected; otherwise a
            // copy already merged into the store (non-temporary id) is removed everywhere.
            if (anonTask.getActionCount() > 0 && getSelectedIndex() == 0)
	    {
                TaskerLog.debug("MacroEditView", "merge macro: " + anonTask.getDisplayName());
                macroStore.mergeMacro(anonTask);
                TaskerLog.debug("MacroEditView", "macro merged");
	    }
            else
            {
                // if id is not temp id, then it must have been merged into macros
                // so need to delete it
                if (!TaskerData.isTempId(anonTask.getId()))
                {
                    TaskerLog.debug("MacroEditView", "delete macro: " + anonTask.getDisplayName());
                    macroStore.removeMacroEverywhere(anonTask.getId());
                }
            }
	}
	
	// Runs in both modes, so one-time tasks are removed whenever editing finishes.
	applyPendingDeletes();
    }

    void showMacro(int index)
    {
	// Each switch builds a new adapter bound to the chosen task, so the drag and edit code always
	// notify the current adapter.
	Task task = (Task)macros.get(index);
	actionAdapter = new MacroListAdapter(context, task); 	
	actionList.setAdapter(actionAdapter);		
	updateSpinnerEnabled(index);
	updateDeleteButton();
	updateIcon(task);
    }

    public void applyPendingDeletes()
    {
	// Each queued id is removed from the store and its references; the queue is then emptied so a
	// second call does nothing.
	for (int di = 0; di < pendingDeleteIds.size(); di++) 
	{
            TaskerLog.debug("MacroEditView", "delete " + pendingDeleteIds.get(di));
            macroStore.removeMacroEverywhere((Integer)pendingDeleteIds.get(di));
	}
	pendingDeleteIds.clear();
    }

    public void addMacroFromTemplate(AppContext t, boolean temp)
    {
	// The app's first label is used as the task name; an existing task with that name is selected
	// and only its icon is updated.
	String appName = t.getFirstLabel();

	if (macroNames.contains(appName))
        {
            // macro exists for this label
            int foundMacro = macroNames.indexOf(appName);
            macroSpinner.setSelection(foundMacro, true);
            Task task = (Task)macros.get(foundMacro);
            TaskerUtils.showWarningRes(activity, R.string.macroedit_warn_macro_already_exists);
            task.getIcon().setComponent(t.getFirstPackageName(), t.getFirstClassName()); // update icon
            updateIcon(task);
        }
	else
	{
            // The new task gets one action built with code 20 whose first argument holds the app's
            // package, class and label.
            Action launchAppAction = new Action(20);
            launchAppAction.setArgComponent(0, t.getFirstPackageName(), t.getFirstClassName(), t.getFirstLabel());
            Task task = addMacro(appName, launchAppAction);
            // When temp is set, the task is queued for deletion as a one-time task.
            if (temp)
                pendingDeleteIds.add(task.getId());
            task.getIcon().setComponent(t.getFirstPackageName(), t.getFirstClassName()); // update icon
            updateIcon(task);
	}	
    }

    private Task addMacro(String macroName, Action action)
    {
	// The store creates the task, which is then named, given its optional action and pending icon,
	// added, and selected through reloadMacros by its id.
	Task task = macroStore.createMacro();
	task.setName(macroName);
	if (action != null)
            task.addAction(action);
	if (pendingId != -1)
            task.getIcon().setResource(pendingId);
					 
	macroStore.addMacro(task);
	reloadMacros(task.getId());
	onMacroChanged();

	return task;
    }

    private void deleteMacro()
    {
	Task task = getSelectedMacro();
	// Removes the selected task from the store and its references, then reselects index 0 of the
	// rebuilt list.
	macroStore.removeMacroEverywhere(task.getId());
	reloadMacros(-1);
	onMacroChanged();
    }

    private void updateIcon(Task task)
    {
	// Any failure while loading the drawable is reported to the user instead of thrown.
	try
	{
            Drawable iconDrawable = task.getIcon().getDrawable(context.getPackageManager(),
                                                                      getResources(), true);
            macroIcon.setImageDrawable(iconDrawable);
	} 
        catch (Exception e) 
        { 
            TaskerUtils.showError(activity, "failed to load task icon, see log");
        }
    }

    private void handleDragRelease(int x,
                                   int y)
    {
	// Dropping on the bottom drag row deletes the dragged action; dropping on another row moves it
	// there.
	if (hitsDragRow(x, y))
	{
            removeAction(dragPosition);
	}
	else
        {
            int hitIndex = findItemAt(x, y);
            // Visible row index plus the first visible position gives the absolute target, e.g.
            // row 2 while row 5 is on top gives 7.
            int to = hitIndex
                + actionList.getFirstVisiblePosition();
            if (hitIndex == -1 || to == dragPosition)
	    {
	    }
	    else
	    {
                boolean isAnon = isAnonymousSelected();
                Task task = getSelectedMacro(); 
                Action action = task.getAction(dragPosition);
		
                // Removing before inserting means the target index refers to the shortened list,
                // e.g. moving 1 to 4 leaves the action at index 4.
                task.removeAction(dragPosition);
                task.insertAction(to, action);
                // The unnamed task is temporary, so moving its actions does not mark the store
                // dirty.
                if (!isAnon)
                    macroStore.markDirty();
		
                actionAdapter.notifyDataSetChanged();
                onActionChanged(task.getId());
	    }
        }
	// Runs on every release, including no-op drops, so the highlight, indicators and rows always
	// return to normal.
	resetDragState();
    }

    private void onDragMove(int x, int y)
    {
	int newDragPosition = -1;
	long maybeScrollTime = System.currentTimeMillis();

	if (hitsDragRow(x, y))
	{
            bottomRowDrag.setBackgroundResource(R.color.orange);
            // Haptic pulses over the drag row come at most once per 300 ms, and only when the
            // "sHapt" preference is on.
            if (maybeScrollTime - lastHapticTime > 300 &&
                prefs.getBoolean("sHapt", true))
	    {
                lastHapticTime = maybeScrollTime;
                actionList.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, 
                                                 HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	    }
            newDragPosition = -1;
	}
	else
	{
            bottomRowDrag.setBackgroundColor(0);

            int hitIndex = findItemAt(x, y);
            if (hitIndex == -1)
                newDragPosition = -1;
            else
            {
                int to = hitIndex + actionList.getFirstVisiblePosition();
                newDragPosition = to;

                int upVisibility = GONE;
                int downVisibility = GONE;
		
                // Scrolls up while the finger is within 100 px of the list frame's top and the
                // list is not already at its very top.
                if (y < listFrame.getTop() + 100 && (actionList.getChildAt(0).getTop() != 0 || actionList.getFirstVisiblePosition() > 0))
                {
                    autoScroll(-1, maybeScrollTime);
                    upVisibility = VISIBLE;
                }
                else if (hitIndex == (actionList.getChildCount() - 2) && to < (actionList.getCount() - 1))
                {
                    autoScroll(1, maybeScrollTime);
                    downVisibility = VISIBLE;
                }
                else
                    lastScrollTime = maybeScrollTime;
		
                scrollUpIndicator.setVisibility(upVisibility);
                scrollDownIndicator.setVisibility(downVisibility);
            }
	}

	// Highlights the row under the finger (the dragged row stays at dragPosition); -1 leaves no
	// target highlighted.
	TaskerUtils.selectItems(actionList, dragPosition, newDragPosition);
    }

    private void autoScroll(int offset, long time)
    {
	// The first scroll in a zone waits 1500 ms; afterwards lastScrollTime is set to 1200 ms before
	// now, so each later one needs only 300 ms more, e.g. scrolls at 1500, 1800 and 2100 ms.
	if (time - lastScrollTime > 1500)
	{
            int newScrollPos = actionList.getFirstVisiblePosition() 
                + offset;
            // Clamped so an upward scroll from the top stays at position 0.
            if (newScrollPos < 0)
                newScrollPos = 0;
            	    
            TaskerLog.debug("MacroEditView", "scroll to " + newScrollPos);

            actionList.setSelection(newScrollPos);
	    lastScrollTime = time - 1500 + 300;
	}
    }

    private boolean hitsDragRow(float x, float y)
    {
	// The row's hit rect is in its parent's coordinates and is tested against the event's x and y
	// as given.
	Rect r = new Rect();
	bottomRowDrag.getHitRect(r);
	return r.contains((int)x, (int)y);		
    }

    // returns -1 or index in visible set
    private int findItemAt(int x,
                           int y)
    {
	Rect r = new Rect();
	int result = -1;

	for (int vi = 0; vi < actionList.getChildCount(); vi++)
	{
            View v = actionList.getChildAt(vi);
		
            v.getHitRect(r);
	    int h = v.getHeight();
	    // Each child's rect is moved down by its own height before the test, so a y value one row
	    // height below a child maps to that child.
	    r.top += h; r.bottom += h;
		
            if (r.contains(x, y))
	    {
                result = vi;
                break;
	    }
        }
	return result;
    }

    private void resetDragState()
    {
	// Clears all highlights and shows the button row again in place of the drag row, animated when
	// animations are enabled.
	TaskerUtils.selectItems(actionList, -1, -1);
	dragPosition = -1;
	scrollUpIndicator.setVisibility(GONE);
	scrollDownIndicator.setVisibility(GONE);
	bottomRowDrag.setBackgroundColor(0);
	bottomRowDrag.setVisibility(GONE);
	bottomRowButtons.setVisibility(VISIBLE);
	if (isAnimationEnabled())
            AnimationHelper.startAnimation(activity, bottomRowButtons, R.anim.moveup);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
	boolean result;

	// while an action is being dragged, handle the touch here
	if (dragPosition >= 0)
	{
            // Returning false below lets the list keep receiving touches while the drag is tracked
            // here.
            int action = ev.getAction();
            int x = (int)ev.getX();
            int y = (int)ev.getY();

            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                handleDragRelease(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                onDragMove(x, y);
                break;
            default:
                // Any other event, such as a cancel, aborts the drag without changing the task.
                resetDragState();
                break;
            }
            result = false;
	}
	else
            result = super.onInterceptTouchEvent(ev);

	return result;
    }
	
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id)
    {
	editAction(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView 	parent,
                                   View 		view, 
                                   int 		position, 
                                   long		id)
    {
	// Returning true consumes the long press, so no click follows it and the drag starts.
	if (prefs.getBoolean("sHapt", true))
            parent.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, 
                                         HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

	startDrag(position);
	return true;
    }
	
    private void updateHintVisibility()
    {
	// The hint appears only for an empty unnamed task.
	int isVisible = isAnonymousSelected() && getActionCount() == 0 ?
            VISIBLE : GONE;
	listHint.setVisibility(isVisible);
    }

    public boolean checkHasActions(boolean anyMacro)
    {
	// Null selection fails without a message; an empty task fails with an error, unless it is the
	// unnamed task and anyMacro is false.
	boolean result = true;
	Task task = getSelectedMacro();

	if (task == null)
	    result = false;
	else if (task.getActionCount() == 0)
        {
            if (anyMacro || !isAnonymousSelected())
            {
                TaskerUtils.showErrorRes(activity, R.string.macroedit_err_noactions);
                result = false;
            }
        }
	
	return result;
    }

    public void setHint(int id)
    {
	listHint.setText(id);
    }

    public boolean validateSelection(boolean empty)
    {
	// No selection is an error only when empty is true; a named task without actions fails through
	// checkHasActions(true), and the unnamed task always passes.
	boolean result = true;

	Task currentMacro = getSelectedMacro();

	if (currentMacro == null)
        {
            if (empty)
            {
                TaskerUtils.showErrorRes(activity, R.string.macroedit_err_needselection);
                result = false;
            }
        }
	else if (!isAnonymousSelected() && !checkHasActions(true))
            result = false;
	
	return result;
    }

    public int getSelectedMacroId()
    {
	Task task = getSelectedMacro();
	// Returns -1 for both no selection and a task without actions, so callers cannot tell the two
	// apart.
	return task == null || task.getActionCount() == 0 ? -1 : task.getId();
    }
	
    public int getMacroCount()
    {
	return macros.size();
    }

    public int getActionCount()
    {
	return getSelectedMacro() == null ? 0 : getSelectedMacro().getActionCount();
    }

    private void removeAction(int index)
    {
	Task task = getSelectedMacro();
	task.removeAction(index);
	actionAdapter.notifyDataSetChanged();
	if (!isAnonymousSelected())
	{
            macroStore.markDirty();
            // A named task left empty locks the spinner; updateSpinnerEnabled and onActivityResult
            // enable it again.
            if (task.getActionCount() == 0)
	    {
                macroSpinner.setEnabled(false);
	    }
        }
	onActionChanged(task.getId());
    }

    private void updateDeleteButton()
    {	
	if (deleteButton != null)
            deleteButton.setText(isAnonymousSelected() ?
                                 R.string.button_label_clear :
                                 R.string.button_label_delete);
    }

    private int getSelectedIndex()
    {
	// -1 for an empty list; getSelectedMacro only indexes when the list is non-empty.
	return macros.size() == 0 ? -1 : macroSpinner.getSelectedItemPosition();
    }

    private void updateSpinnerEnabled(int index)
    {
	// The spinner is enabled on the unnamed task or on any task with actions.
	boolean enabled = isAnonymousPosition(index) ||
            ((Task)macros.get(index)).getActionCount() > 0;
	macroSpinner.setEnabled(enabled);
    }

    private void editAction(int actionIndex)
    {
	// start new action activity with the actions data, if not null
	// then wait for result
	Task task = getSelectedMacro();

	Intent i = new Intent(context, ActionEdit.class);	
	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
	// "actioncode" carries the index of the action being edited, -1 for a new one, which
	// onActivityResult expects back as "actionindex".
	i.putExtra("actioncode", actionIndex);
	i.putExtra("amt", task.getHandleType());
	i.putStringArrayListExtra("prf", macroStore.getProfileNames());
	i.putStringArrayListExtra("tn", macroNames);

	if (actionIndex >= 0)
	{
            Action action = task.getAction(actionIndex);
            // codes from 1000 up are plugin actions
            if (action.getCode() >= 1000 &&
                !PluginIntents.isInstalled(action.getCode()))
            {
                TaskerUtils.showErrorRes(activity, R.string.err_missing_plugin);
                return;
            }
            // Existing actions are sent packed under "aci"; a missing plugin returns above before
            // the editor starts, leaving awaitingResult unchanged.
            i.putExtra("aci", action.toBundle(0).getBundleData());
	}

	// Request code 99 is the only one onActivityResult handles.
	activity.startActivityForResult(i, 99);
	
	awaitingResult = true;				
    }

    private void startDrag(int actionNumber)
    {
	// store drag position and highlight item
	dragPosition = actionNumber;
	// Passing the same index twice highlights only the dragged row.
	TaskerUtils.selectItems(actionList, actionNumber, actionNumber);

	if (isAnimationEnabled())
	{
            // When the button row finishes sliding down, the visibility task receives this view.
            AnimationHelper.startAnimation(activity, bottomRowButtons, R.anim.movedown, new MacroEditVisibilityTask(this));
            AnimationHelper.startAnimation(activity, bottomRowDrag, R.anim.moveup);
	} 
	else
	{
            bottomRowButtons.setVisibility(GONE);
            bottomRowDrag.setVisibility(VISIBLE);
	}
    }

    public boolean isAnonymousSelected()
    {
	return isAnonymousPosition(getSelectedIndex());
    }

    boolean isAnonymousPosition(int index)
    {
	return anonymous && index == 0;	
    }

    public boolean isNewMacroId(int id)
    {
	// True only for ids queued for deletion: one-time new tasks and temporary template tasks.
	return pendingDeleteIds.contains(id);
    }

    public boolean isAnimationEnabled()
    {
	return prefs.getBoolean("anm", true);
    }

    public Task getMacro(int i)
    {
	return (Task)macros.get(i);
    }

    @Override
    public void onItemSelected(AdapterView arg0, View arg1, int position, long id)
    {
	// Each spinner change rebinds the action list and then notifies the listener that the task
	// changed.
	showMacro(position);
	onMacroChanged();
    }

    @Override
    public void onNothingSelected(AdapterView arg0)
    {
	// ignore
    }

	/**
	 * Static accessors expose the two bottom rows to other classes.
	 */
	public static LinearLayout getBottomRowDrag(
			MacroEditView widget) {
		return widget.bottomRowDrag;
	}

	public static LinearLayout getBottomRowButtons(
			MacroEditView widget) {
		return widget.bottomRowButtons;
	}
}
