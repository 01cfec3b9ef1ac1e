/*
 * Watches a single path. eventMask turns a file event code into FileObserver bits. The caller must
 * call startWatching before any events arrive. Each event builds an intent that
 * MonitorService.forwardBroadcast delivers for the profile.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import net.ixletro.android.taskercupcake.MonitorService;

/**
 * Watches one file for a file event context and hands each event to the monitor as an
 * FCHANGUM broadcast for that profile, with the event code in "sEventType" and the path as data.
 */
public class Watcher extends FileObserver {

	private final MonitorService service;
	private final String path;
	private final int eventCode;
	private final int profileId;

	public Watcher(MonitorService service, String path, int eventCode, int mask, int profileId)
	{
		super(path, mask);
		this.service = service;
		this.path = path;
		this.eventCode = eventCode;
		this.profileId = profileId;
	}

	/**
	 * The FileObserver mask for a file event code (category 30 of EventSpecs).
	 */
	public static int eventMask(int eventCode)
	{
		switch (eventCode)
		{
		case 0xe6: return FileObserver.ATTRIB;
		case 0xe0: return FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE;
		case 0xe4: return FileObserver.DELETE | FileObserver.DELETE_SELF;
		case 0xde: return FileObserver.MODIFY;
		case 0xdc: return FileObserver.MOVE_SELF | FileObserver.MOVED_FROM | FileObserver.MOVED_TO;
		case 0xe2: return FileObserver.OPEN;
		// Any other code watches every event on the path.
		default: return FileObserver.ALL_EVENTS;
		}
	}

	@Override
	public void onEvent(int event, String name)
	{
		// FileObserver calls onEvent on its own background thread, not the main thread.
		TaskerLog.debug("Watcher", path + ": event " + event);
		// The event bits and name go only into the log, so every event on the path sends the same
		// intent.
		Intent intent = new Intent("net.ixletro.android.tasker.FCHANGUM", Uri.parse(path));
		intent.putExtra("sEventType", eventCode);
		MonitorService.forwardBroadcast(service, intent, profileId);
	}
}
