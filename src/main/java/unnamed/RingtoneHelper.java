/*
 * Converts ringtone choices between URIs and titles for a ringtone type, through the external
 * media store and the RingtoneManager cursor. A null URI stands for silence, shown as "Silent",
 * and lookups that fail give null or an empty title instead of an exception. Each lookup builds
 * its own RingtoneManager from createRingtoneManager.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;

public class RingtoneHelper {	

	/**
	 * Picker intent that shows the silent entry and hides the default entry.
	 */
	public static Intent createRingtoneIntent(int type) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
		return intent;
	}

	/**
	 * Inverse of uriToTitle, where "Silent" maps to null. It tries the external media store by
	 * exact title first, then scans the ringtone list. The first match wins, and null means not
	 * found.
	 */
	public static Uri titleToUri(Context ctx, int type, String title) {
		RingtoneManager ringtoneManager = createRingtoneManager(ctx, type);

		Uri uri;
		
		// title must not be null, since equals is called on it.
		if (title.equals("Silent")) {
			uri = null;
		} else {
			String uriId = TaskerUtils.lookupColumnValue(ctx.getContentResolver(),
							      Audio.Media.EXTERNAL_CONTENT_URI,
							      Audio.Media.TITLE,
							      title,
							      Audio.Media._ID);
			if (uriId != null) {
				// A media id of "42" gives EXTERNAL_CONTENT_URI followed by "/42".
				uri = Uri.parse(Audio.Media.EXTERNAL_CONTENT_URI + "/" + uriId);
			} else {
				// Only reached when no external media item has exactly this title.
				Cursor cursor = ringtoneManager.getCursor();
				if (cursor == null) {
					TaskerLog.warn("Ringtones", "titleToUri: null cursor");
					uri = null;
				} else {
					uri = null;
					while (cursor.moveToNext()) {
						if (cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equals(title)) {
							// Rebuilds the entry URI as base plus "/" plus id, the same form
							// uriToTitle compares against.
							uri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
									+ "/"
									+ cursor.getInt(RingtoneManager.ID_COLUMN_INDEX));
							break;
						}
					}
					// The cursor is closed whether or not a match was found.
					cursor.close();
				}
			}
		}

		return uri;
	}

	public static Uri getPickedUri(Bundle bundle) {
		// A missing key gives null; the picker also returns null when its silent entry was chosen,
		// which uriToTitle shows as "Silent".
		return (Uri) bundle.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	}
	
	/**
	 * Returns null when no default is set for this type.
	 */
	public static String getActualDefaultTitle(Context ctx, int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
		return uri == null ? null : uriToTitle(ctx, type, uri);
	}

	public static void setActualDefaultUri(Context ctx, int type, Uri uri) {
		RingtoneManager.setActualDefaultRingtoneUri(ctx, type, uri);
	}
			
	/**
	 * Includes DRM ringtones and stops the previous ringtone on each play.
	 */
	private static RingtoneManager createRingtoneManager(Context ctx, int type) {
		RingtoneManager ringtoneManager = new RingtoneManager(ctx);
		ringtoneManager.setType(type);
		ringtoneManager.setIncludeDrm(true);
		ringtoneManager.setStopPreviousRingtone(true);
		return ringtoneManager;
	}

	/**
	 * A null uri gives "Silent". Content URIs query the title directly, file URIs look up the
	 * media store by DATA path, and anything else scans the ringtone list. A uri that is not found
	 * gives "", never null.
	 */
	public static String uriToTitle(Context ctx, int type, Uri uri) {
		String title;
		RingtoneManager ringtoneManager = createRingtoneManager(ctx, type);

		if (uri == null) {
			title = "Silent";
		} else {
			// A non-null uri must have a scheme, since equals is called on getScheme.
			if (uri.getScheme().equals("content")) {
				title = TaskerUtils.queryColumn(ctx.getContentResolver(), uri, Audio.Media.TITLE);
				if (title == null)
					title = "";
				
			} else if (uri.getScheme().equals("file")) {
				String path = Uri.decode(uri.getSchemeSpecificPart().replaceFirst("//", ""));
				title = TaskerUtils.lookupColumnValue(ctx.getContentResolver(),
								Audio.Media.EXTERNAL_CONTENT_URI,
								Audio.Media.DATA,
								path,
								Audio.Media.TITLE);
				if (title == null)
					title = "";
			} else {
				
				Cursor cursor = ringtoneManager.getCursor();
				if (cursor == null) {
					TaskerLog.warn("Ringtones", "uriToTitle: null cursor");
					title = "";
				} else {
					title = "";
					while (cursor.moveToNext()) {
						String storedUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
								+ "/"
								+ cursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
					
						if (Uri.parse(storedUri).equals(uri)) {
							title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
							break;
						}
					}
					cursor.close();
				}
			} 

		}

		return title;
	}
}
