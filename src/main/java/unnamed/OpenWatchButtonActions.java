/*
 * Holds five intent action strings, one per watch button command: play/pause, fast forward,
 * rewind, volume up and volume down.
 */
package unnamed;

public class OpenWatchButtonActions {
	OpenWatchButtonActions() {
	}

	public static final String[] BUTTON_ACTIONS = {
		"com.smartmadsoft.openwatch.command.BUTTON_PLAYPAUSE",
		"com.smartmadsoft.openwatch.command.BUTTON_FF",
		"com.smartmadsoft.openwatch.command.BUTTON_RW",
		"com.smartmadsoft.openwatch.command.BUTTON_VOLUME_UP",
		"com.smartmadsoft.openwatch.command.BUTTON_VOLUME_DOWN"
	};
}
