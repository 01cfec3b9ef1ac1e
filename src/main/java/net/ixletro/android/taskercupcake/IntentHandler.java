/*
 * Receives intents, routes them by action and URI scheme, and then always finishes without showing
 * any UI. A shortcut-click intent carries a packed task in its extras. That task is rebuilt with
 * the priority stored in preferences and broadcast to ReceiverStaticInternal. A VIEW intent with
 * an http URI ending in the profile or task extension is queued as a download macro into the
 * matching directory. A file URI is moved into the profiles or tasks directory, or, for an
 * .icn.zip of zip type, copied and imported as icons. Anything not handled shows a toast and is
 * passed on to the next matching activity.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import unnamed.PackedObject;
import unnamed.Action;
import unnamed.Task;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;

public class IntentHandler extends Activity
{
	/**
	 * Assigned in onCreate only on the non-shortcut branch. importIcons, importFile and
	 * queueDownload all read directories from it, so they may only run after that assignment.
	 */
	private SharedPreferences prefs;

    /**
     * Copies the archive into the icon directory and runs a two-action macro. The first action
     * gets the copy's resolved path and true; the second gets a completion message and false. A
     * source exactly 265 bytes long is refused with a toast, and nothing is copied.
     */
    private void importIcons(File source) 
    {
    	final File prefsDir = TaskerUtils.getIconDirectory(prefs);

    	boolean proxyBlocking = source.length() == 265;
    	if (proxyBlocking)
    		TaskerUtils.showTitledIconToast(this, "Bad Archive", "Perhaps you are behind a proxy ?", Toast.LENGTH_LONG);
    	else
    	{
	    	final File dest = new File(prefsDir, source.getName());

	    	TaskerUtils.copyFile(source, dest);
	    	if (dest != null)
	    	{
	    		File importZip = TaskerUtils.resolveSdFile(dest);

	    		TaskerUtils.showTitledIconToast(this, "Importing Icons", "Please wait...", Toast.LENGTH_LONG);

	    		final boolean errorOk = true;

	    		Action a1 = new Action(422);
	    		a1.setArgString(0, importZip.toString());
	    		a1.setArgBoolean(1, true);

	    		Action a2 = new Action(548);
	    		a2.setArgString(0, "Finished importing icons.");
	    		a2.setArgBoolean(1, false);
	    		
	    		ExecuteService.runMacro(this, new Action[]{ a1, a2 }, errorOk);
	    	}
	    	else
	    	{
	    		TaskerLog.warn("IntentHandler", "failed to move downloaded icons to Tasker icon dir");
	    	}
    	}
    }    

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * A separator is appended unless the path already ends with one. For example, dir
     * "/sd/Tasker/tasks" does not contain "/sd/Tasker/tasksX/a", and the directory itself is not
     * counted as inside. Any IOException from canonicalisation gives false.
     */
    private static boolean isWithinDir(File dir, File file)
    {
    	try
    	{
    		String dirPath = dir.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    	}
    	catch (IOException e)
    	{
    		return false;
    	}
    }

    /**
     * The target directory is chosen by prof. A null path returned by moveFile is taken as failure
     * and reported in a toast.
     */
    private void importFile(File importFile, boolean prof)
    {
    	final File importsDir = prof ? TaskerUtils.getProfilesDir(prefs) :
						     		   TaskerUtils.getTasksDir(prefs);    	

        File movePath = TaskerUtils.moveFile(importFile, importsDir);
    	if (movePath == null)
    		TaskerUtils.showTitledIconToast(this, "File Import", "Failed to move import to my SD directory.", Toast.LENGTH_LONG);
    	else
    		TaskerUtils.showTitledIconToast(this, "File Import", "The import is now accessible from my UI.", Toast.LENGTH_LONG);
    }
    
    private void queueDownload(String title, Uri source, File dest)
    {
    	Random r = new Random();

    	File tmpDir = TaskerUtils.getTmpDir(prefs);
    	if (tmpDir == null)
    	{
    		TaskerUtils.showErrorTitled(this, "no local storage available");
    	}
    	else    	
        if (source.toString().contains("%20"))
        	TaskerUtils.showErrorTitled(this, "URIs cannot contain spaces.");
        else
        {
        	final String uriHost = source.getAuthority();

        	TaskerUtils.showTitledIconToast(this, title, source.getLastPathSegment(), Toast.LENGTH_SHORT);

        	// The temp name is the decimal form of a random int, so it can be negative, for
        	// example "-48213".
        	File tempFile = new File(tmpDir, Integer.toString(r.nextInt()));

        	final int timeoutSeconds = 30;

        	Action a1 = new Action(118);
        	a1.setArgString(0, uriHost);
        	a1.setArgString(1, source.getPath());
        	// Argument index 2 is left unset; this action uses indices 0, 1, 3, 4 and 5.
        	a1.setArgNumber(3, timeoutSeconds);
        	a1.setArgString(4, "text/*");
        	a1.setArgString(5, TaskerUtils.resolveSdFile(tempFile).toString());

        	Action a2 = new Action(400);
        	a2.setArgString(0, TaskerUtils.resolveSdFile(tempFile).toString());
        	a2.setArgString(1, TaskerUtils.resolveSdFile(dest).toString());

        	Action a3 = new Action(548);
        	a3.setArgString(0, "Ready for Import: " + dest.getName());
        	a3.setArgBoolean(1, false);

        	final boolean errorOk = true;

        	ExecuteService.runMacro(this, new Action[]{ a1, a2, a3 }, errorOk);
        }
    }
    
    @Override      
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        boolean done = false;

        if (intent != null)
        {        	
        	String action = intent.getAction();
        	
        	intent.getType();
        	// realType is used later only by the icon-zip test, which requires "application/zip".
        	String realType = intent.resolveType(this);

        	if (action == null)
        		TaskerLog.error("IntentHandler", "called with null action");
        	else
        	{        	
            	if (action.equals("net.ixletro.android.tasker.WIDICKYUM"))
            	{
            		TaskerLog.debug("IntentHandler", "shortcut click: " + intent.toString());
            		
            		Bundle b = intent.getExtras();
            		if (b == null)
            		{
            			TaskerLog.warn("IntentHandler", "shortcut intent has no extras");            			
            		}
            		else
            		{
            			String data = b.getString("mcro");
           		
            			if (data == null)
            				TaskerLog.warn("IntentHandler", "shortcut click intent has no task extra");            			
            			else
            			{
            				SharedPreferences shortcutPrefs = getSharedPreferences("net.ixletro.android.tasker.preffy", MODE_PRIVATE);
            				// The stored priority (key "wtp", default 8) replaces whatever
            				// priority the packed task carried. For example, a task packed with 5
            				// is rebroadcast with 8 when nothing is stored.
            				int widgetTaskPriority = shortcutPrefs.getInt("wtp", 8);
            			
            				Task shortcutTask = new Task(new PackedObject(data));
            				TaskerLog.debug("IntentHandler", "shortcut task: " + shortcutTask.getDescription(getResources()));
            			
            				TaskerLog.debug("IntentHandler", "update shortcut task pri, " + shortcutTask.getPriority() + "->" + widgetTaskPriority);
            				shortcutTask.setPriority(widgetTaskPriority);
            				 
            				// A new explicit intent is built, so only the re-serialised task is
            				// delivered and no other extras of the incoming intent go with it.
            				intent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
            				intent.setComponent(new ComponentName(this, ReceiverStaticInternal.class));

            				intent.putExtra("mcro", shortcutTask.toBundle(0).toXmlString());
            				sendBroadcast(intent);
            			}
            		}
            		
            		// done is set even when the extras or the task are missing. A malformed
            		// shortcut intent is therefore only logged and never forwarded.
            		done = true;
            	}
            	else
            	{   
            		prefs = getSharedPreferences("net.ixletro.android.tasker.preffy", MODE_PRIVATE);
            		
                	Uri uri = intent.getData();
                	String scheme = uri.getScheme();
                	String ssp = uri.getSchemeSpecificPart(); 

                	if (action.equals("android.intent.action.VIEW"))
                	{
                		if (scheme.equals("http"))
                		{
                       		// The profile extension is tried first, then the task extension (prefs
                       		// "prfe" and "tske"). A URI matching neither leaves downloadDir null,
                       		// and the intent falls through to the not-handled path.
                       		String ext = prefs.getString("prfe", ".prf.xml");

                			File downloadDir = null;
                			String part = "";
                			
                			if (ssp.endsWith(ext))           			
                			{
                       		    downloadDir = TaskerUtils.getProfilesDir(prefs);
                       		    part = "Profile";
                			}
                			else
                			{
                   		    	ext = prefs.getString("tske", ".tsk.xml");
                				if (ssp.endsWith(ext))
                				{
                       		    	downloadDir = TaskerUtils.getTasksDir(prefs);
                       		    	part = "Task";
                				}
                			}
                			
                			if (downloadDir != null)
                			{
                       			// The directory is created on demand. If mkdirs fails, an error is
                       			// shown and done stays false.
                       			boolean ok = downloadDir.exists();
                       			if (ok)
                                   	;
                       			else
                       			{
                       				ok = downloadDir.mkdirs(); 
                       				if (!ok)
                       					TaskerUtils.showErrorTitled(this, "failed to create directory " + downloadDir);
                       			}
                       			
                       			if (ok)
                       			{	
                       				File dest = new File(downloadDir, uri.getLastPathSegment());
                      
                       				// The file name comes from the URI's last path segment. A
                       				// segment such as ".." that would resolve outside downloadDir
                       				// is rejected by isWithinDir and only logged.
                       				if (isWithinDir(downloadDir, dest))
                       				{
                           				queueDownload("Downloading " + part, uri, dest);
                           				done = true;
                       				}
                       				else
                       					TaskerLog.error("IntentHandler", "bad download file name: " + uri.getLastPathSegment());
                       			}
                			}
                		}                			
                		else
                		if (scheme.equals("file"))
                		{
                   			File importFile = new File(ssp.substring(2));

                   			if (importFile == null)
                   				TaskerLog.error("IntentHandler", "null target file");
                   			else
                   			if (!importFile.exists())
                   				TaskerLog.error("IntentHandler", "file not exist: " + importFile);                   				
                   			else
                   			{
                   				String ext = prefs.getString("prfe", ".prf.xml");
                   				// The profile extension is tested first, so prof is false for a
                   				// name ending only in the task extension.
                   				boolean prof = importFile.getName().endsWith(ext); 
                   				if (prof || importFile.getName().endsWith(prefs.getString("tske", ".tsk.xml"))) 
                   				{
                   					importFile(importFile, prof);
                   					done = true;
                   				}
                   				else if (realType != null && realType.equals("application/zip") && importFile.getName().endsWith(".icn.zip"))
                   				{
                   					importIcons(importFile);
                   					done = true;
                   				}
                   			}
                		}
                		else
                			TaskerLog.error("IntentHandler", "unhandled scheme: " + scheme);
                	}                		
                	else
                		TaskerLog.error("IntentHandler", "unhandled action: " + action);
                }            
            }
        }

        if (!done)
        {
			TaskerUtils.showToast(this, "Sorry, this content cannot be handle by Tasker.");
			startNextMatchingActivity(intent);
        }
        
        finish();
    }
}
