/*
 * On any button of the rename dialog, a non-empty trimmed name that no task alias already uses
 * renames the editor's selected task. It reports how many actions referring to the old name
 * changed, reloads the macro list with the task's id and marks the store dirty. A name already in
 * use shows an error; an empty name does nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.MacroEdit;
import net.ixletro.android.taskercupcake.R;

public class RenameMacroListener implements DialogInterface.OnClickListener
{
	final MacroEdit edit;
	final EditText text;
	
	public RenameMacroListener(final MacroEdit em, final EditText et)
	{
		this.edit = em;
		this.text = et;				
	}
	
	public void onClick(DialogInterface dialog, int which)
	{					
		String name = TaskerUtils.getTrimmedText(text);
		if(name.length() > 0)
		{
			Task task = MacroEdit.getEditView(edit).getSelectedMacro();
			
			if(MacroEdit.getTaskStore(edit).hasAlias(name))
			{
				TaskerUtils.showErrorRes(edit, R.string.macroedit_warn_macro_already_exists);
			}
			else
			{
				int actionsChanged = MacroEdit.getTaskStore(edit).renameTask(task, name);
				if(actionsChanged > 0)
					TaskerUtils.showToast(edit, "Changed " + actionsChanged + " action(s) referring to the old task name");
				MacroEdit.getEditView(edit).reloadMacros(task.getId());
				MacroEdit.getTaskStore(edit).markDirty();
			}
		}											
	}
}
