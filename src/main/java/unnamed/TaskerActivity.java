/*
 * Base activity for editors with up to six argument rows. Each row is built from optional widgets
 * whose view ids sit in parallel six-entry arrays indexed by argument. Subclasses call
 * onCreateLayout, which runs super.onCreate and wires the help, done, cancel and name controls.
 * They then call bindViews, whose bit mask picks which widget kinds to look up. The activity is
 * itself the listener for clicks, seek bars and dialog cancel or dismiss. Dialog ids 1 to 5 are
 * built in onCreateDialog and filled by applyDialogSetup. onVariableSelected writes a picked
 * variable into the focused argument field.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public abstract class TaskerActivity extends Activity implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Index i in every id array belongs to argument i+1. Each array holds six entries, matching
	 * the six-slot view arrays below.
	 */
	static protected final int[] textChooseIds = {
		R.id.aeedit_arg1_text_choose,
		R.id.aeedit_arg2_text_choose,
		R.id.aeedit_arg3_text_choose,
		R.id.aeedit_arg4_text_choose,
		R.id.aeedit_arg5_text_choose,
		R.id.aeedit_arg6_text_choose
	};

	static protected final int[] iconIds = {
		R.id.aeedit_arg1_icon,
		R.id.aeedit_arg2_icon,
		R.id.aeedit_arg3_icon,
		R.id.aeedit_arg4_icon,
		R.id.aeedit_arg5_icon,
		R.id.aeedit_arg6_icon	};
 
	static protected final int[] swapIds = {
		R.id.aeedit_arg1_swap,
		R.id.aeedit_arg2_swap,
		R.id.aeedit_arg3_swap,
		R.id.aeedit_arg4_swap,
		R.id.aeedit_arg5_swap,
		R.id.aeedit_arg6_swap	};
 
	static protected final int[] varButtonIds = {
		R.id.button_var1,
		R.id.button_var2,
		R.id.button_var3,
		R.id.button_var4,
		R.id.button_var5,
		R.id.button_var6
	};

	static protected final int[] edittextIds = {
		R.id.aeedit_arg1_edittext,
		R.id.aeedit_arg2_edittext,
		R.id.aeedit_arg3_edittext,
		R.id.aeedit_arg4_edittext,
		R.id.aeedit_arg5_edittext,
		R.id.aeedit_arg6_edittext
	};
	
	static protected final int[] layoutIds = {
		R.id.arg1_layout,
		R.id.arg2_layout,
		R.id.arg3_layout,
		R.id.arg4_layout,
		R.id.arg5_layout,
		R.id.arg6_layout
	};
	
	static protected final int[] checkboxIds = {
		R.id.aeedit_arg1_checkbox,
		R.id.aeedit_arg2_checkbox,
		R.id.aeedit_arg3_checkbox,
		R.id.aeedit_arg4_checkbox,
		R.id.aeedit_arg5_checkbox,
		R.id.aeedit_arg6_checkbox
	};
	
	static protected final int[] spinnerIds = {
		R.id.aeedit_arg1_spinner,
		R.id.aeedit_arg2_spinner,
		R.id.aeedit_arg3_spinner,
		R.id.aeedit_arg4_spinner,
		R.id.aeedit_arg5_spinner,
		R.id.aeedit_arg6_spinner
	};
	
	static protected final int[] textIds = {
		R.id.aeedit_arg1_text,
		R.id.aeedit_arg2_text,
		R.id.aeedit_arg3_text,
		R.id.aeedit_arg4_text,
		R.id.aeedit_arg5_text,
		R.id.aeedit_arg6_text
	};
	
	static protected final int[] labelIds = {
		R.id.aeedit_arg1_label,
		R.id.aeedit_arg2_label,
		R.id.aeedit_arg3_label,
		R.id.aeedit_arg4_label,
		R.id.aeedit_arg5_label,
		R.id.aeedit_arg6_label
	};
	
	static protected final int[] seekerIds = {
		R.id.aeedit_arg1_seeker,
		R.id.aeedit_arg2_seeker,
		R.id.aeedit_arg3_seeker,
		R.id.aeedit_arg4_seeker,
		R.id.aeedit_arg5_seeker,
		R.id.aeedit_arg6_seeker
	};
	
	static protected final int[] plusIds = {
		R.id.aeedit_arg1_plus,
		R.id.aeedit_arg2_plus,
		R.id.aeedit_arg3_plus,
		R.id.aeedit_arg4_plus,
		R.id.aeedit_arg5_plus,
		R.id.aeedit_arg6_plus
	};
	

	protected SharedPreferences prefs;

	protected Button doneButton, cancelButton;
	protected ImageButton helpButton;

	protected TextView nameView;

	protected Resources resources;

	protected boolean dialogShowing = false;
	protected int pendingDialogId = -1;

	protected boolean cancelled = false;
		
	/**
	 * Filled by bindViews. An entry stays null unless its flag bit was passed, so callers may only
	 * touch the widget kinds they asked for.
	 */
	protected LinearLayout[] argLayouts = new LinearLayout[6];;
	protected SeekBar[] seekBars = new SeekBar[6];
	protected TextView[] labelViews = new TextView[6];
	protected EditText[] editTexts = new EditText[6];
	protected TextView[] textViews = new TextView[6];
	protected CheckBox[] checkBoxes = new CheckBox[6];
	protected Spinner[] spinners = new Spinner[6];
	protected ImageView[] iconViews = new ImageView[6];
	protected ImageButton[] plusButtons = new ImageButton[6];
	protected ImageButton[] swapButtons= new ImageButton[6];
	protected ImageButton[] chooseTextButtons = new ImageButton[6];
	protected ImageButton[] varButtons = new ImageButton[6];
	
	/**
	 * Menu item ids offset from Menu.FIRST and added by addMenuItems. In onOptionsItemSelected,
	 * KEY_HELP opens dialog 1 and KEY_HELPPAGE starts the user guide.
	 */
	static protected final int KEY_HELPPAGE = Menu.FIRST + 2;
	static protected final int KEY_HELP = Menu.FIRST + 3;
	
	/**
	 * The spinner for argument iv must already be bound with flag 0x40, or this dereferences null.
	 * The selection is set with animation.
	 */
	private void setSpinnerAdapter(int iv, ArrayAdapter adapter, int nSel) {
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinners[iv].setAdapter(adapter);
		spinners[iv].setSelection(nSel, true);
	}

    /**
     * Only the first getArgCount() rows are checked. The result is null when nothing has focus or
     * the focused view is not one of those argument fields.
     */
    public EditText findFocusedEditText(ActionArgs actionArgs) {
        EditText EditText = null;
    	View focusedView = getWindow().getCurrentFocus();
        if (focusedView != null) {
            for (int i=0; i<actionArgs.getArgCount(); i++) {
                if (focusedView.equals(editTexts[i])) {
                    EditText = editTexts[i];
                    break;
                }
            }
        }
        return EditText;
    }

	/**
	 * For each of the first argCount rows, looks up the widgets selected by bits: 0x1 layout, 0x2
	 * edit text, 0x4 icon, 0x8 label, 0x10 swap, 0x20 checkbox, 0x40 spinner, 0x80 seek bar, 0x100
	 * plus, 0x200 text, 0x400 text-choose, 0x800 variable button. For example, 0x43 binds layout,
	 * edit text and spinner. argCount may be at most six, the length of the id arrays.
	 */
	protected void bindViews(int argCount, int modeFlags) {
		for (int i = 0; i < argCount; i++) {

			// find/assign image button components, if used
			if ((modeFlags & 0x400) > 0) {

				// If the current layout lacks this id, findViewById returns null and the listener
				// call throws. Set a flag only when the layout has that view in every bound row.
				chooseTextButtons[i] = (ImageButton) findViewById(textChooseIds[i]);
				chooseTextButtons[i].setOnClickListener(this);
			}

			if ((modeFlags & 0x800) > 0) {

				varButtons[i] = (ImageButton) findViewById(varButtonIds[i]);
				varButtons[i].setOnClickListener(this);
			}

			// find/assign components, if used
			if ((modeFlags & 0x2) > 0) {
				editTexts[i] = (EditText) findViewById(edittextIds[i]);
			}

			if ((modeFlags & 0x1) > 0) {
				argLayouts[i] = (LinearLayout) findViewById(layoutIds[i]);
			}

			if ((modeFlags & 0x20) > 0) {
				checkBoxes[i] = (CheckBox) findViewById(checkboxIds[i]);
			}

			if ((modeFlags & 0x40) > 0) {
				spinners[i] = (Spinner) findViewById(spinnerIds[i]);
			}

			if ((modeFlags & 0x200) > 0) {
				textViews[i] = (TextView) findViewById(textIds[i]);
			}

			if ((modeFlags & 0x8) > 0) {
				labelViews[i] = (TextView) findViewById(labelIds[i]);
			}

			if ((modeFlags & 0x80) > 0) {
				seekBars[i] = (SeekBar) findViewById(seekerIds[i]);
				seekBars[i].setOnSeekBarChangeListener(this);
			}

			if ((modeFlags & 0x4) > 0) {
				iconViews[i] = (ImageView) findViewById(iconIds[i]);
				iconViews[i].setOnClickListener(this);
			}

			if ((modeFlags & 0x100) > 0) {
				plusButtons[i] = (ImageButton) findViewById(plusIds[i]);
			}

			if ((modeFlags & 0x10) > 0) {
				swapButtons[i] = (ImageButton) findViewById(swapIds[i]);
			}
		}
	}
	
	/**
	 * Builds an adapter from the string-array resource id and puts it on argument av's spinner
	 * with nSelection selected. The adapter is installed only when the array_sound_streams
	 * resource has at least one entry.
	 */
	protected void initSpinner(int av, int id, int nSelection) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, id, android.R.layout.simple_spinner_item);
		if (resources.getStringArray(R.array.array_sound_streams).length > 0)
			setSpinnerAdapter(av, adapter, nSelection);
	}

	/**
	 * With this activity as listener, onCancel updates its dialog state. A null dialog is ignored.
	 */
	protected void attachDialogListeners(Dialog dialog) {
		if (dialog != null) {
			dialog.setOnDismissListener(this);
			dialog.setOnCancelListener(this);
		}
	}

	public void onCreateLayout(Bundle icicle, int layoutId) {
		super.onCreate(icicle);

		// Anything that leaves the screen without a later setResult reports RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);

		prefs = TaskerUtils.getAppPreferences(this);

		// requestFeature must come before setContentView, because Android throws once content has
		// been added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);

		// initSpinner, applyDialogSetup and loadParameterIcon read this field, so it must be set
		// before any of them runs.
		this.resources = getResources();

		// controls present in all layouts
		helpButton = (ImageButton)findViewById(R.id.button_help);
		// If the layout lacks this id, findViewById returns null and this listener call throws.
		helpButton.setOnClickListener(this);

		doneButton = (Button) findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);

		nameView = (TextView) findViewById(R.id.aeedit_name_view);
		nameView.setOnClickListener(this);
	}
	
	/**
	 * A null drawable leaves the current image in place. Any exception is caught and shown as an
	 * error message, including a missing icon view when flag 0x4 was not bound.
	 */
	protected void loadParameterIcon(ActionArgs actionArgs, int argIndex) {
		try {
			Drawable drawable = actionArgs.getIconArg(argIndex).getDrawable(getPackageManager(), resources, true);
			if (drawable != null)
				iconViews[argIndex].setImageDrawable(drawable);
		} catch (Exception e) {
			TaskerUtils.showError(this, "failed to load parameter icon, see log");
		}
	}
	
	/**
	 * Called with true from onCancel and onUserLeaveHint.
	 */
	protected void setWindowOption(boolean ditchMaxWidth) {
		TaskerUtils.setWindowWrapContent(getWindow(), ditchMaxWidth);
	}

	/**
	 * The id decides the cast, so each id must be paired with the dialog type onCreateDialog
	 * builds for it. rb is used only by id 1, as the page to load. The result is false for any id
	 * outside 1 to 5.
	 */
	public boolean applyDialogSetup(int id, Dialog dialog, int rb) {
		boolean ok = true;
		switch (id) {
		case 1:
			((HtmlDialog)dialog).loadPage(rb);
			break;

		case 2:
			((AppSelectDialog)dialog).setup(true, false, false, null);
			break;

		case 3:
			((RadioDialog)dialog).setItems(TaskerVariables.getFullVariableNames(resources));
			break;

		// Id 4 lists the variable_names_full resource after passing it through
		// starUnsupportedArgs. Id 3 lists getFullVariableNames instead.
		case 4:
			RadioDialog rdv = ((RadioDialog)dialog);
			String [] vNames = resources.getStringArray(R.array.variable_names_full);
			TaskerVariables.starUnsupportedArgs(vNames);
			rdv.setItems(vNames);
			break;

		case 5:
			((AppSelectDialog)dialog).setup(true, true, false, null);
			break;

		default:
			ok = false;
		} 
		
		return ok;		
	}

	/**
	 * Returns true only when the dialog is exactly RadioDialog, not a subclass, has a selection
	 * other than -1, and has one of the two variable-picker titles, so the caller can treat the
	 * event as handled. Every other case returns false and leaves all fields untouched.
	 */
	public boolean onVariableSelected(DialogInterface dialog, ActionArgs actionArgs) {

		boolean variableSelected = false;
		if (dialog.getClass() == RadioDialog.class) {

			RadioDialog rd = (RadioDialog) dialog;

			int vi = rd.getSelected();
			if (vi != -1) {
				int titleId = rd.getTitle();

				if (titleId == R.string.dialog_title_variable_select
						|| titleId == R.string.dialog_title_variable_select_dynamic) {

					// The target is whichever argument field has focus. With none focused, the
					// selection still counts as handled but is only logged.
					EditText currentEditText = findFocusedEditText(actionArgs);
					if (currentEditText != null) {

						variableSelected = true;

						// The dynamic picker lists only some variables, so its position is turned into
						// the variable's code first.
						if (TaskerVariables.isVariableSupported(titleId == R.string.dialog_title_variable_select_dynamic ?
								TaskerVariables.indexOfVariable(TaskerVariables.getFullVariableName(vi)) : vi)) {

							// The input type is plain text only while the name is written, then
							// set back to this saved value.
							int originalType = currentEditText.getInputType();

							currentEditText.setInputType(InputType.TYPE_CLASS_TEXT);

							// The dynamic picker replaces the field's whole text, while the full
							// picker appends to what is there.
							if (titleId == R.string.dialog_title_variable_select_dynamic) {
								currentEditText.setText(TaskerVariables.getFullVariableName(vi));
							} else {
								// if we're appending a variable to a lone '%', remove '%' first
								Editable editable = currentEditText.getText();
								String existingText = editable.toString();
								// For example, a field holding just "%" is emptied before the
								// append, while "a%" is kept and appended to.
								if (existingText.length() == 1
									&& existingText.startsWith("%"))
									editable.replace(0, 1, "");
								currentEditText.append(TaskerVariables.getVariableName(vi));
							}

							// restore input type
							currentEditText.setInputType(originalType);


							// invoke call to make cursor move to end of text.
							TaskerUtils.moveCursorToEnd(currentEditText);

						} else {
							// The field is left unchanged, yet the method still returns true.
							TaskerUtils.showErrorRes(this, R.string.variable_unavailable);
						}
					} else {
						TaskerLog.error("HasArgsEdit", "no text focus on return from variable select");
						variableSelected = true;
					}
				}
			}
		}		
		
		return variableSelected;
	}
	
	/**
	 * Meant for a subclass's onCreateOptionsMenu. It adds the help and user-guide entries that
	 * onOptionsItemSelected handles, and returns true so the menu is shown.
	 */
	public boolean addMenuItems(Menu menu, int helpStringRes) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, KEY_HELP, 0, helpStringRes).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, KEY_HELPPAGE, 0, R.string.menu_label_userguide).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
		return true;
	}

	/**
	 * Runs for dialogs wired up by attachDialogListeners. It marks no dialog showing, records the
	 * cancel and sets the window option as onUserLeaveHint does.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dialogShowing = false;
		cancelled = true;
		setWindowOption(true);
	}

	/**
	 * ContactPicker gets the first chance to build the dialog. Ids 1 to 5 fall back to local
	 * dialogs, and any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = ContactPicker.createDialog(this, id);
		if (dialog == null) {
			switch (id) {

			case 1:
				dialog = new HtmlDialog(this, 0);
				break;

			// Ids 2 and 5 share AppSelectDialog. applyDialogSetup tells them apart only by the
			// setup flags it passes.
			case 5:
			case 2:
				dialog = new AppSelectDialog(this);
				break;

			// onVariableSelected reads these two titles to decide whether the selected position
			// needs mapping and whether to replace or append.
			case 3:
				dialog = new RadioDialog(this, R.string.dialog_title_variable_select_dynamic);
				break;			

			case 4:
				dialog = new RadioDialog(this, R.string.dialog_title_variable_select);
				break;			
			}
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemId) {
		switch (itemId.getItemId()) {

		case KEY_HELPPAGE:
			TaskerUtils.startUserGuide(this, 1);
			break;

		case KEY_HELP:
			showDialog(1);
			break;

		default:
			// Items this class did not add return false, so other handlers can take them.
			return false;
		}

		return true;
	}	

	/**
	 * Runs when the user navigates away and applies the same window option as a cancelled dialog.
	 */
	@Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        setWindowOption(true);
    }	
	
}
