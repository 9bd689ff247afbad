package ws.cysano.im.ui.login_registe;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import ws.cysano.im.util.CameraHelper;
import ws.cysano.im.util.Logger;

public class OpenCameraThread extends Thread {
    private SurfaceHolder surfaceHolder;
    private boolean cameraOpened;
    private Handler handler;
    private boolean openCamera;

    /**
     * openCamera decides whether run() does anything at all.
     */
    public OpenCameraThread(SurfaceHolder surfaceHolder, Handler handler, boolean openCamera) {
        this.surfaceHolder = surfaceHolder;
        this.handler = handler;
        this.openCamera = openCamera;
    }

    @Override
    public void run() {
        // The camera is opened only when it is requested and the device has a front camera;
        // otherwise no message is sent.
        if (openCamera && CameraHelper.hasFrontCamera()) {
            Logger.info("OpenCameraWorkThread", "open camera do in backgroud");
            cameraOpened = CameraHelper.openCamera(surfaceHolder);

            // Notify the handler that the camera is prepared
            Message m = handler.obtainMessage();
            m.what = 65312;
            m.obj = surfaceHolder;
            handler.sendMessage(m);

        }
        super.run();
    }
}
