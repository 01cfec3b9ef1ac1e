/*
 * Opens the camera onto a preview surface, takes one JPEG, writes it to storage and reports a
 * result code to ExecuteService. onCreate sets up the surface, an orientation listener, a
 * screen-off receiver and a timeout message. surfaceCreated then opens the camera, and the first
 * surfaceChanged sets the JPEG rotation, starts the preview and schedules the shot through
 * PictureHandler. onPictureTaken saves the data. onPause, open failures and the end of the picture
 * callback all lead to signalAndFinish, and the finished flag lets its teardown and report happen
 * only once.
 */
package net.ixletro.android.taskercupcake;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.Action;
import unnamed.CameraHandler;
import unnamed.CameraOrientationListener;
import unnamed.CameraReceiver;
import unnamed.MediaScanHelper;
import unnamed.PackedObject;
import unnamed.PictureHandler;
import unnamed.TaskerLog;
import unnamed.TaskerUtils;
import unnamed.TaskerVariables;

/**
 * Takes a photo for the photo actions (extra "aci": file name, discrete, insert in gallery) and
 * reports to ExecuteService when done. The screen going off or a timeout ends it without one.
 */
public class CameraProxy extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private static final long TIMEOUT_MS = 20000;
	private static final long FOCUS_DELAY_MS = 1500;

	private Action action;
	private Camera camera = null;
	private int orientation = 0;
	/**
	 * Stays 1 unless the file is written. ExecuteService fails the waiting action for any value
	 * other than 0.
	 */
	private int resultCode = 1;
	/**
	 * Several paths can reach signalAndFinish. Without this guard the receiver would be
	 * unregistered twice, which throws, and the service would get a second exit signal.
	 */
	private boolean finished = false;

	private CameraOrientationListener orientationListener;
	private CameraReceiver receiver;
	private Handler timeoutHandler;
	/**
	 * Null until the first surfaceChanged with an open camera. It also marks that the preview was
	 * started, so later surface changes neither restart the preview nor schedule a second shot.
	 */
	private Handler pictureHandler = null;

	public static Camera getCamera(CameraProxy proxy) {
		return proxy.camera;
	}

	public static void setOrientation(CameraProxy proxy, int degrees) {
		proxy.orientation = degrees;
	}

	public static void signalAndFinish(CameraProxy proxy) {
		proxy.signalAndFinish();
	}

	private void signalAndFinish() {
		if (!finished) {
			finished = true;
			// Both pending messages are removed first, so neither the timeout nor the delayed shot
			// can fire after teardown.
			timeoutHandler.removeMessages(0);
			if (pictureHandler != null)
				pictureHandler.removeMessages(0);
			orientationListener.disable();
			unregisterReceiver(receiver);
			// The camera is released before ExecuteService is told, so it is already free when the
			// waiting task carries on.
			releaseCamera();
			finish();
			ExecuteService.signalProxyExit(this, resultCode);
		}
	}

	private void releaseCamera() {
		// Clearing the field lets surfaceDestroyed and signalAndFinish both call this without
		// releasing the camera twice.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arg = getIntent().getExtras();
		// Argument 0 is the file name, 1 is discrete and 2 is insert in gallery, as read below.
		action = new Action(new PackedObject(arg.getBundle("aci")));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		// a discrete photo shows no preview to speak of
		if (action.getBoolArg(1).asBoolean())
			getWindow().setLayout(1, 1);

		SurfaceHolder holder = preview.getHolder();
		holder.addCallback(this);
		// Push buffers is the surface type that the old camera preview API needs to draw into.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		orientationListener = new CameraOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
		orientationListener.enable();

		receiver = new CameraReceiver(this);
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		timeoutHandler = new CameraHandler(this);
		// Message 0 fires after 20 seconds unless signalAndFinish removes it first.
		timeoutHandler.sendEmptyMessageDelayed(0, TIMEOUT_MS);
	}

	@Override
	public void onPause() {
		super.onPause();
		signalAndFinish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			TaskerLog.error("CameraProxy", "open camera: " + e.toString());
			// Reached when no camera can be opened or the preview display can't be set.
			// signalAndFinish releases whatever was opened, and resultCode is still 1.
			signalAndFinish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null && pictureHandler == null) {
			// JPEG rotation from how the device is held, the back camera sitting at 90 degrees
			Camera.Parameters params = camera.getParameters();
			// Rounds the held angle to the nearest multiple of 90 and adds 90. For example 100
			// gives (145 / 90) * 90 = 90, plus 90 is 180. 350 gives 360 + 90 = 450, which becomes
			// 90 after % 360.
			params.set("rotation", Integer.toString((((orientation + 45) / 90) * 90 + 90) % 360));
			camera.setParameters(params);
			camera.startPreview();
			pictureHandler = new PictureHandler(this, camera);
			// The shot is taken 1.5 seconds after the preview starts.
			pictureHandler.sendEmptyMessageDelayed(0, FOCUS_DELAY_MS);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera c) {
		File sd = TaskerUtils.getMountedStorage();
		if (data == null || sd == null)
			TaskerLog.error("CameraProxy", "no picture or no storage");
		else {
			// The name may contain variables, which are replaced first. If the result is empty,
			// the current time in milliseconds plus .jpg is used.
			String name = TaskerVariables.getVariableValue(this, action.getStringArg(0).asString());
			if (TextUtils.isEmpty(name))
				name = System.currentTimeMillis() + ".jpg";
			// The name is always taken relative to the mounted storage root.
			File file = new File(sd, TaskerUtils.stripExternalStoragePath(name));
			try {
				// The result of mkdirs isn't checked. A folder that can't be made shows up as an
				// exception from the stream and is logged.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
				if (action.getBoolArg(2).asBoolean())
					MediaScanHelper.scanFile(getApplicationContext(), file, null);
				// Success is set only after the write and the optional media scan have both
				// completed.
				resultCode = 0;
			} catch (Exception e) {
				TaskerLog.error("CameraProxy", "write " + file + ": " + e.toString());
			}
		}
		// Runs on every outcome, so a missing picture or failed write still ends the activity,
		// with resultCode left at 1.
		signalAndFinish();
	}
}
