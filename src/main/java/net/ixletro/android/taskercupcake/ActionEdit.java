package net.ixletro.android.taskercupcake;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import unnamed.Action;
import unnamed.ActionArgBundle;
import unnamed.ActionBoolArg;
import unnamed.ActionCodeIcons;
import unnamed.ActionSpecs;
import unnamed.AppContext;
import unnamed.AppSelectDialog;
import unnamed.CalendarMonitor;
import unnamed.ComponentArg;
import unnamed.ContactPicker;
import unnamed.FileSelectDialog;
import unnamed.HtmlDialog;
import unnamed.IconSelectDialog;
import unnamed.IntActionArg;
import unnamed.PackedObject;
import unnamed.PluginIntents;
import unnamed.RingtoneHelper;
import unnamed.RadioDialog;
import unnamed.StreamCrypt;
import unnamed.BuiltinIconSelectDialog;
import unnamed.TaskerActivity;
import unnamed.TaskerData;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;
import unnamed.TipCounter;

/**
 * Activity for editing a single action: its code, label, condition and arguments.
 */
public class ActionEdit extends TaskerActivity implements OnItemSelectedListener {

	// dialog ids
	private static final int ACTION_SELECT_GRID_DIALOG = 0;
	private static final int APP_SELECT_DIALOG = 2;
	private static final int VARIABLE_SELECT_DIALOG = 4;
	private static final int FILE_SELECT_FILE = 50;
	private static final int FILE_SELECT_DIR = 51;
	private static final int TASK_SELECT_DIALOG = 52;
	private static final int ICONSET_SELECT_DIALOG = 53;
	private static final int TTS_LOCALE_SELECT_DIALOG = 54;
	private static final int ASE_SELECT_DIALOG = 55;
	private static final int MIME_SELECT_DIALOG = 56;
	private static final int PROFILE_SELECT_DIALOG = 57;
	private static final int OP_SELECT_DIALOG = 58;
	private static final int LOCATION_SELECT_DIALOG = 59;
	private static final int TITLE_SELECT_DIALOG = 60;
	private static final int CALENDAR_SELECT_DIALOG = 61;
	private static final int TIMEZONE_SELECT_DIALOG = 62;
	private static final int TTS_ENGINE_SELECT_DIALOG = 63;
	private static final int ICON_TYPE_SELECT_DIALOG = 64;
	private static final int ICON_RESOURCE_SELECT_DIALOG = 65;
	private static final int ICON_SELECT_DIALOG = 66;
	private static final int WIDGET_SELECT_DIALOG = 67;

	private Action action;
	private int actionCode;
	private boolean runMode = false;
	private boolean launching = false;
	
	private Bundle savedState;
	
	private int savedVolume = -1;

	// used in iconselect / icon file dialogs
	private String iconFilePath = null;

	// lists for the TTS engine and locale dialogs
	private static List appResolveInfos = null;
	private static List ttsLocales = null;
	private static int selectedIndex = -1;
	
	private boolean firstResume = true;
	private boolean leftApp = false;

	private String fileSuffix = null;
	private boolean[] argTextMode = new boolean[6]; // initialised to false

	// view widgets
	private LinearLayout labelLayout;
	private TextView ifLabel;
	private EditText labelEditText, lhsEditText, rhsEditText;
	private LinearLayout conditionSpecLayout;
	private CheckBox conditionCheckBox;
	private Button conditionButton;
	private ImageView typeIcon;
	private Button pluginEditButton; 
	private ImageButton varConditionButton;

	// lists for running spinners
	private List taskNames = null, profileNames = null;

	private void showEditDialog(int index) {
		editTexts[index].requestFocus();
		showDialog(VARIABLE_SELECT_DIALOG);
	}

	// activity request codes
	private static final int ACTIVITY_CHOOSE_IMAGE = 53;
	private static final int ACTIVITY_SELECT_PROFILE = 52;
	private static final int ACTIVITY_CHOOSE_PLUGIN = 51;
	
	private void launchIntent(Intent intent, int request) {
		// This is set before launching so that onPause in run mode doesn't treat the other
		// activity as the user leaving. It is cleared again on failure, because no result will
		// arrive to clear it.
		launching = true;
		try {
			startActivityForResult(intent, request);
		} catch (SecurityException e) {
			launching = false; // no result coming
			TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_permission);
		} catch(Exception e) {
			launching = false;
			TaskerUtils.showError(ActionEdit.this, e.toString());
		}
	}
		
	/**
	 * Saves the current volume of the action's stream, or restores the saved one
	 * and broadcasts the change
	 * @param muteIfTrue - save the volume if true, restore it if false
	 * @param actionCode - action code used only for id of required stream
	 */
	private void muteStream (boolean muteIfTrue, int actionCode) {

		int stream = ActionSpecs.getStreamIndex(actionCode);

		if (stream != -1) {
			AudioManager aMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (aMgr != null) {
				if (muteIfTrue) {
					// Only the first call records the volume, so repeated seek bar moves keep the
					// original level until it is restored.
					if (savedVolume == -1)
						savedVolume = aMgr.getStreamVolume(stream);
				}
				else if (savedVolume != -1) {
					TaskerUtils.broadcastVolume(this, stream);
					// The saved level is restored with no flags, and savedVolume goes back to -1,
					// meaning nothing is saved.
					aMgr.setStreamVolume(stream, savedVolume, 0);
					savedVolume = -1;
				}
			}
		}
	}

	/**
	 * In run mode only this one action is executed. Otherwise the packed action is returned
	 * together with the code passed in under "actioncode".
	 */
	private void saveAction () {
		if(runMode) {
			Action actions[] = new Action[1];
			actions[0] = action;

			ExecuteService.runMacroWithPriority(this, actions, TaskerAppWidgetConfigure.getWidgetTaskPriority(ActionEdit.this), false);
			runAndFinish();
		} else {
			Intent intent = new Intent();	
			intent.putExtra("actisss", action.toBundle(0).getBundleData());
			intent.putExtra("actionindex", actionCode);
			setResult(RESULT_OK, intent);		
			finish();
		}
	}

	/**
	 * Help button only shown when the action has a help resource
	 */
	private void updateHelpButton() {
		int helpResId = ActionSpecs.getHelpResource (action.getCode());
		helpButton.setVisibility((helpResId == -1) ? View.INVISIBLE : View.VISIBLE);
	}

	private void setUIFromAction(int rowOffset) {
		int acode = action.getCode();		

		// Codes from 1000 upward are plugins and get the plugin edit button.
		pluginEditButton.setVisibility ((acode >= 1000) ? View.VISIBLE : View.GONE);
		
		// Label
		if (action.hasLabel())
			labelEditText.setText(action.getLabel());
		else
			labelEditText.setText("");
		
		// Name
		if (acode == 35) {
			nameView.setText("Wait");
			ifLabel.setText("Until ");

			conditionCheckBox.setVisibility(View.GONE);

		} else if (acode == 37) {
			nameView.setText(action.getCodeName());
			ifLabel.setText("");

			conditionCheckBox.setVisibility(View.GONE);

		} else if (ActionSpecs.isSpeechCode(acode))  {
			TaskerUtils.showMessageRes(ActionEdit.this, R.string.message_no_tts_in_cupcake);

		} else {
			conditionCheckBox.setVisibility(View.VISIBLE);

			nameView.setText(action.getCodeName());
			ifLabel.setText("If ");

		}

		typeIcon.setImageDrawable(resources.getDrawable(
				ActionSpecs.isPlainOption(acode) ? R.drawable.settingicon : R.drawable.actionicon));


		// condition

		String rhs = "";

		int op = action.getOp();
		// Codes 35 and 37 must always have a condition. With none set, operator 1 and an lhs of
		// "%" are filled in, and validateUIValues enforces this again.
		if(op == 0 && (acode == 35 || acode == 37)) {
			op = 1;
			action.setLhsRhs("%", "");
		}

		boolean rhsVisible = !TaskerUtils.isUnaryOp(op);
		boolean checked;
		String lhs;

		// Operator 0 means no condition.
		if(op == 0) {
			lhs = "%";
			checked = false;
		} else {
			lhs = action.getLhs();
			if(rhsVisible) rhs = action.getRhs();
			checked = true;
		}

		conditionCheckBox.setChecked(checked);
		TaskerUtils.setVisible(conditionSpecLayout, checked);
		TaskerUtils.setVisible(varConditionButton, checked);

		setOperatorText(op);
		lhsEditText.setText(lhs);

		if(rhsVisible) {
			rhsEditText.setText(rhs);
			TaskerUtils.moveCursorToEnd (rhsEditText);
			rhsEditText.setVisibility(View.VISIBLE);
		} else rhsEditText.setVisibility(View.INVISIBLE);
		TaskerUtils.moveCursorToEnd(lhsEditText);

		int startPos = 0, i, limit = Integer.MAX_VALUE;

		// -1 means a full rebuild of every row. Any other value refreshes only that row and leaves
		// the rows after it untouched.
		if(rowOffset == -1) {
			// normal update
			limit = action.getArgCount();
		} else {
			// only updating single row
			startPos = rowOffset;
			limit = startPos + 1;
		}

		EditText firstEditText = null;
		// Despite its name, this ends up holding the last single-line edit field seen. A
		// multi-line string row resets it to null, so the DONE key then goes nowhere.
		for(i = startPos; i < limit; ++i) {

			int labelVis = View.GONE, rowVis = View.VISIBLE;
			int editVis = View.GONE, checkVis = View.GONE, spinnerVis = View.GONE;
			int seekBarVis = View.GONE, valueVis = View.GONE;
			int toggleVis = View.GONE, iconVis = View.GONE, optionVis = View.GONE;

			// ensure row views hidden for sparse args
			if(i < action.getArgCount()) {

				labelViews[i].setText(action.getArgName(i));

				labelVis = View.VISIBLE;

				switch(action.getArgType(i)) {

				case 0: // number
					IntActionArg numArg = action.getNumberArg(i);

					int value;
					boolean isLiteral = numArg.isLiteral();
					if(isLiteral)
						value = numArg.getValue();
					else
						value = ActionSpecs.getParamDefault(acode, i);

					int strArrayId = ActionSpecs.getChoicesArray(acode, i);

					if(strArrayId != -1) {

						// Spinner...

						int paramPosition; // for spinner selected position
						if (acode  == 820) {
							int flags = value;
							// The stored value is a bit set, and only its low two bits pick the
							// spinner row. The row is the value masked to those bits: 0 gives 0, 1
							// gives 1, 2 gives 2, 3 gives 3, and 7 also gives 3. Spinner 0 is
							// always used here, whatever the row index.
							paramPosition = (flags & 1) > 0 ? ((flags & 2) > 0 ? 3 : 1) : ((flags & 2) > 0 ? 2 : 0);

							initSpinner(0, R.array.actionedit_array_action_choices_stay_on, paramPosition);

						} else {
							paramPosition = value;

							initSpinner(i, strArrayId, paramPosition);
						}

						spinnerVis = View.VISIBLE;


					} else {
						if(ActionSpecs.isParamUnlimited(acode, i)) {

							toggleVis = runMode ? View.GONE : View.VISIBLE;

							if(argTextMode[i]) {

								editTexts[i].setLines(1);
								editTexts[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
								if(numArg.isVariable()) editTexts[i].setText(numArg.getVariable());
								else editTexts[i].setText("%");
								TaskerUtils.moveCursorToEnd(editTexts[i]);

								editVis = View.VISIBLE;

							} else {

								// seekbar stuff
								int max = ActionSpecs.getParamMax(acode, i);
								// The first argument of a stream action is a volume. Its max comes
								// from the device, and it is 0 when there is no audio manager.
								if(ActionSpecs.getStreamIndex(acode) != -1 && i == 0) {
									AudioManager aMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
									if (aMgr == null) {
										TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_no_audio_manager);
										max = 0;
									} else {
										int streamType = ActionSpecs.getStreamIndex(acode);
										max = aMgr.getStreamMaxVolume(streamType);
										if (!isLiteral)
											value = aMgr.getStreamVolume(streamType);
									}
								} else if(acode == 130 && !isLiteral) {
									value = 5; // default
								} else if(acode == 810 && !isLiteral) {
									ContentResolver cResolver = getContentResolver();
									if (null != cResolver) {
										try {
											value = Settings.System.getInt(
													cResolver,
													"screen_brightness"
											);
										} catch (Settings.SettingNotFoundException e) {
										}
									}
								}

								int extra = ActionSpecs.getParamExtra(acode, i);
								// The seek bar runs from 0, so it is shifted down by the
								// parameter's extra, which acts as its minimum. For example, extra
								// 1, max 10 and value 3 give a bar max of 9, progress 2 and a
								// shown value of 3.
								seekBars[i].setMax((extra == Integer.MIN_VALUE) ? max : max - extra);
								seekBars[i].setProgress((extra == Integer.MIN_VALUE) ? value : value - extra);
								this.textViews[i].setText(Integer.toString(value));

								seekBarVis = valueVis = View.VISIBLE;
							}

						} else {
							editTexts[i].setLines(1);
							editTexts[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});

							IntActionArg actNum = action.getNumberArg(i);
							if(actNum.isVariable()) editTexts[i].setText(actNum.getVariable());
							else if(actNum.isLiteral()) editTexts[i].setText(Integer.toString(actNum.getValue()));
							else {
								// Codes 116 and 118 show 80 when the number is not set at all.
								if(acode == 118 || acode == 116) editTexts[i].setText("80");
								else editTexts[i].setText("");
							}
							editTexts[i].setImeOptions(EditorInfo.IME_ACTION_NEXT);
							firstEditText = editTexts[i];
							editVis = View.VISIBLE;
						}
					}

					break;

				case 1: // string
					String paramType = ActionSpecs.getParamName(acode, i);

					String strValue = action.getStringArg(i).getValue();

					int inputType;

					if (paramType.equals ("c") || paramType.equals ("p")) {
						inputType = InputType.TYPE_CLASS_PHONE;

					} else if (paramType.equals ("w") || paramType.equals ("a") || paramType.equals ("m")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

					} else if (paramType.equals ("let")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

					} else if (paramType.equals ("var")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;

						// An empty variable field starts with "%", except for argument 1 of codes
						// 415 and 416.
						if (strValue.length() == 0) {
							// actions 415 and 416 keep an empty second arg
							if(!(
								(acode == 415 || acode == 416) &&
								(i == 1)
							)) strValue = "%"; 
						}

					} else if (paramType.equals ("s")) {
						inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

					} else {
						inputType = InputType.TYPE_CLASS_TEXT;
					}

					if (
							paramType.equals ("act") || paramType.equals ("a") ||
							paramType.equals("p") || paramType.equals("pv") ||
							paramType.equals ("f") || paramType.equals ("d") ||
							paramType.equals ("m") || paramType.equals("i") ||
							paramType.equals("b") ||
							paramType.equals("l") ||
							paramType.equals("r") ||
							paramType.equals("mime") ||
							paramType.equals("prof") ||
							paramType.equals("rtn") ||
							paramType.equals("cloc") ||
							paramType.equals("ctit") ||
							paramType.equals("ccal") ||
							paramType.equals("tz")
					) optionVis = View.VISIBLE;

					int editLines = ActionSpecs.getParamType(acode, i);

					if (editLines > 1)
						inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

					editTexts[i].setLines(editLines);

					// set length 8 hexcolor field
					if (
					acode == 15 && i == 0 &&
						(strValue == null || strValue.length() < 8)
					) {
						editTexts[i].setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
					}

					editTexts[i].setText(strValue);
					editTexts[i].setInputType(inputType);

					firstEditText = (editLines == 1) ? editTexts[i] : null;

					editTexts[i].setImeOptions(EditorInfo.IME_ACTION_NEXT);

					editTexts[i].setHint(!ActionSpecs.isParamRequired(acode, i) ?
						getString(R.string.word_optional) : "");

					TaskerUtils.moveCursorToEnd (editTexts[i]);
					editVis = View.VISIBLE;

					break;

				case 2: // app
					ComponentArg compArg = action.getAppArg(i);

					// application selection
					Drawable appIcon = null;
					if (compArg.hasComponent()) {
						this.textViews[i].setText(compArg.getAppLabel());
						appIcon = compArg.getIcon(getPackageManager());
						valueVis = View.VISIBLE;
					}

					if(appIcon == null) {
						iconViews[i].setImageResource(R.drawable.zzh_icon_icon);
					} else {
						iconViews[i].setImageDrawable(appIcon);
					}

					iconVis = View.VISIBLE;

					break;

				case 3: // boolean
					ActionBoolArg boolArg = action.getBoolArg(i);

					if (ActionSpecs.isPlainOption(acode) && i == 0) {
						int choicesId = R.array.actionedit_array_action_choices_bool_value;
						int selection = 0;
						if (boolArg.isSet()) selection = boolArg.getValue();
						initSpinner(0, choicesId, selection);

						spinnerVis = View.VISIBLE;

					} else {

						// When unset, the box starts checked for argument 2 of alert codes and for
						// code 443.
						boolean def = (i == 2 && ActionSpecs.isAlertCode(acode)) || acode == 443;
						checkBoxes[i].setChecked(boolArg.isSet() ? boolArg.isOn() : def);	

						checkVis = View.VISIBLE;
					}

					break;
				case 4: // icon
					loadParameterIcon(action, i);
					iconVis = View.VISIBLE;
					break;

				case 5: // plugin bundle
					ActionArgBundle bundle = action.getBundleArg(i);
					this.textViews[i].setText(bundle.getBlurb());
					valueVis = View.VISIBLE;

					break;
				default:
					TaskerLog.error("ActionEdit", "setUIFromAction: bad arg type");
					break;}

			} // if not missing arg

			// special case extra condition

			if((acode == 442 && i == 1 && spinners[0].getSelectedItemPosition() == 0) ||
				(acode == 444 && i == 1 && spinners[0].getSelectedItemPosition() != 1)) {
				rowVis = View.GONE;
			}

			labelViews[i].setVisibility(labelVis);
			this.textViews[i].setVisibility(valueVis);
			editTexts[i].setVisibility(editVis);
			varButtons[i].setVisibility(editVis);

			iconViews[i].setVisibility(iconVis);
			checkBoxes[i].setVisibility(checkVis);
			spinners[i].setVisibility(spinnerVis);
			seekBars[i].setVisibility(seekBarVis);
			plusButtons[i].setVisibility(seekBarVis);
			swapButtons[i].setVisibility(toggleVis);
			chooseTextButtons[i].setVisibility(optionVis);

			argLayouts[i].setVisibility(rowVis);

		} // each arg

		// Only the final candidate gets DONE; the earlier edit fields keep NEXT.
		if(firstEditText != null) firstEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// hide any remaining rows
		if(rowOffset == -1)
			for(; i < 6; ++i)
				argLayouts[i].setVisibility(View.GONE);

		updateHelpButton();
	} // end of setUIFromAction


	/**
	 * Save UI component values to the current action
	 */
	private void saveUIToAction() {

		int acode = action.getCode();

		SharedPreferences stateyPrefs = getSharedPreferences("net.ixletro.android.tasker.statey", 0);
		// values are only written when "vdd" or "idt" is missing or "vdd" is the later one
		if(
				!stateyPrefs.contains("vdd") ||
				!stateyPrefs.contains("idt") ||
				stateyPrefs.getLong("vdd", -1) > stateyPrefs.getLong("idt", -1)
		) {
			// label
			action.setLabel(TaskerUtils.getTrimmedText(labelEditText));

			int condOp = conditionCheckBox.isChecked() ? getSelectedOperator() : 0;
			action.setOp(condOp);
			if(condOp != 0)
				action.setLhsRhs(TaskerUtils.getTrimmedText(lhsEditText), TaskerUtils.getTrimmedText(rhsEditText));

			// args
			for(int i = 0; i < action.getArgCount(); ++i) {
				switch(action.getArgType(i)) {
				case 0:
					if(argTextMode[i]) {
						IntActionArg numArg = action.getNumberArg(i);
						numArg.setVariable(TaskerUtils.getTrimmedText(editTexts[i]));
					} else {
						// Integer.MAX_VALUE is a sentinel for "don't overwrite the number". It
						// stays set when the text was stored as a variable instead, as below.
						int result = Integer.MAX_VALUE;

						// This is the inverse of the bit mapping in setUIFromAction. Spinner rows
						// 1 to 3 store that same number as flags, and any other row stores 0.
						if (acode == 820) {
							switch (spinners[i].getSelectedItemPosition()) {
							case 1: result = 1; break;
							case 2: result = 2; break;
							case 3: result = 3; break;
							default: result = 0; break;
							} 
						} else if(ActionSpecs.getChoicesArray(acode, i) != -1)
							result = spinners[i].getSelectedItemPosition();
						else if(ActionSpecs.isParamUnlimited(acode, i)) {
							result = seekBars[i].getProgress();
							int extra = ActionSpecs.getParamExtra(acode, i);
							// This adds back the offset removed when the bar was filled. It must
							// stay the mirror of setUIFromAction and onProgressChanged, or the
							// saved value will be off by the extra.
							if(extra > Integer.MIN_VALUE) result += extra;
						} else {
							String str = TaskerUtils.getTrimmedText(editTexts[i]);
							if(str.length() == 0) result = 0;
							else {
								Integer val = TaskerUtils.parseInteger(str);
								if(val == null) {
									IntActionArg numArg = action.getNumberArg(i);
									numArg.setVariable(str);
								} else result = val;
							}
						}

						if(result != Integer.MAX_VALUE)
							action.setArgNumber(i, result);
					}
					break;

				case 1:
					String strvalue = TaskerUtils.getTrimmedText(editTexts[i]);

					String paramType = ActionSpecs.getParamName(acode, i);

					// Argument 2 of code 699 gets ".wav" appended unless it already has that
					// extension, so "rec" is saved as "rec.wav".
					if(acode  == 699 && i == 2) {
						// ensure ends in .wav suffix
						String ext = TaskerUtils.getFileExtension(strvalue, false);
						if(!ext.equals("wav"))
							strvalue += ".wav";
					} else if(paramType.equals("k") && strvalue.length() == 0) {
						// default key
						strvalue = StreamCrypt.getDefaultKeyName();
					} else if(paramType.equals("d") || paramType.equals("f") ) {
						// Paths are stored without the external storage prefix, in the same way as
						// image picks in onActivityResult.
						strvalue = TaskerUtils.stripExternalStoragePath(strvalue);
					}

					action.setArgString(i, strvalue);

					break;

				// These types are written into the action when picked: app and icon in onDismiss,
				// and plugin bundles in onActivityResult.
				case 2:
				case 4:
				case 5:
					// already applied to the action when chosen
					break;

				case 3:

					// special case
					if(ActionSpecs.isPlainOption(acode) && i == 0) {
						// A plain option's first boolean is stored as the spinner position.
						// setUIFromAction reads it back with getIntValue.
						action.setArgFlag(i, spinners[i].getSelectedItemPosition());
					} else {
						action.setArgBoolean(i, checkBoxes[i].isChecked());
					}

					break;
				default:
					TaskerLog.error("ActionEdit", "onClick: bad arg type");
					break;
				}
			}
		}
	}

	private void setOperatorText(int n) {
		String[] opStrings = resources.getStringArray(R.array.condition_operators);
		conditionButton.setText(opStrings[n]);
	}

	private int getSelectedOperator () {

		String[] opStrings = resources.getStringArray(R.array.condition_operators);
		// The operator is the index of the button text in condition_operators, or -1 if no entry
		// matches. The long operator list shown in the dialog uses the same indexes.
		return TaskerUtils.indexOfString(conditionButton.getText().toString(), opStrings);
	}

	private boolean validateUIValues() {
		int acode = action.getCode();

		int condOp = conditionCheckBox.isChecked() ? getSelectedOperator() : 0;

		if(condOp == 0) {
			if(acode == 35 || acode == 37) {
				TaskerUtils.showError(this, "please enter a condition");
				return false;
			}
		} else {
			String lhs = TaskerUtils.getTrimmedText(lhsEditText);

			// The lhs must be "%" followed by at least one character, and it must have valid
			// variable syntax.
			if(!lhs.startsWith("%")) {
				TaskerUtils.showError(this, "please enter a variable name for the condition");
				return false;
			} else if(lhs.length() == 1) {
				TaskerUtils.showError(this, "please enter a variable name for the condition");
				return false;
			} else if(!TaskerVariables.containsVariableSyntax(lhs)) {
				TaskerUtils.showErrorRes(this, R.string.err_bad_variable_name);
				return false;
			}

			if(!TaskerUtils.isUnaryOp(condOp)) {
				String rhs = TaskerUtils.getTrimmedText(rhsEditText);
				if(rhs.length() == 0) {
					TaskerUtils.showError(this, "please enter a value for the condition right-hand-side");
					return false;
				}
			}
		}

		// prevent very short screen timeout
		if(acode == 812 && 
				seekBars[0].getProgress() < 7 && 
				seekBars[1].getProgress() == 0 &&
				seekBars[2].getProgress() == 0 && 
				!argTextMode[0] &&
				!argTextMode[1] &&
				!argTextMode[2] 
		) {
			TaskerUtils.showError(this, "screen timeout must be at least 7 seconds");
			return false;
		}

		if (acode == 119) {

			// need exactly one of address and lat/long
			String addr = TaskerUtils.getTrimmedText(editTexts[1]);
			String latLong = TaskerUtils.getTrimmedText(editTexts[2]);
			boolean empty = TextUtils.isEmpty(addr),
			emptyLatLong = TextUtils.isEmpty(latLong);

			// Exactly one of the two fields must be filled. Both empty and both filled are
			// rejected.
			if ((empty && emptyLatLong) || (!empty && !emptyLatLong)){
				TaskerUtils.showError(
						this, "please specify exactly one of Address or Lat/Long"
				);
				return false;
			}

			int displayMode = spinners[0].getSelectedItemPosition();

			if ((!empty) && displayMode == 1) {
				TaskerUtils.showError(
						this, "an Address cannot be used with StreetView mode"
				);
				return false;
			}

			// This is true only when the zoom bar, argument 3, is above its lowest position.
			if (
				(!argTextMode[3]) &&
					(seekBars[3].getProgress() + 1 > 1)
			){

				if (displayMode == 2) {
					TaskerUtils.showError(this, "zoom not possible with Navigate mode");
					return false;
				}

				if (!empty) {
					TaskerUtils.showError(this, "zoom not possible with an Address");
					return false;
				}

			}
		}

		for(int i = 0; i < action.getArgCount(); ++i) {

			String prefix = TaskerUtils.getTrimmedText(labelViews[i]) + " ";
			EditText et = editTexts[i];

			switch(action.getArgType(i)) {
			case 0:
				int value = Integer.MAX_VALUE;
				if(ActionSpecs.isParamUnlimited(acode, i)) {
					if(!argTextMode[i]) {
						value = seekBars[i].getProgress();
						int extra = ActionSpecs.getParamExtra(acode, i);
						if(extra > Integer.MIN_VALUE) value += extra;
					} else {
						// A number argument in text mode must not be empty.
						if(et.length() == 0) {
							TaskerUtils.showError(this, prefix + getString(R.string.aeedit_err_zerolengthstring));
							return false;
						}
					}
				} else if(ActionSpecs.getChoicesArray(acode, i) != -1) {
					// uses list - will be within range
				} else if(acode == 888) {
					// not checked
				} else {
					if(et.length() == 0) {
						TaskerUtils.showError(this, prefix + getString(R.string.err_zero_length_num));
						return false;
					} else {
						String str = TaskerUtils.getTrimmedText(et);
						// Text with variable syntax is accepted without any range check.
						if(!TaskerVariables.isVariableSyntax(str)) {
							Integer val = TaskerUtils.parseInteger(str);

							if(val == null) {
								TaskerUtils.showError(this, prefix +": not numeric and not a variable");
								return false;
							} else value = val;
						}

					}
				}

				// Variables and spinner choices leave value at MAX_VALUE, so they skip the range
				// check. The parameter's extra serves as the minimum. For example, extra 1 and max
				// 10 give the error range "(1-10)".
				if(value != Integer.MAX_VALUE) {

					int max = ActionSpecs.getParamMax(acode, i);
					int min = ActionSpecs.getParamExtra(acode, i);

					if(value < min || value > max) {
						TaskerUtils.showError(this, prefix + getString(R.string.aeedit_err_int_out_of_bounds) + " (" + min + "-" + max + ")");
						return false;
					}
				}
				break;

			case 1:

				if(et.length() == 0) {
					if(ActionSpecs.isParamRequired(acode, i)) {
						TaskerUtils.showError(this, prefix + getString(R.string.aeedit_err_zerolengthstring));
						return false;
					}
				} else {
					String str = TaskerUtils.getTrimmedText(et);

					// special cases

					String paramType = ActionSpecs.getParamName (acode, i);


					if(paramType.equals("v")) {

						if(ActionSpecs.parseLongList(str) == null) {
							TaskerUtils.showError(
									this,
									prefix +
									getString(R.string.aeedit_err_vibrate_pattern_format)
							);
							return false;
						}

					} else if(paramType.equals("act")) {
						// The label must map to a known action code, and that code must not be in
						// the optional list.
						int acTypeCode = ActionSpecs.getCodeForLabel(str);
						if(acTypeCode == -1) {
							TaskerUtils.showErrorRes(this, R.string.aeedit_err_bad_action);
							return false;
						} else 
							if (ActionSpecs.isInOptionalList(acTypeCode)) {
								TaskerUtils.showError(this, " action " + str + " can't be queried");
								return false;
							}

					} else if (acode  == 109) { 
						// show warning if jpeg or png not specified
						if (
								(!str.startsWith("content://")) &&
								(!str.endsWith(".jpg")) &&
								(!str.endsWith(".png")) &&
								(!str.endsWith(".jpeg")) &&
								(!str.endsWith(".JPG")) &&
								(!str.endsWith(".PNG")) &&
								(!str.endsWith(".JPEG")) 
						) {
							TaskerUtils.showWarningRes(ActionEdit.this, R.string.aeedit_err_wallpaper_filetype);
						}
					} else if(paramType.equals("var")) {
						// Built-in variable names are refused except for code 590.
						if (
								(TaskerVariables.isVariableName(str)) &&
								(acode != 590)
						) {
							TaskerUtils.showErrorRes(ActionEdit.this, R.string.aeedit_err_builtin_var);
							return false;
						} else {
							if(!TaskerVariables.isVariableSyntax(str)) {
								TaskerUtils.showErrorRes(this, R.string.err_bad_variable_name);
								return false;
							}
						}
					}
				}
				// This runs before saveUIToAction, so the text without ".jpg" is what gets saved.
				if(ActionSpecs.isAlertCode(acode) && i == 0) {
					String candidate = TaskerUtils.getTrimmedText(et);
					String suffix = ".jpg";
					if(candidate.endsWith(suffix)) {
						TaskerUtils.showWarning(this, prefix + getString(R.string.aeedit_warn_jpg_suffix));

						candidate = candidate.substring(0, candidate.length() - suffix.length());
						et.setText(candidate);
					}
				}
				break;

			case 2:
				ComponentArg appArg = action.getAppArg(i);
				if(!appArg.hasComponent()) {
					TaskerUtils.showError(this, prefix + getString(R.string.aeedit_err_noappselected));
					return false;
				}
				break;

			case 5:
				ActionArgBundle bundle = action.getBundleArg(i);
				if(!bundle.hasExtras()) {
					TaskerUtils.showError(this, "no plugin configuration data");
					return false;
				}
				break;

			case 3:
			case 4:
				// not possible wrong
				break;
			default:
				TaskerLog.error("ActionEdit", "validateUIValues: bad arg type");
				break;
			}
		}

		if (acode  == 545) {
			// validate min/max values if both entered
			Integer minDistance =
			TaskerUtils.parseInteger(TaskerUtils.getTrimmedText(editTexts[1])), 
			minInterval = TaskerUtils.parseInteger(TaskerUtils.getTrimmedText(editTexts[2]));
			// This comparison happens only when both fields parse as integers; variables skip it.
			// For example, 10 and 5 is rejected, and so is 5 and 5.
			if ((minDistance != null) && (minInterval != null))
				if (minDistance >= minInterval) {
					TaskerUtils.showError(this, "Min must be smaller than Max");
					return false;
				}
		} else if (acode  == 567) {
			String prompt = TaskerUtils.getTrimmedText(editTexts[0]);

			if (prompt.length() > 0) {
				// one or two parts separated by '/', each a number or a variable

				String [] bits = prompt.split(Pattern.quote("/"));

				// The start and end checks are needed because split drops trailing empty strings,
				// so "5/" would otherwise pass as a single part.
				if (
					(prompt.endsWith("/")) ||
					(prompt.startsWith("/")) ||
					(
						(bits.length < 1) ||
						(bits.length > 2)
					)
				) {
					TaskerUtils.showError(this, "bad In / For specification: " + prompt);
					return false;
				}

				for (int i = 0; i < bits.length; i++) {
					String bit = bits[i].trim();

					if (
							(TextUtils.isEmpty(bit)) ||

							(
								(TaskerUtils.parseInteger(bit) == null) &&
								(!TaskerVariables.isVariableSyntax(bit))
							)
					) {
						TaskerUtils.showError(this, "bad In / For specification: " + bit);

						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * load profile names if not already loaded
	 * @return false if the data file couldn't be read
	 */
	private boolean loadProfileNames() {
		boolean success = true;
		if(profileNames == null) {
			TaskerData data = new TaskerData(this);
			// The device data file is read at most once per list, then the names are cached. A
			// read failure leaves the list null so that a later call tries again.
			boolean readSuccess = data.readDevice(this, prefs.getString("prRF", "autobackup.xml"));
			if(readSuccess) profileNames = data.getProfileNames();
			else {
				TaskerUtils.showWarningRes(ActionEdit.this, R.string.warn_read_datafile);
				success = false;
			}
		}
		return success;
	}

	/**
	 * load task names if not already loaded
	 * @return false if the data file couldn't be read
	 */
	private boolean loadTaskNames() {
		boolean success = true;
		if(taskNames == null) {
			TaskerData data = new TaskerData(this);
			boolean readSuccess = data.readDevice(this, prefs.getString("prRF", "autobackup.xml"));
			if(!readSuccess) {
				TaskerUtils.showWarningRes(ActionEdit.this, R.string.warn_read_datafile);
				success = false;
			} else {
				taskNames = new ArrayList();
				data.insertSortedNames(taskNames, null);
			}
		}
		return success;
	}

	/**
	 * Validates UI values and writes them to the action.
	 * Also saves the action and finishes, if OK
	 */
	private boolean validateAndSave() {
		boolean retVar = false;

		if(validateUIValues()) {
			saveUIToAction();
			saveAction();
			retVar = true;
		}
		return retVar;
	}

	/**
	 * Launch the plugin's edit activity for the current action
	 */
	private void launchPluginEdit() {

		Intent pluginIntent = PluginIntents.getEditIntent(action.getCode(), getString(R.string.tasker_name));			
		if (pluginIntent == null) {
			TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_missing_plugin);
		} else {

			// populate intent from action's plugin args
			ActionArgBundle bundle = action.getBundleArg(0);

			if(bundle.hasExtras())
				pluginIntent.putExtras(bundle.resolveVariables(null, null));

			launchIntent(pluginIntent, ACTIVITY_CHOOSE_PLUGIN);
		}
	}

	private void initArgTextModes() {
		for(int i = 0; i < action.getArgCount(); ++i) {
			// A number argument that already holds a variable starts in text mode.
			argTextMode[i] = (action.getArgType(i) == 0 && action.getNumberArg(i).isVariable());
		}
	}

	private String getSecondArgText() {
		return TaskerUtils.getTrimmedText(editTexts[1]);
	}

	/**
	 * Exit via the execute service.
	 * No result is returned.
	 */
	private void runAndFinish() {
		ExecuteService.start(this);
		finish();	
	}

	private void pickImage () {
		Intent i = new Intent (Intent.ACTION_PICK);
		i.setType("image/*");
		launchIntent(i, ACTIVITY_CHOOSE_IMAGE);
	}

	/**
	 * return focused field, including the condition fields
	 */
	public EditText getFocusedTextField() {
		// Argument edit fields are checked first, then the two condition fields.
		EditText retVar = super.findFocusedEditText(action);
		if(retVar != null) return retVar;

		View focusView = getWindow().getCurrentFocus();
		if(focusView != null) {
			if(focusView.equals(lhsEditText)) return lhsEditText;
			else if(focusView.equals(rhsEditText)) return rhsEditText;
		}
		return null;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode==ACTIVITY_CHOOSE_IMAGE) {
			if (resultCode == RESULT_OK) {

				Uri uri = intent.getData();
				String imagePath = TaskerUtils.queryColumn(
						getContentResolver(), uri, MediaStore.MediaColumns.DATA
				);

				if(imagePath==null) TaskerUtils.showError(this, "couldn't find image");
				else {
					imagePath = TaskerUtils.stripExternalStoragePath(imagePath);

					editTexts[pendingDialogId].setText(imagePath);
				}
			}
		} else if (ContactPicker.isContactPickRequest(requestCode)) {
			int acode = action.getCode(); 
			int type;

			// The contact data type passed to the picker depends on the action code: 95 and 99 use
			// 2, 41 uses 1, and all others use 0.
			if (acode == 95 || acode == 99)
				type = 2;
			else if (acode == 41)
				type = 1;
			else
				type = 0;

			if (!ContactPicker.onActivityResult(requestCode, resultCode, intent, getContentResolver(), editTexts[pendingDialogId], type, true)) {
				TaskerUtils.showWarning(this, "sorry, couldn't access contact data");
			} 
		} else if (requestCode == ACTIVITY_SELECT_PROFILE) {
			if (resultCode == RESULT_OK) {
				// This uses the same mask as the picker launch in pickValueForArg, so the title is
				// looked up with the same type.
				int mask = ActionSpecs.getFlagMask(spinners[0].getSelectedItemPosition());
				Uri uri = RingtoneHelper.getPickedUri(intent.getExtras());
				TaskerLog.debug("ActionEdit", "got: " + uri);

				String title = RingtoneHelper.uriToTitle(this, mask, uri);
				TaskerLog.debug(
						"ActionEdit",
						"got title: " + title
				);
				if (title == null) title = "";

				editTexts[pendingDialogId].setText(title);
			}
		} else if (requestCode == ACTIVITY_CHOOSE_PLUGIN) {
			if (resultCode == RESULT_OK) {

				Bundle extras;

				if (intent == null) {
					TaskerLog.debug("ActionEdit",
							"onActivityResult: null intent back"
					);
					extras = null;
				} else
					extras = intent.getExtras();

				if (extras == null) {
					extras = new Bundle();
				} else {
					TaskerLog.debug(
							"ActionEdit",
							"plugin: has extras"
					);

					// The extras are flattened out of the sub-bundle into the top level. The
					// marker lets later code know they were unpacked.
					if (extras.containsKey("com.twofortyfouram.locale.intent.extra.BUNDLE")) {
						TaskerLog.debug(
								"ActionEdit",
								"deconstruct com.twofortyfouram.locale.intent.extra.BUNDLE"
						);

						Bundle sub = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
						extras.putAll(sub);
						extras.remove("com.twofortyfouram.locale.intent.extra.BUNDLE");
						// mark that the extras were unpacked from a sub-bundle
						extras.putBoolean("net.ixletro.android.tasker.subbundled", true);	
					}

					try {
						Set<String> keys = extras.keySet();

						if (keys != null && !keys.isEmpty()) {

							Iterator<String> iterator = keys.iterator();
							// Null keys are collected first so that the key set isn't modified
							// while it is being iterated.
							List<String > nullKeys = new ArrayList<String >();

							if (iterator != null) {
								while(iterator.hasNext()) {
									String key = iterator.next();

									if (extras.get(key) == null) {
										nullKeys.add(key);
									}
								}
							}

							// replace null values with a marker string
							for(
									String nullKey :
									nullKeys
							) {
								// This stores the text "<null>" in place of each null value.
								extras.remove(
										nullKey
								);

								extras.putString(
										nullKey,
										"<null>"
								);
							}
						}

					} catch (Exception e) {
						TaskerLog.error("ActionEdit",
								"exception iterating plugin bundle: " + e.toString()
						);
					}
					TaskerUtils.logBundle("processed plugin bundle", extras);

				}

				// pendingDialogId is 0 when coming from the plugin edit button, so the bundle lands
				// in the first argument.
				action.setArgBundle(pendingDialogId, extras);
				setUIFromAction(pendingDialogId);

			} else if (resultCode == RESULT_CANCELED) {
				TaskerLog.debug("ActionEdit", "Cancelled");
			} else {
				TaskerLog.debug("ActionEdit", "R: " + resultCode);
			}
		}
		// Any result, including a cancelled one, ends the pending launch.
		launching = false;
	}


	private void pickValueForArg(int index) {
		editTexts[index].requestFocus();

		String paramName = ActionSpecs.getParamName(action.getCode(), index);

		if(paramName.equals("f")) {
			if (TaskerUtils.getMountedStorage() == null) {
				TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_nosd);
			} else {
				pendingDialogId = index;
				// Code 422 limits file selection to ".zip"; onDismiss clears the suffix.
				if(action.getCode() == 422) fileSuffix = ".zip";
				showDialog(FILE_SELECT_FILE);
				TipCounter.count(this, 0, R.string.tip_long_click_select_dir, 1);	
			}
		} else if(paramName.equals("b")) {
			pendingDialogId = index;

			pickImage();

		}  else if(paramName.equals("cloc")) {
			// The calendar lists are filtered by the text of argument 2.
			if(
					CalendarMonitor.getEventLocations(
							getContentResolver(),
							getSecondArgText()
					).size() 
			> 0) {
				showDialog (LOCATION_SELECT_DIALOG);
				pendingDialogId = index;
			} else TaskerUtils.showWarningRes(ActionEdit.this, R.string.warn_no_calendar_locs);
		}  else if(paramName.equals("tz")) {
			pendingDialogId = index;

			showDialog(TIMEZONE_SELECT_DIALOG);

		} else if(paramName.equals("ctit")) {
			if(
					CalendarMonitor.getEventTitles(
							getContentResolver(),
							getSecondArgText()
					).size()
					> 0) {
				showDialog (TITLE_SELECT_DIALOG);
				pendingDialogId = index;
			} else TaskerUtils.showWarningRes(ActionEdit.this, R.string.warn_no_calendar_tits);
		}  else if(paramName.equals("ccal")) {
			if(
					CalendarMonitor.getCalendarNameMap(
							getContentResolver(),
							-1, 
							true,
							false
					).size()
					> 0) {
				showDialog (CALENDAR_SELECT_DIALOG);
				pendingDialogId = index;
			} else TaskerUtils.showWarningRes(ActionEdit.this, R.string.warn_no_calendars);
		} else if(paramName.equals("r")) {
			showDialog (ASE_SELECT_DIALOG);
			pendingDialogId = index;
		} else if(paramName.equals("mime")) {
			showDialog (MIME_SELECT_DIALOG);
			pendingDialogId = index;
		} else if(paramName.equals("act")) {
			// select action
			showDialog(ACTION_SELECT_GRID_DIALOG);
			pendingDialogId = index;
		} else if(paramName.equals("d")) {
			// select directory

			if (TaskerUtils.getMountedStorage() == null) {
				TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_nosd);
			} else {
				showDialog(FILE_SELECT_DIR);
				pendingDialogId = index;
			}

		} else if(paramName.equals("i")) {
			showDialog(ICONSET_SELECT_DIALOG);

			pendingDialogId = index;
		} else if (paramName.equals("rtn")) {
			pendingDialogId = index;
			Intent intent = RingtoneHelper.createRingtoneIntent(
					ActionSpecs.getFlagMask(
							spinners[0].getSelectedItemPosition()
					)
			);


			launchIntent(intent, ACTIVITY_SELECT_PROFILE);			
		} else if (paramName.equals("a")) {
			if(!TaskerAppWidgetConfigure.getWidgetNameList(this).isEmpty()) {
				showDialog(WIDGET_SELECT_DIALOG);
				pendingDialogId = index;
			} else
				TaskerUtils.showWarning(this, "no named widgets on homescreen.");
		} else if (paramName.equals("l")) {
			// nothing to pick
		} else if (paramName.equals("p") || paramName.equals("pv")) {
			if (ContactPicker.showPicker(this, false)) {
				pendingDialogId = index;
				launching = true;	
			}
		}  else if (paramName.equals("prof")) {
			if(loadProfileNames()) {
				if (profileNames.size() == 0)
					TaskerUtils.showToast(ActionEdit.this, "No named profiles exist.");
				else {
					pendingDialogId = index;
					showDialog(PROFILE_SELECT_DIALOG);
				}
			}
		} else if (paramName.equals("m")) {
			if (loadTaskNames()) {
				if(taskNames.size() > 0) {
					showDialog(TASK_SELECT_DIALOG);
					pendingDialogId = index;
				} else TaskerUtils.showToastRes(this, R.string.actionedit_no_tasks_defined);
			}
		}
	}

	@Override
	public void onClick(View view) {

		// each arg
		for(int i = 0; i < 6; ++i) {
			if(view == iconViews[i]) {
				if(action.getArgType(i) == 2) {
					// component
					showDialog(APP_SELECT_DIALOG);
					pendingDialogId = i;
				} else if(action.getArgType(i) == 4) {
					pendingDialogId = i;
					int acode = action.getCode();
					// These four codes skip the icon type choice and go straight to resource
					// selection.
					if(acode != 525 && acode != 538 && acode != 536 && acode != 523) {
						showDialog(ICON_TYPE_SELECT_DIALOG);
					} else {
						showDialog(ICON_RESOURCE_SELECT_DIALOG);
					}
				}
				return;
			} else if(view == chooseTextButtons[i]) {
				pickValueForArg(i);
				return;
			} else if(view == varButtons[i]) {
				showEditDialog(i);
				return;
			} else if(view == plusButtons[i]) {
				seekBars[i].incrementProgressBy(1);
				return;
			} else if(view == swapButtons[i]) {
				// Toggling text mode rebuilds only this row.
				argTextMode[i] = !argTextMode[i];
				setUIFromAction(i);
				if (argTextMode[i]) {
					editTexts[i].requestFocus();
				}
				return;
			} else if(view == checkBoxes[i]) {
				int actionCode = action.getCode();
				if(actionCode == 810) {
					TipCounter.count(this, 1, R.string.tip_brightness_safeguard, 1);
				} else if(actionCode == 41) {
					if(!TaskerUtils.hasContentProvider(getPackageManager(), "sms"))
						TipCounter.count(this, 1, R.string.tip_no_sms_app, 1);
				}
			}
		}

		if(nameView.equals(view)) {
			showDialog(ACTION_SELECT_GRID_DIALOG);
			pendingDialogId = -1;
		} else if(conditionCheckBox.equals(view)) {

			// condition check

			boolean checked = conditionCheckBox.isChecked();
			TaskerUtils.setVisible(conditionSpecLayout, checked);
			TaskerUtils.setVisible(varConditionButton, checked);

			if(checked) {
				// Checking the box with no operator stores operator 1 directly on the action.
				if(action.getOp() == 0) {
					int defOp = 1;
					setOperatorText(defOp);
					action.setOp(defOp);
				}

				lhsEditText.requestFocus();

			}
		} else if(conditionButton.equals(view)) {
			showDialog(OP_SELECT_DIALOG);
		} else if(cancelButton.equals(view)) {
			if(runMode) runAndFinish();
			else finish();
		} else if (helpButton.equals(view)) {

			int helpResId = ActionSpecs.getHelpResource (action.getCode());
			TaskerUtils.showMessageDialog(this, action.getCodeName(), 
					resources.getString(helpResId));
		} else if(varConditionButton.equals(view)) {
			EditText focused = getFocusedTextField();
			// The variable goes into the lhs unless the rhs currently has focus.
			if (focused == null || !focused.equals(rhsEditText)) {
				lhsEditText.requestFocus();
			}
			showDialog(VARIABLE_SELECT_DIALOG);
		} else if(doneButton.equals(view)) {
			validateAndSave();
		} else if (pluginEditButton.equals(view)){
			pendingDialogId = 0;
			launchPluginEdit();			
		}
	}

	@Override public void onCreate(Bundle icicle) {

		super.onCreateLayout(
				icicle,
				R.layout.actionedit
		);

		ifLabel = (TextView) findViewById(R.id.textview_if);

		lhsEditText = (EditText)findViewById(R.id.lhs_edittext);
		labelEditText = (EditText)findViewById(R.id.label_edittext);
		rhsEditText = (EditText)findViewById(R.id.rhs_edittext);

		conditionButton = (Button)findViewById(R.id.condition_button);
		conditionButton.setOnClickListener(this);

		conditionCheckBox = (CheckBox) findViewById(R.id.condition_checkbox);
		conditionCheckBox.setOnClickListener(this);

		conditionSpecLayout = (LinearLayout) findViewById(R.id.condition_spec);
		labelLayout = (LinearLayout) findViewById(R.id.label_layout);

		bindViews(6, 4095);
		for(int i = 0; i < 6; ++i) {
			plusButtons[i].setOnClickListener(this);
			swapButtons[i].setOnClickListener(this);
			checkBoxes[i].setOnClickListener(this);
		}
		// Only spinners 0 and 2 report selection changes; the others are read only on save.
		spinners[0].setOnItemSelectedListener(this);
		spinners[2].setOnItemSelectedListener(this);

		typeIcon = (ImageView)findViewById(R.id.aeedit_icon_type);

		pluginEditButton = (Button) findViewById(R.id.button_plugin_edit);
		pluginEditButton.setOnClickListener(this);
		
		varConditionButton = (ImageButton) findViewById(R.id.button_var_condition);
		varConditionButton.setOnClickListener(this);

		if (icicle==null) savedState = getIntent().getExtras();
		else {
			savedState = icicle.getBundle("savedState");
		}
	
		// savedState comes from the intent extras on first creation and from the instance bundle
		// after that. It is used without a null check.
		actionCode = savedState.getInt("actioncode", -1);
		runMode = savedState.getBoolean("raf", false);

		profileNames = savedState.getStringArrayList("prf");

		ArrayList<String> tl = savedState.getStringArrayList("tn");
		if(tl != null) {
			// A leading entry equal to the no-name string is dropped from the task list.
			if(tl.size() > 0 && tl.get(0).equals(getString(R.string.macro_no_name))) {
				taskNames = new ArrayList<String>();
				for(int i = 1; i < tl.size(); ++i) taskNames.add(tl.get(i));
			} else taskNames = tl;
		}

		if(!runMode) typeIcon.setVisibility(View.VISIBLE);

		LinearLayout condLayout = (LinearLayout) findViewById(R.id.condition_layout);
		condLayout.setVisibility(runMode ? View.GONE : View.VISIBLE);

		doneButton.setText(runMode ? R.string.button_label_run : R.string.button_label_done);

		// get expected result from last time
		Bundle result = savedState.getBundle("aci");

		int scannedAC = savedState.getInt("actionindex", -1);
		int amt = savedState.getInt("amt", 0);

		boolean dialogPickAction = false;

		labelLayout.setVisibility(amt == 0 ? View.GONE : View.VISIBLE);

		// There are three entry paths. A given code builds a new action, no saved action on a
		// fresh start opens the action picker, and otherwise the action is rebuilt from the "aci"
		// bundle written by onSaveInstanceState.
		if(scannedAC != -1) {
			action = new Action(scannedAC);
			initArgTextModes();
			setUIFromAction(-1);
			if(!runMode) {
				// apply only in normal mode
				TipCounter.count(this, 0, R.string.tip_action_edit_tap_name, 3);	
			}
		} else if(result == null) {
			if(icicle == null) {
				dialogPickAction = true;
				showDialog(ACTION_SELECT_GRID_DIALOG);
				pendingDialogId = -1;
			}
		} else {
			action = new Action(new PackedObject(result));
			initArgTextModes();

			setUIFromAction(-1);

			boolean isRemoved = ActionSpecs.isRemoved(action.getCode());
			if(!isRemoved || !TipCounter.count(this, 1, R.string.tip_action_deprecated, 1)) {

				if(!TipCounter.count(this, 0, R.string.tip_action_edit_tap_name, 3)) {
					TipCounter.count(this, 0, R.string.tip_action_edit_help, 2);
				}

			}

		}

		// The content stays hidden while the initial action picker is up. It is shown once the
		// picker is dismissed or on a later resume.
		setWindowOption(!dialogPickAction);
	} // end of onCreate


	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		if(dialog == null) {
			switch (id) {
			case ACTION_SELECT_GRID_DIALOG:
				dialog = new ActionCodeIcons(ActionEdit.this);
				if(action != null) ((ActionCodeIcons) dialog).setCurrentCode(action.getCode());
				break;
			case FILE_SELECT_DIR:
			case FILE_SELECT_FILE:dialog = new FileSelectDialog(this);break;

			case TASK_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.taskselect_title); break;

			case ICONSET_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.iconsetselect_title); break;
			case TTS_LOCALE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.ttslocaleselect_title); break;					
			case ASE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.ase_select_dialog_title); break;
			case MIME_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.mime_type_select_dialog_title); break;
			case PROFILE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_profile_select); break;
			case OP_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_op_select); break;
			case LOCATION_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_loc); break;
			case TITLE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_tit); break;
			case CALENDAR_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_calendar_cal); break;
			case TIMEZONE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.dialog_title_timezones); break;
			case TTS_ENGINE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.ttsengineselect_title); break;
			case ICON_TYPE_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.iconselect_title); break;
			case ICON_RESOURCE_SELECT_DIALOG:
				dialog =  new BuiltinIconSelectDialog(this); break;
			case ICON_SELECT_DIALOG:
				dialog = new IconSelectDialog(this); break;
			case WIDGET_SELECT_DIALOG:
				dialog = new RadioDialog(this, R.string.widgetselect_title); break;
			default:
				dialog = null; break;
			}
		}
		attachDialogListeners(dialog);
		return dialog;
	}


	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		if(!super.applyDialogSetup(id, dialog, R.string.asset_file_userguide_activity_actionedit)) {
			switch(id) {
			case ACTION_SELECT_GRID_DIALOG:
				if(action == null) ((ActionCodeIcons)dialog).prepare(true);
				else ((ActionCodeIcons)dialog).prepare(false, ActionSpecs.getCategory(action.getCode()));
				break;

			case FILE_SELECT_FILE:
				((FileSelectDialog) dialog).setup(0, true, prefs.getBoolean("sHapt", true), true, null, fileSuffix);
				break;

			case FILE_SELECT_DIR:
				((FileSelectDialog) dialog).setup(1, true, prefs.getBoolean("sHapt", true), true, null, null);
				break;
				
			case TTS_ENGINE_SELECT_DIALOG: {
				String[] engineLabels = new String[appResolveInfos.size()];
				for(int i = 0; i < engineLabels.length; ++i) {
					engineLabels[i] = getPackageManager().getApplicationLabel(((ResolveInfo)appResolveInfos.get(i)).activityInfo.applicationInfo).toString();
					if (TextUtils.isEmpty(engineLabels[i])) engineLabels[i] = "<unknown>";
				}
				((RadioDialog) dialog).setItems(engineLabels);
				break; }

			case TASK_SELECT_DIALOG:
				((RadioDialog) dialog).setItems(taskNames);break;


			case ICONSET_SELECT_DIALOG:
				List names = TaskerUtils.listIconFolders(prefs, false, false);
				((RadioDialog) dialog).setItems(names); break;

			case TTS_LOCALE_SELECT_DIALOG:
				((RadioDialog) dialog).setItems(ttsLocales); break;

			case ASE_SELECT_DIALOG: {
				// get list of scripts here
				File sl4a = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
				// Script names are taken from the "sl4a/scripts" folder in external storage. An
				// error is shown when the folder is missing or empty.
				if (sl4a.exists() && sl4a.isDirectory()){
					File [] scripts = sl4a.listFiles();

					if ((scripts == null) || (scripts.length == 0))
						TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_no_scripts);
					else {
						// create array of script leaf names, populate and show dialog
						String [] strings = new String[scripts.length];
						for (int i = 0; i < strings.length; i++) {
							strings[i] = scripts[i].getName();
						}
						((RadioDialog) dialog).setItems(strings); 
					} 

				} else
					TaskerUtils.showErrorRes(ActionEdit.this, R.string.err_no_script_dir);
				break; }

			case MIME_SELECT_DIALOG: 
				((RadioDialog) dialog).setItems(resources.getStringArray(R.array.mime_types)); 
				break;

			case PROFILE_SELECT_DIALOG:
				((RadioDialog) dialog).setItems(profileNames); break;
			case OP_SELECT_DIALOG:
				((RadioDialog) dialog).setItems(resources.getStringArray(R.array.condition_operators_long)); break;
			case LOCATION_SELECT_DIALOG: 

				((RadioDialog) dialog).setItems(
						CalendarMonitor.getEventLocations(
								getContentResolver(),
								getSecondArgText()
						)
				); 

				break;
			case TITLE_SELECT_DIALOG: 
				((RadioDialog) dialog).setItems(
						CalendarMonitor.getEventTitles(
								getContentResolver(),
								getSecondArgText()
						)
				); 

				break;
			case CALENDAR_SELECT_DIALOG: 
				((RadioDialog) dialog).setItems(
						CalendarMonitor.getCalendarNameMap(
								getContentResolver(),
								-1,
								true,
								true
						).keySet()
				);
				break;
			case TIMEZONE_SELECT_DIALOG: 
				((RadioDialog) dialog).setItems(TimeZone.getAvailableIDs());
				break;
			case ICON_TYPE_SELECT_DIALOG:
				String [] textIds = TaskerUtils.getIconTypes(
						this,
						prefs,
						true
				);
				((RadioDialog) dialog).setItems(textIds);
				break;
			case ICON_RESOURCE_SELECT_DIALOG:
				break;
			case ICON_SELECT_DIALOG:
				((IconSelectDialog)dialog).showDirectory(new File(iconFilePath));
				break;
			case WIDGET_SELECT_DIALOG:
				((RadioDialog) dialog).setItems( 
						TaskerAppWidgetConfigure.getWidgetNameList(ActionEdit.this)
				);
				break;
			default: TaskerLog.error("ActionEdit", "onPrepareDialog: bad dialog id: " + id);
			}
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {	
		return super.addMenuItems(menu, R.string.actionedit_menu_help);
	}

	/**
	 * Handles return from the dialogs shown by this activity
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		// Coming back from help with no action chosen leaves the activity.
		if(cancelled) {
			cancelled = false;
			if(action == null) {
				// come back from help having yet to choose an action
				if(runMode) runAndFinish();
				else finish();
			}
		} else if(dialog.getClass() == ActionCodeIcons.class) {

			int which = ((ActionCodeIcons)dialog).getSelectedCode();

			setWindowOption(true);

			if(which != -1) {
				int newCode = which;
				// pendingDialogId -1 means the action itself is being chosen. Otherwise an argument
				// of type "act" is being filled with the chosen action's label.
				if(pendingDialogId != -1) {
					// setting value of arg via the action select dialog
					editTexts[pendingDialogId].setText(ActionSpecs.getSpecLabel(newCode));
				} else {
					if(action != null) {
						// This puts back the volume changed by the previous action's seek bar
						// before that action is replaced.
						muteStream(false, action.getCode());
					}
					action = new Action(newCode);

					initArgTextModes();

					switch(newCode) {
					case 256: 	
						TipCounter.count(this, 1, R.string.tip_ringer_vibrate, 1); break;
					case 450:
						TipCounter.count(this, 0, R.string.tip_mobile_data_apn, 1); break;
					case 433:
						TipCounter.count(this, 0, R.string.tip_mobile_data_direct, 1); break;
					case 150:
						TipCounter.count(this, 1, R.string.tip_keyguard, 1); break;
					case 3877:
						TipCounter.count(this, 1, R.string.tip_plugin_apndroid, 1); break;
					case 3155:
						TipCounter.count(this, 0, R.string.tip_plugin_newsrob, 1); break;
					case 1221:
						TipCounter.count(this, 1, R.string.tip_plugin_ase, 1); break;
					case 42:
						TipCounter.count(this, 1, R.string.tip_send_data_sms, 1); break;
					case 444:
						TipCounter.count(this, 1, R.string.tip_strobe, 1); break;

					default:
						if (ActionSpecs.isPlainOption(newCode))
								TipCounter.count(this, 0, R.string.tip_setting_action, 1);
						break;
					}

					setUIFromAction(-1);

					// An action whose first argument is an app opens the app picker straight away.
					if(action.getArgCount() > 0 && action.getArgType(0) == 2) {
						showDialog(APP_SELECT_DIALOG);
						pendingDialogId = 0;
					}
				}
			}
		} else if(dialog.getClass() == FileSelectDialog.class) {

			EditText et = editTexts[pendingDialogId];

			// The ".zip" filter set for code 422 applies to one file dialog only.
			fileSuffix = null;

			FileSelectDialog fsd = (FileSelectDialog) dialog;

			et.setText(fsd.getSelectedPath());

			// move cursor position
			String paramName = ActionSpecs.getParamName(action.getCode(), pendingDialogId);
			// A directory chosen for a file argument gets a trailing separator.
			if(paramName.equals("f")) {
				if(fsd.isDirectorySelected()) {
					et.append(File.separator);
					TaskerUtils.moveCursorToEnd(et);
				}
			}

		} else if(dialog.getClass() == BuiltinIconSelectDialog.class) {

			int newConfId = ((BuiltinIconSelectDialog)dialog).getSelectedIcon();

			action.getIconArg(pendingDialogId).setResource(newConfId);
			loadParameterIcon(action, pendingDialogId);

		} else if(dialog.getClass() == IconSelectDialog.class) {

			File iconPath = ((IconSelectDialog)dialog).getSelectedFile();
			action.getIconArg(pendingDialogId).setFile(iconPath.toString());
			loadParameterIcon(action, pendingDialogId);

		} else if(dialog.getClass() == RadioDialog.class) {

			RadioDialog rd  = (RadioDialog)dialog;
			int title = rd.getTitle();
			int selected = rd.getSelected(); 

			if(selected == -1) {
				// cancelled
			} else if (title == R.string.dialog_title_variable_select) {
				EditText et = getFocusedTextField();
				if(et == null) {
					TaskerLog.error("ActionEdit", "no text focus on return from variable select");
				} else {
					if(!TaskerVariables.isVariableSupported(selected)) {
						TaskerUtils.showErrorRes(ActionEdit.this, R.string.variable_unavailable);
					} else {
						// The field is switched to plain text for the insert, and its own input
						// type is restored afterwards.
						int oldInputType = et.getInputType();
						et.setInputType(InputType.TYPE_CLASS_TEXT);

						// number args get the variable name only, others have it appended
						boolean replaceText = false;
						// Number arguments get replaced by the variable name. Any other field has
						// the name appended, after first dropping a lone "%".
						for(int i = 0; i < action.getArgCount(); ++i) {
							if(et.equals(editTexts[i])) {
								replaceText = (action.getArgType(i) == 0);
								break;
							}
						}
						if(replaceText) {
							et.setText(TaskerVariables.getVariableName(selected));
						} else {
							Editable editable = et.getText();
							String str = editable.toString();
							if(str.length() == 1 && str.startsWith("%")) {
								editable.replace(0, 1, "");
							}
							et.append(TaskerVariables.getVariableName(selected));
						}
						et.setInputType(oldInputType);
						TaskerUtils.moveCursorToEnd(et);
					}
				}
			} else if(title == R.string.iconsetselect_title){
				List list = TaskerUtils.listIconFolders(prefs, false, false);
				editTexts[pendingDialogId].setText((CharSequence) list.get(rd.getSelected()));
			} else if(title == R.string.dialog_title_op_select){
				setOperatorText(rd.getSelected());
				rhsEditText.setVisibility(TaskerUtils.isUnaryOp(getSelectedOperator()) ? View.INVISIBLE : View.VISIBLE);
			} else if(title == R.string.widgetselect_title || 
					title == R.string.ase_select_dialog_title ||
					title == R.string.mime_type_select_dialog_title || 
					title == R.string.dialog_title_profile_select ||
					title == R.string.dialog_title_calendar_loc ||
					title == R.string.dialog_title_calendar_tit ||
					title == R.string.dialog_title_calendar_cal ||
					title == R.string.dialog_title_timezones) {
				String text = rd.getSelectedItem();
				if(text != null) editTexts[pendingDialogId].setText(text);
			} else if(title == R.string.iconselect_title){

				// Row 0 picks an app icon and row 1 a resource. Later rows are either the download
				// entry or an icon folder name.
				if(selected == 0) {
					showDialog(APP_SELECT_DIALOG);
				} else if(selected == 1) {
					showDialog(ICON_RESOURCE_SELECT_DIALOG);
				} else {
					String text = rd.getSelectedItem();
					if(text.equals(getString(R.string.icon_download_item))) {
						// download icon set
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://www.app.example/icons.html"));
						TaskerUtils.startActivityWrapper(this, intent);
					} else {
						// user wants to view icon, pass full path to it
						File icondir = TaskerUtils.getIconDirectory(prefs);
						if(icondir != null) {
							iconFilePath = new File(icondir, text).toString(); 
							if(!iconFilePath.equals("")) {
								showDialog(ICON_SELECT_DIALOG);
							}
						}
					}
				}
			} else {
				// Any remaining title is treated as the task selection dialog and indexes into
				// taskNames.
				editTexts[pendingDialogId].setText((CharSequence) taskNames.get(rd.getSelected()));
			}
		} else if(dialog.getClass() == AppSelectDialog.class) {
			AppContext selectedAppContext = ((AppSelectDialog)dialog).getSelection();

			if(selectedAppContext != null) {
				// An app argument stores the component itself. Otherwise the app is used as the
				// source for the icon argument.
				if(action.getArgType(pendingDialogId) == 2) {					
					action.setArgComponent(pendingDialogId, selectedAppContext.getFirstPackageName(), selectedAppContext.getFirstClassName(), selectedAppContext.getFirstLabel());
					setUIFromAction(pendingDialogId);
					if(action.getCode() == 18) {
						TipCounter.count(this, 1, R.string.tip_kill_app, 1);
					}
				} else {
					action.getIconArg(pendingDialogId).setComponent(selectedAppContext.getFirstPackageName(), selectedAppContext.getFirstClassName());
					loadParameterIcon(action, pendingDialogId);
				}
			}
		} else if (dialog.getClass() != HtmlDialog.class){
			TaskerLog.error("ActionEdit", "unknown dialog class dismissed");
		}

		launching = false;
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// This stops the condition fields from taking focus during a drag. onStopTrackingTouch
		// restores it.
		lhsEditText.setFocusable(false);
		lhsEditText.setFocusableInTouchMode(false);
		rhsEditText.setFocusable(false);
		rhsEditText.setFocusableInTouchMode(false);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		lhsEditText.setFocusable(true);
		lhsEditText.setFocusableInTouchMode(true);
		rhsEditText.setFocusable(true);
		rhsEditText.setFocusableInTouchMode(true);
	}

	// seekbar callback
	@Override
	public void onProgressChanged(SeekBar seekBar, int p, boolean byFinger) {
		// look over bars for moved one
		for(int i = 0; i < 6; ++i) {
			if(seekBar.equals(seekBars[i])) {

				int actionCode = action.getCode();

				// change text view too					
				p = seekBar.getProgress();

				int extra = ActionSpecs.getParamExtra(actionCode, i);
				if(extra > Integer.MIN_VALUE) p += extra;
				this.textViews[i].setText(Integer.toString(p));

				int stream = ActionSpecs.getStreamIndex(actionCode);
				if(stream != -1) {
					AudioManager aMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
					if (aMgr != null) {
						muteStream(true, action.getCode());
						TaskerUtils.broadcastVolume(this, stream);
						// Flag 4 is AudioManager.FLAG_PLAY_SOUND, so each move is audible at the
						// new level. The original level is captured just before the first change.
						aMgr.setStreamVolume(stream, p, 4);
					}
				}
				
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves like Done. If validation fails, the key is consumed and the activity stays
		// open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!validateAndSave()) {
				return true;
			}
			doneButton.setPressed(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(action != null) {
			// This restores any volume changed while dragging a stream seek bar.
			muteStream(false, action.getCode());
		}
		// In run mode, the pause runs the execute service and finishes, but only when no picker
		// was launched for a result and the user left or the activity is finishing.
		if (runMode)
			if (!launching)
				if (leftApp || isFinishing())
					runAndFinish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume is skipped so that the content hidden in onCreate isn't shown under the
		// action picker.
		if(!firstResume) {
			setWindowOption(true);
		}
		firstResume = false;
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The edited action is stored under "aci", so recreation takes the rebuild path in
		// onCreate.
		if(action != null) savedState.putBundle("aci", action.toBundle(0).getBundleData());

		savedState.putInt("actioncode", actionCode);
		outState.putBundle("savedState", savedState);
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// A leave hint caused by one of our own launches must not count as leaving the app.
		if (runMode && !launching) {
			leftApp = true;
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {		

		int actionCode = action.getCode();
		// If the key text in argument 1 is not found under the newly selected type, that argument
		// is cleared and only row 1 is redrawn.
		if(actionCode == 457) {
			String key = TaskerUtils.getTrimmedText(editTexts[1]);
			if(key.length() > 0 && RingtoneHelper.titleToUri(
						this,
						ActionSpecs.getFlagMask(position),
						key
				) == null) {
				action.setArgString(1, "");
				setUIFromAction(1);
			}
		} else if(actionCode == 559) {
			if(position != 3)
				TipCounter.count(this, 1, R.string.tip_say_channel, 1);
		} else if(actionCode == 444 || actionCode == 442) {
			// Row 1's visibility depends on the spinner position; see setUIFromAction.
			setUIFromAction(1);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {}


}
