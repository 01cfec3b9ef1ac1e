/*
 * Builds the app list for an AppSelectDialog on a background thread. Then, on the UI thread, it
 * clears the dialog's task reference, hides its progress, sets the grid adapter and re-enables the
 * all button.
 */
package unnamed;

import android.os.AsyncTask;

public class AppListLoadTask extends AsyncTask<Boolean, Void, Boolean> {

	final AppSelectDialog dialog;

	public AppListLoadTask(AppSelectDialog dialog_) {
		dialog = dialog_;
	}

	public Boolean load(Boolean...showAll) {
		TaskerLog.debug("AppSelectDialog", "load app list (" + showAll[0] + ")");

		// Only the first argument is read, and it is passed to getAppList as its show-all flag.
		dialog.shownApps = AppSelectDialog.getAppList(dialog.getContext(), dialog.packageManager, showAll[0]);

		return true;
	}	

	protected void onLoaded(Boolean result) {
		TaskerLog.debug("AppSelectDialog", "app list loaded");

		dialog.loadTask = null;
		dialog.showProgress(false);

		if (result) {
			dialog.appGrid.setAdapter(new AppListAdapter(dialog));
		}
		
		// Runs whatever the result, so the button is usable again after every load.
		dialog.allButton.setClickable(true);
	}
	
	
	@Override
	public Boolean doInBackground(Boolean...showAll) {
		return load(showAll);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onLoaded(result);
	}
	
} ;
