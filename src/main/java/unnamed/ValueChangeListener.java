package unnamed;

/**
 * Callback that receives two int values and a flag when a value changes.
 */
public interface ValueChangeListener
{
	public void onContextAction(int i, int j, boolean flag);
}
