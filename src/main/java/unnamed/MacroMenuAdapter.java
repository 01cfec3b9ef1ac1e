/*
 * Builds list rows for the actions of one Task in one of two layouts chosen once in the
 * constructor: icons only, or text with a label, an argument summary, a task-type handle icon and
 * a category icon. getView takes the icon and label from an application argument, from a named
 * task looked up in profile data read lazily by loadProfile, or from the action's own label and
 * code name. It then fills the holder fields that the chosen layout provides, and
 * NullPointerExceptions are logged with a numbered code.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class MacroMenuAdapter extends BaseAdapter {
	private Task macro = null;
	private Context context = null;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	Resources resources;
	private TaskerData profileData = null;
	private boolean showIcons = true;

	private static final String TAG = "MenuMacroAdapter";

	public MacroMenuAdapter(Context primaryContext, Task macro) {
		this.macro = macro;
		context = primaryContext;

		resources = context.getResources();
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();

		// Icon mode survives only if every action has code 130 or 20 and no label; the loop stops
		// at the first action that fails, and a task with no actions stays in icon mode.
		for (int ai = 0; showIcons && ai < macro.getActionCount(); ai++) {
			Action action = macro.getAction(ai);
			if ((action.getCode() != 130 && action.getCode() != 20) || action.hasLabel())
				showIcons = false;
		}
		return;
	}

	/**
	 * True only for argument 0 when it has type 1 and its parameter is named "m" in ActionSpecs;
	 * getView then uses its string value as a task name.
	 */
	private boolean isMenuItem(Action action, int argIndex) {
		return (action.getArgCount() > 0 &&
				argIndex == 0 && action.getArgType(argIndex) == 1 &&
				ActionSpecs.getParamName(action.getCode(), argIndex).equals("m"));
	}

	private void loadProfile() {
		// Reads the profile file once per adapter as long as reads succeed; the file name comes
		// from the "prRF" preference, defaulting to autobackup.xml. A failed read leaves
		// profileData null, so the next menu row tries again.
		if (profileData == null) {
			profileData = new TaskerData(context);
			String dataFilename = context.getSharedPreferences("net.ixletro.android.tasker.preffy", 0).getString("prRF", "autobackup.xml");
			if (!profileData.readDevice(context, dataFilename)) {
				TaskerLog.warn(TAG, "failed to read profile data");
				profileData = null; // in case partially read
			}
		}
		return;
	}

	public boolean isIconMode() {
		return showIcons;
	}

	public int getCount() {
		return macro.getActionCount();
	}

	public Object getItem(int position) {
		return macro.getAction(position);
	}

	public long getItemId(int position) {
		return (long)position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		try {
			MacroViewHolder holder = null;

			// The icon layout fills only holder.icon and leaves the text-layout fields null, which
			// is why the later text and category steps run only when showIcons is false.
			if (view == null) {
				try {
					holder = new MacroViewHolder(this);
					if (showIcons)
						view = inflater.inflate(R.layout.macromenuitemicons, null);
					else {
						view = inflater.inflate(R.layout.macromenuitem, null);

						holder.actionText = (TextView) view.findViewById(R.id.action_text);
						holder.actionArgs = (TextView) view.findViewById(R.id.action_args);
						holder.handleIcon = (ImageView) view.findViewById(R.id.handle_type_icon);
						holder.catIcon = (ImageView) view.findViewById(R.id.cat_icon);
					}
					holder.icon = (ImageView) view.findViewById(R.id.action_icon);
					view.setTag(holder);
				}
				catch (NullPointerException npe) {
					TaskerLog.error(TAG, "getView: code 1: " + npe.toString());
				}
			} else {
				holder = (MacroViewHolder) view.getTag();
			}

			Action action = macro.getAction(position);
			int code = action.getCode();
			Drawable icon = null;
			String label = null;
			String args = null;
			int handleIcon = 0;

			// An application argument supplies the icon and label; failing that, code 134 with a
			// non-empty first string shows that string, with "Query" as its detail.
			if (action.getArgCount() > 0 && action.getArgType(0) == 2) {
				ComponentArg app = action.getAppArg(0);
				icon = app.getIcon(packageManager);
				label = app.getLabel();
			} else if (code == 134 && action.getStringArg(0).getValue().length() > 0) {
				label = action.getStringArg(0).getValue();
				args = "Query";
			} else if (isMenuItem(action, 0)) {
				try {
					loadProfile(); // won't do anything if status quo
					if (profileData != null) {
						String macroName = action.getStringArg(0).getValue();
						Task task = profileData.getMacroByName(macroName);
						if (task == null) {
							label = "Unknown Task: " + macroName;
							icon = resources.getDrawable(R.drawable.zzh_icon_icon);
							handleIcon = R.drawable.macro_handle_exe;
						} else {
							// Handle type 0 gets the execute handle; any other value gets the menu
							// handle.
							if (task.getHandleType() == 0)
								handleIcon = R.drawable.macro_handle_exe;
							else
								handleIcon = R.drawable.macro_handle_menu;

							try {
								icon = task.getIcon().getDrawable(packageManager, resources, false);
							} catch (Exception e) {
								TaskerUtils.showError(context, "failed to load task-type icon, see log");
							}
							// The task name becomes the label only when its icon loaded; otherwise
							// the label stays null and falls back to the code name below.
							if (icon != null) label = macroName;
						}
					}
				}
				catch (NullPointerException npe) {
					TaskerLog.error(TAG, "getView: code 2: " + npe.toString());
				}
			}

			if (showIcons) {
				if (icon == null)
					icon = resources.getDrawable(R.drawable.zzh_icon_icon);
			} else {
				try {
					// An action label, expanded through TaskerVariables, overrides any label found
					// above and empties the detail line.
					if (action.hasLabel()) {
						label = TaskerVariables.getVariableValue(context, action.getLabel());
						args = "";
					} else if (label == null) {
						label = action.getCodeName();
					}

					holder.actionText.setText(label);

					if (handleIcon != 0) {
						holder.handleIcon.setImageResource(handleIcon);
						holder.handleIcon.setVisibility(View.VISIBLE);
						args = "";
					}
					else {
						holder.handleIcon.setVisibility(View.INVISIBLE);
					}

					int ai, argCount = action.getArgCount();

					// Lists each argument whose default flag in ActionSpecs is 1, skipping a
					// leading application argument and a menu-item argument, joined by ", "; for
					// example, results "A" and "B" give "A, B".
					if (args == null) {
						boolean ellipsis = false;
						args = "";
						for (ai = 0; ai < argCount; ai++) {
							if ((ai > 0 || action.getArgType(ai) != 2) &&
									ActionSpecs.getParamDefault(code, ai) == 1 &&
									!isMenuItem(action, ai)) {
								if (ellipsis) args += ", ";
								String result = action.describeArg(resources, ai);
								if (result.length() > 0) {
									args += result;
									ellipsis = true;
								}
							}
						}
					}
					holder.actionArgs.setText(args);
				}
				catch (NullPointerException npe) {
					TaskerLog.error(TAG, "getView: code 3: " + npe.toString());
				}
			}
			try {
				// In the text layout a row shows either its own icon or the category icon, never
				// both.
				if (icon != null) {
					holder.icon.setImageDrawable(icon);
					holder.icon.setVisibility(View.VISIBLE);
					if (!showIcons)
						holder.catIcon.setVisibility(View.GONE);
				}
				else {
					holder.icon.setVisibility(View.GONE);
					if (!showIcons) {
						int category = ActionSpecs.getCategory(code);
						// for code 134, use the category of the action named in the first argument
						if (code == 134) {
							String labelMatch = action.getStringArg(0).getValue();
							if (labelMatch.length() > 0) {
								code = ActionSpecs.getCodeForLabel(labelMatch);
								// -1 means no action matched the label, so the action's own category
								// are kept.
								if (code != -1)
									category = ActionSpecs.getCategory(code);
							}
						}
						holder.catIcon.setBackgroundResource(ActionSpecs.getCategoryIcon(category));
						holder.catIcon.setVisibility(View.VISIBLE);
					}
				}

				if (macro.hasBackTarget()) {
					// use black text
					holder.actionArgs.setTextColor(0xFF000000);
					holder.actionText.setTextColor(0xFF000000);
				}
			}
			catch (NullPointerException npe) {
				TaskerLog.error(TAG, "getView: code 5: " + npe.toString());
			}
		}
		catch (NullPointerException npe) {
			TaskerLog.error(TAG, "getView: code 12: " + npe.toString());
		}
		return view;
	}
}
