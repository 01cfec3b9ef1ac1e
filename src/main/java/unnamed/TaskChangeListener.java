/*
 * Listeners get only the task id, not the task, and onComplete carries no data.
 */
package unnamed;

/**
 * Told by the task editor view when the shown task changes (onTaskChanged with the task id) and
 * when the change is complete.
 */
public interface TaskChangeListener {
	public void onTaskChanged(int taskId);
	public void onComplete();
}
