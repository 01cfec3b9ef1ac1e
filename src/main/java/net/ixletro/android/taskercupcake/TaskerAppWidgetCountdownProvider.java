/*
 * Reuses the widget provider unchanged, as a separate class for countdown widgets.
 */
package net.ixletro.android.taskercupcake;

public class TaskerAppWidgetCountdownProvider extends TaskerAppWidgetProvider {
}
