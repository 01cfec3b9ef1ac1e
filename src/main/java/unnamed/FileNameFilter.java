/*
 * A FilenameFilter for use with File.list or listFiles.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the image files of a directory that IconSelectDialog can show as icons.
 */
class FileNameFilter implements FilenameFilter {
	final IconSelectDialog owner;

	FileNameFilter(IconSelectDialog owner) {
		this.owner = owner;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Lowercasing first makes the extension test ignore case, so PHOTO.JPG passes; a directory
		// named like x.png is still rejected.
		String lower = name.toLowerCase();
		return (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif"))
				&& !new File(dir, name).isDirectory();
	}
}
