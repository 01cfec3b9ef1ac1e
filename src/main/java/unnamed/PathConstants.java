/*
 * Static, publicly mutable name pieces that WallpaperHelper joins into a directory path.
 */
package unnamed;

public class PathConstants
{
	static public String dataDirName = "data";
	
	static public String apkPrefix = "a";
	static public String apkSuffix = "k";
	static public String appDirName = "app";

	PathConstants() {}
	
}
