package unnamed;

/**
 * Told by the task editor view when the shown task changes (onProgress with the task id) and
 * when the change is complete.
 */
public interface ProgressListener {
	public void onProgress(int value);
	public void onComplete();
}
