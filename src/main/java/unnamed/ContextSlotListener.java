/*
 * Callback that receives clicks and long clicks on context slots.
 */
package unnamed;

/**
 * Receives a click on a context slot (contextType) of the profile at a list position; longClick tells a long click.
 */
public interface ContextSlotListener
{
	public void onContextAction(int position, int contextType, boolean longClick);
}
