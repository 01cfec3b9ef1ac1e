/*
 * Lets callers read typed arguments by index without knowing which kind of object holds them.
 */
package unnamed;

/**
 * Typed arguments by index, as actions, state contexts and event contexts hold them. Type 1 is a
 * string argument, type 4 an icon argument.
 */
public interface ActionArgs {
	public int getArgCount();
	public int getArgType(int which);
	public StringArg getStringArg(int which);
	public AppIconArg getIconArg(int which);
}
