/*
 * Holds three broadcast action names for another app's lock screen, in the order locked, unlocked,
 * hidden.
 */
package unnamed;

public class WidgetLockerIntents
{
    public static final String stateActions[] = new String[] { "com.teslacoilsw.widgetlocker.intent.LOCKED", "com.teslacoilsw.widgetlocker.intent.UNLOCKED", "com.teslacoilsw.widgetlocker.intent.HIDDEN" };

    WidgetLockerIntents() {}
}
