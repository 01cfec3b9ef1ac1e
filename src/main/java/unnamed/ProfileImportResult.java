/*
 * Bundles the importer's outcome. A new result starts as success with no profile, so every failure
 * path has to set errorId.
 */
package unnamed;

/**
 * The outcome of TaskerData.importProfile: errorId stays -1 on success, else it is the string
 * resource of the error; profile is the imported profile.
 */
public class ProfileImportResult {
	public int errorId = -1;
	public TaskerProfile profile;

	public ProfileImportResult() { }
}
