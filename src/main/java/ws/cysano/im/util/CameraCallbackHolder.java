/*
 * Holds one shutter callback and one picture callback for android.hardware.Camera. The shutter
 * callback only logs. The picture callback passes non-null image bytes to CameraHelper.savePicture
 * and ignores null.
 */
package ws.cysano.im.util;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraCallbackHolder {
	public PictureCallbackImpl pictureCallback;
	public ShutterCallbackImpl shutterCallback;

	public CameraCallbackHolder() {
		pictureCallback = new PictureCallbackImpl();
		shutterCallback = new ShutterCallbackImpl();
	}

	public class ShutterCallbackImpl implements Camera.ShutterCallback {
		@Override
		public void onShutter() {
			Logger.debug("Camera", "onShutter-------------");
		}
	}

	public class PictureCallbackImpl implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Logger.debug("Camera", "camera----------------onPictureTaken");
			if (null != data) {
				CameraHelper.savePicture(data);
			}
		}
	}
}
