/*
 * Plain mutable holder pairing an integer kind with an optional Action and Task.
 */
package unnamed;

public class ActionHolder {
	public int kind = 0;
	public Action group = null;
	public Task task = null;

	public ActionHolder(int kind) {
		this.kind = kind;
	}

	public ActionHolder(int kind, Action group, Task task) {
		this.kind = kind;
		this.group = group;
		this.task = task;
	}

}
