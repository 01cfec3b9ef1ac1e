/*
 * Runs one HTTP GET against a licence URL on a background thread and keeps the status code and, in
 * mode 1, an integer version header. Back on the UI thread it may show a message for the code,
 * updates the stored licence marker in shared preferences, dismisses the progress display and
 * notifies the listener. The call path is doInBackground, then checkUrl, then fetchResponse, and
 * afterwards onPostExecute, then handleResult, then showResult and reportResult in that order.
 * Results travel as a two-element array {status, header}, where -1 means the value is unavailable.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import net.ixletro.android.taskercupcake.Licence;
import net.ixletro.android.taskercupcake.R;

// mode 0: register, 1: recheck (also reads the version header), 2: release key
public class LicenceCheckTask extends AsyncTask<String, Void, Integer []> {

	private Context mContext;
	private int mMode;
	private boolean mShowMessages;
	private ResultListener mListener = null;

	public LicenceCheckTask(Context context, ResultListener listener, boolean showMessages, int mode) {
		mListener = listener;
		mContext = context;
		mShowMessages = showMessages;
		mMode = mode;    
	}

	// input, connection may throw an exception
	private Integer [] fetchResponse(String urlS) {
		// Both slots start at -1. Any exception leaves slot 0 at -1, which showResult treats as an
		// inability to reach the server. Slot 1 stays -1 outside mode 1.
		Integer [] responses = {-1, -1};
		final String TAG = "CheckerTask";

		HttpURLConnection conn = null;

		try 
		{
			URL url = new URL(urlS);
			conn = (HttpURLConnection)url.openConnection();

			conn.setRequestProperty("User-Agent", TaskerUtils.getTaskerVersion());
			conn.setRequestMethod("GET");
			// No body is sent, and only the status line and headers are used.
			conn.setDoOutput(false);
			conn.setDoInput(false);
			conn.setReadTimeout(15000); // ms

			conn.connect();

			responses[0] = conn.getResponseCode();
			if (mMode == 1)
				responses[1] = conn.getHeaderFieldInt(TaskerUtils.isBuildFlagSet() ? "Tvc" : "Tv", -1);

			TaskerLog.debug(TAG, "response: " + responses[0] + " / " + responses[1]);


		} catch (UnknownHostException e) {
			TaskerLog.logWarning(TAG, "unknown host: http://validation.example/cgi-bin/nph-validate.cgi", false);
		} catch( MalformedURLException e ) {
			TaskerLog.warn(TAG, "bad URL");
		} catch (SocketException e) {
			TaskerLog.logWarning(TAG, "socket error: http://validation.example/cgi-bin/nph-validate.cgi: " + e.getMessage(), false);
		} catch (java.net.ProtocolException e) {
			TaskerLog.logWarning(TAG, "protocol error: http://validation.example/cgi-bin/nph-validate.cgi:" + e.toString(), false);
		} catch (java.io.IOException e) {
			TaskerLog.logWarning(TAG, "IO Error: http://validation.example/cgi-bin/nph-validate.cgi: " + e.toString(), false);
		} catch( Exception e ) {
			TaskerLog.warn(TAG, "Unexpected exception: " + e.toString());
		}
		finally 
		{
			// Runs on every path, including after an exception, so the connection is always
			// released.
			if (conn != null)
				conn.disconnect();
		}

		return responses;
	}

	private void showResult(Integer [] responses) {

		// This block only controls messages. The preference update below runs whether or not
		// messages are shown.
		if (mShowMessages)
		{
			switch (responses[0]) {
			case -1:
				TaskerUtils.showErrorRes(mContext, R.string.licence_err_contact_server);
				break;
			case 299: // good
				if (mMode == 0)
					TaskerUtils.showToastRes(mContext, R.string.licence_validated);
				break;
			case 499:
				if (mMode == 0)
					TaskerUtils.showTitledToast(mContext, R.string.dialog_title_not_validated, R.string.dialog_text_not_validated_direct);
				break;
			case 500: // server error
			case 550: // server error code
				TaskerUtils.showErrorRes(mContext, R.string.licence_err_server_err);
				break;
			case 400:  // bad request
				TaskerUtils.showMessageRes(mContext, R.string.licence_err_client);
				break;
			case 498:
				TaskerUtils.showErrorRes(mContext, R.string.licence_err_already_bound);
				break;
			case 497:
				TaskerUtils.showMessageRes(mContext, R.string.licence_err_client_rate);
				break;
			default:
				TaskerUtils.showErrorRes(mContext, R.string.licence_err_server_unknown_response);
			}
		}

		SharedPreferences global = mContext.getSharedPreferences("net.ixletro.android.tasker.statey", 0);
		switch (responses[0]) {
		case 299: 
			// The timestamp and stored licence are written only on the first success, so later
			// rechecks keep the earliest validation time.
			if (!global.contains(PrefKeys.keyLicenceValid))
			{
				global.edit().putLong(PrefKeys.keyLicenceValid, System.currentTimeMillis())
				.commit();
				Licence.storeLicence(mContext);
			}
			// In release mode, 299 means the server still treats the key as bound, so the release
			// failed.
			if (mMode == 2)
				TaskerUtils.showWarningRes(mContext, R.string.licence_msg_release_key_failed);
			break;
		case 499:
			// In release mode, 499 confirms the release and removes the validity marker. In other
			// modes a 499 only logs a warning and leaves the marker in place.
			if (mMode == 2)
			{
				TaskerUtils.showMessageRes(mContext, R.string.licence_msg_release_key_ok);
				global.edit().remove(PrefKeys.keyLicenceValid)
				.commit();
			}
			else if (global.contains(PrefKeys.keyLicenceValid))
				TaskerLog.warn("CheckerTask", "server reports key no longer valid");
		}      
	}

	protected void reportResult(int mode, int response, int responseCheck) {
		// Progress is dismissed before the listener runs, even when there is no listener.
		Licence.dismissProgress();
		if (mListener != null)
			mListener.onResult(mode, response, responseCheck);
	}

	protected void handleResult(Integer [] responses) {
		showResult(responses);
		reportResult(mMode, responses[0], responses[1]);
	}

	public Integer [] checkUrl(String... urls) {
		// Only the first URL is used, so callers must pass at least one.
		return fetchResponse(urls[0]);
	}

	@Override
	public Integer [] doInBackground(String... urls) {
		return checkUrl(urls);
	}

	@Override
	protected void onPostExecute(Integer [] responses) {
		handleResult(responses);
	}

}
