/*
 * Callback for a licence server request's result.
 */
package unnamed;

/**
 * Receives the outcome of a licence server request: the mode, the HTTP status and the version
 * header.
 */
public interface ResultListener {
	public void onResult(int mode, int response, int responseCheck);
}
