package ws.cysano.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.ui.login_registe.OpenCameraThread;

/**
 * Keeps one shared Camera in static fields. The opening flag stops a second open from starting,
 * and every failure path releases the camera and sets the field back to null.
 */
public class CameraHelper {
	public static Camera camera = null;
	public static boolean opening = false;
	private static Handler handler;
	public static void setHandler(Handler hand) {
		handler = hand;
	}

	/**
	 * A new OpenCameraThread starts only while no open is in progress. The handler is replaced on
	 * every call, so the latest caller receives the savePicture message.
	 */
	static public void openCameraAsync(SurfaceHolder surfaceholder,
			Handler handler2, boolean isOpenedFront) {
		Logger.debug("CameraUtil", "asynOpenCamera");
		if (!opening) {
			opening = true;
			new OpenCameraThread(surfaceholder, handler2,isOpenedFront).start();
		}
		setHandler(handler2);
	}

	/**
	 * Returns true as soon as one camera faces front. Any exception while querying the cameras
	 * gives false.
	 */
	static public boolean hasFrontCamera() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		boolean frontCamera = false;
		try {
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing
						== Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCamera = true;
					break;
				} else {
					frontCamera = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return frontCamera;
	}

	/**
	 * Sets opening before trying, and it stays set after a successful open until releaseCamera
	 * runs. An exception releases any partly opened camera and clears the flag.
	 */
	static public boolean openCamera(SurfaceHolder surfaceholder) {
		boolean result = false;
		opening = true;
		try {

			// getNumberOfCameras and getCameraInfo exist only from API level 9.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int numcam = android.hardware.Camera.getNumberOfCameras();
				for (int i = 0; i < numcam; i++) {
					Camera.CameraInfo camerainfo = new Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(i, camerainfo);
					if (camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						camera = android.hardware.Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					}
				}
			}

			if (camera != null) {
				Logger.debug("Camera", "camera----------------open");
				result = true;
			}
		} catch (Exception exception) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			exception.printStackTrace();
			Logger.debug("OpenCamera exception:", exception.getMessage());
			opening = false;
		}
		return result;
	}

	/**
	 * Expects camera to be open; a null camera throws inside the try and gives false. The display
	 * is turned 90 degrees for portrait and the JPEG rotation is set to 270.
	 */
	static public boolean setCameraParameters(SurfaceHolder surfaceholder) {
		boolean setOK = false;
		try {
			Camera.Parameters cameraParameters = camera.getParameters();

			cameraParameters.setPictureFormat(PixelFormat.JPEG);
			cameraParameters.set("orientation", "portrait");
			cameraParameters.set("rotation", 270);
			cameraParameters.set("jpeg-quality", 85);
			camera.setDisplayOrientation(90);
			camera.setParameters(cameraParameters);

			// The preview starts here only on version 17 and above. takePicture restarts it before
			// every capture in either case.
			if(AppStateUtil.logDeviceVersion() >= 17) {
				camera.startPreview();
			}
			setOK = true;
		} catch (Exception e) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
				Logger.debug("Camera", "SetParameters----------------error");
				e.printStackTrace();
				opening = false;
			}
		}
		return setOK;
	}

	/**
	 * Synchronized so two releases cannot stop and release the same camera at once. The handler is
	 * cleared so a later save sends no message, and opening is always reset so a new open can
	 * start.
	 */
	static synchronized public void releaseCamera() {
		if (CameraHelper.camera != null) {
			Logger.debug("Camera", "camera setPreviewCallback null----------------");
			Logger.debug("Camera", "camera exit()----------------stopPreview start");
			CameraHelper.camera.stopPreview();
			Logger.debug("Camera", "camera exit()----------------stopPreview over");
			CameraHelper.camera.setPreviewCallback(null);
			CameraHelper.camera.release();
			Logger.debug("Camera", "camera  exit()----------------release");
			CameraHelper.camera = null;
			handler = null;
			Logger.debug("Camera", "camera----------------exit over");
			Logger.debug("Camera exit() ------  >", "close camera  in thread background");
		}
		opening = false;
	}

	static public boolean takePicture(CameraCallbackHolder.PictureCallbackImpl jpegCallback,
			CameraCallbackHolder.ShutterCallbackImpl shutterCallback) {

		boolean result = true;
		try {
			// Camera.takePicture needs a running preview.
			camera.startPreview();
		} catch (Exception e) {
			Logger.debug("camera", "camera...startPreview error");
			if (camera != null) {
				camera.release();
				camera = null;
			}
			return false;
		}

		try {

			Logger.debug("camera is null?", (camera == null) + "");
			if (camera != null) {
				Logger.debug("Camera---->", "start take picture");
				// The callbacks arrive later, after this method has returned true.
				camera.takePicture(shutterCallback, null, jpegCallback);
				Logger.debug("Camera---->", "after taken the  picture");
			} else {
				result = false;
			}

		} catch (Throwable e) {
			Logger.debug("lockoutActivity takePicture ",e.getMessage());
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			result = false;
			e.printStackTrace();
			return result;
		}
		return result;
	}

	static public void savePicture(byte[] data) {
		Logger.debug("Camera", "camera----------------SavePictureTask");
		String path = StoragePaths.loginImagesDir;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Names have one-second resolution, so two shots within the same second write to the same
		// file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String capturePhotoName = dateFormat
				.format(new java.util.Date()) + ".dat";
		String pathCapturePhotoName = path + capturePhotoName;
		File createfile = new File(pathCapturePhotoName);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(createfile);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// Asks the decoder for a much smaller bitmap than the captured JPEG.
			options.inSampleSize = 6;

			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
					data), null, options);
			Matrix matrix = new Matrix();
			int mWidth = bitmap.getWidth();
			int mHeight = bitmap.getHeight();
			// A landscape frame is turned 270 degrees so the stored image is portrait.
			if (mHeight < mWidth) {
					matrix.setRotate(270);

			} else {
				matrix.setRotate(0);
			}
			Bitmap mImgBitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth,
					mHeight, matrix, true);

			mImgBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
			if(mImgBitmap != null && !mImgBitmap.isRecycled()) {
				mImgBitmap.recycle();
				mImgBitmap = null;
				System.gc();
			}
			outputStream.flush();
			outputStream.close();
			int deviceVersion = AppStateUtil.logDeviceVersion();
			// Below version 17 the preview is stopped after saving. From 17 on it keeps running.
			if(deviceVersion < 17) {
				camera.stopPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The message (what = 2, obj = path) is sent even when decoding or writing threw, so the
		// receiver gets the path either way.
		if (CameraHelper.handler != null) {
			Message msg = CameraHelper.handler.obtainMessage();
			msg.what = 2;
			msg.obj = pathCapturePhotoName;
			CameraHelper.handler.sendMessage(msg);
		}
	}
}
