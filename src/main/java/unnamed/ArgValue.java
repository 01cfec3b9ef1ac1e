package unnamed;

/**
 * Writes an object to a TaskBundle; the TaskBundle constructors read it back.
 */
interface ArgValue {
	public TaskBundle toBundle(int pkg);
}
