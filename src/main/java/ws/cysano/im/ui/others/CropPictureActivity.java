/*
 * Lets the user pan, pinch-zoom and rotate a photo under a square clip area, then returns a small
 * JPEG of that area to the caller. initData loads the image named by the "headPath" extra at about
 * screen size, sets clipRect to a screen-wide square centred vertically, and builds the starting
 * matrix through fitInitialScale and centerMatrix. Each touch event rebuilds the shared matrix
 * from savedMatrix, then limitScale and limitTranslation adjust it before it is applied to the
 * ImageView. The confirm button copies the window's drawing cache, cuts out the clip square,
 * scales it to 140x140 and returns it as JPEG bytes in the "bitmap" extra.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import ws.cysano.im.ui.chat.date.ImageRotator;
import ws.cysano.im.ui.chat.date.PhotoUtil;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.ClipView;
import ws.cysano.im.util.BitmapUtils;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;
import ws.cysano.privatecall.R;

public class CropPictureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    Button roundButton;
    Button sureButton;
    ImageView imageView;
    ClipView clipView;

    int screenWidth;
    int screenHeight;

    int bitmapWidth;
    int bitmapHeight;
    String headPath = null;

    /**
     * matrix is the live image transform. savedMatrix is its snapshot at the start of a gesture,
     * so each move is applied to the snapshot and the changes do not pile up.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, 1 a one-finger drag, and 2 a two-finger pinch.
     */
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch started. Moves scale the image by newDistance / oldDistance.
     */
    float oldDistance = 1.0f;
    /**
     * Set by fitInitialScale. maxScale is then reset to minScale + 5.
     */
    float minScale;
    float maxScale = 5.0f;
    float defaultScale = 1.0f;

    int cropState = 0;
    int cropOffsetX = 0;
    int cropOffsetY = 0;
    private String comeFrom = null;
    private Bitmap sourceBitmap = null;
    /**
     * The square crop area in screen coordinates. It is used both to limit panning and to cut the
     * screenshot.
     */
    private RectF clipRect = new RectF();

    /**
     * Reused buffer for Matrix.getValues, so limitScale allocates nothing on each touch event.
     */
    private float[] matrixValues = new float[9];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop);

        initViews();
        initData();

    }


    @Override
    protected void onDestroy() {
        // The bitmap is recycled here because the Activity owns the decoded image.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }

        super.onDestroy();
    }

    private void initViews() {
        roundButton = (Button) findViewById(R.id.crop_round_btn);
        roundButton.setOnClickListener(this);
        sureButton = (Button) findViewById(R.id.crop_sure_btn);
        sureButton.setOnClickListener(this);
        imageView = (ImageView) findViewById(R.id.crop_src_imageview);
        imageView.setOnTouchListener(this);
        clipView = (ClipView) findViewById(R.id.crop_clipview);
    }

    private void initData() {
        WindowManager wm;
        Display display;
        wm = getWindowManager();
        display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Intent intent = getIntent();
        if (intent != null) {
            headPath = intent.getStringExtra("headPath");

            if (!StringUtil.isEmpty(headPath)) {
                File headBitmap = new File(headPath);
                if (headBitmap.isFile() && headBitmap.exists()) {
                    try {
                        // ImageRotator is tried first, with height and width passed in that order.
                        // If it throws IOException or returns null,
                        // PhotoUtil.compressBitmapFromFile decodes the file instead.
                        sourceBitmap = ImageRotator.loadRotatedBitmapFromFile(screenHeight, screenWidth, headPath);
                    } catch (IOException e) {
                        Logger.log("savePhoto", "exception e = " + e.getMessage());
                    }

                    if (sourceBitmap == null) {
                        sourceBitmap = PhotoUtil.compressBitmapFromFile(screenHeight, screenWidth, headPath);
                    }
                }
            }

            if (sourceBitmap != null) {
                bitmapWidth = sourceBitmap.getWidth();
                bitmapHeight = sourceBitmap.getHeight();
                imageView.setImageBitmap(sourceBitmap);
                comeFrom = intent.getStringExtra("come");
            } else {
                // finish() does not stop this method. The code below still runs with sourceBitmap
                // null, and only the null check before fitInitialScale keeps the matrix setup from
                // running.
                Toast.makeText(this, R.string.select_file, Toast.LENGTH_LONG).show();
                this.finish();
            }
        }

        float left = (screenWidth - bitmapWidth) / 2.0F;
        float top = (screenHeight - bitmapHeight) / 2.0F;
        // square clip area as wide as the screen, centered vertically
        float clipTop = (screenHeight - screenWidth) / 2.0F;
        // On a 1080x1920 screen clipTop is 420, which gives clipRect (0, 420, 1080, 1500).
        clipRect.set(0.0F, clipTop, screenWidth, screenWidth + clipTop);
        // Only a starting value: each pinch overwrites midPoint with the midpoint between the two
        // fingers.
        midPoint = new PointF(left, top);

        if (sourceBitmap != null) {
            fitInitialScale();
            centerMatrix(true, true);
        }

        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // Masking strips the pointer index, so second-finger down and up events reach their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The matrix and touch point are saved when the first finger lands, so drags are
                // measured from here.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger switches to pinch mode, saving the spacing, the matrix and the
                // pivot.
                oldDistance = spacing(event);
                savedMatrix.set(matrix);
                computeMidPoint(midPoint, event);
                touchMode = 2;
                Logger.logDebug("11", "mode=ZOOM");
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    matrix.set(savedMatrix);
                    // The image moves by the total finger offset since ACTION_DOWN, applied to the
                    // saved matrix.
                    matrix.postTranslate(event.getX() - startPoint.x,
                            event.getY() - startPoint.y);
                } else if (touchMode == 2) {
                    float newDistance = spacing(event);
                    matrix.set(savedMatrix);
                    // Fingers that start 200 px apart and move to 300 px give scale 1.5, applied
                    // to the saved matrix about the current midpoint.
                    float scale = newDistance / oldDistance;
                    computeMidPoint(midPoint, event);
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                touchMode = 0;
                break;
            }
        }
        // The limits run after every event, including ACTION_UP, so the image settles inside the
        // bounds when the finger lifts.
        limitScale();
        limitTranslation();

        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Maps the bitmap's bounds through the current matrix and shifts the image back toward the
     * clip edges. If the top edge lies below clipRect.top it is moved up to it, otherwise a bottom
     * edge above clipRect.bottom is moved down. Horizontally the left edge is held at x 0 and the
     * right edge at clipRect.right. Example: bounds.top 500 with clipRect.top 420 gives deltaY
     * -80.
     */
    private void limitTranslation() {
        float deltaX = 0;
        float deltaY = 0;

        Matrix m = new Matrix();
        m.set(matrix);
        if (sourceBitmap != null) {

            RectF bounds = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            m.mapRect(bounds);


            if (bounds.top > clipRect.top) {
                deltaY = -bounds.top + clipRect.top;
            } else if (bounds.bottom < clipRect.bottom) {
                deltaY = clipRect.bottom - bounds.bottom;
            }
            if (bounds.left > 0) {
                deltaX = -bounds.left;
            } else if (bounds.right < clipRect.right) {
                deltaX = clipRect.right - bounds.right;
            }

            matrix.postTranslate(deltaX, deltaY);
        }
    }

    private void limitScale() {
        matrix.getValues(matrixValues);
        // Reads the scale from the first two matrix entries (scale X and skew X), taking the
        // larger absolute value.
        float currentScale = Math.max(Math.abs(matrixValues[0]), Math.abs(matrixValues[1]));
        // Scale is limited only during a pinch. Drags and lifts leave it as it is.
        if (touchMode == 2) {
            if (currentScale < minScale) {
                // The matrix is scaled up by the missing factor about the origin. For example, a
                // current scale of 0.8 with minScale 1.0 scales by 1.25.
                matrix.postScale(minScale / currentScale, minScale / currentScale);
            }
            if (currentScale > maxScale) {
                // above the max scale: revert to the saved matrix
                matrix.set(savedMatrix);
            }
        }
    }

    /**
     * Posts onto the existing matrix, so callers start from a fresh or reset matrix. Example: a
     * 720x540 bitmap with a 1080 clip side gives min(0.667, 0.5) = 0.5. That is below 1, so the
     * matrix is scaled by max(1.5, 2.0) = 2.0, minScale becomes 2.0 and maxScale 7.0. A bitmap at
     * least as large as the clip on both sides keeps scale 1, with minScale 1.0.
     */
    private void fitInitialScale() {
        minScale = Math.min(sourceBitmap.getWidth() / clipRect.width(), sourceBitmap.getHeight() / clipRect.width());
        if (minScale < 1.0) {
            float f = Math.max(clipRect.width() / sourceBitmap.getWidth(), clipRect.width() / sourceBitmap.getHeight());
            matrix.postScale(f, f);
            minScale = 1 / minScale;
        } else {
            minScale = 1.0f;
        }

        maxScale = minScale + 5.0f;
    }


    /**
     * Moves the mapped bitmap relative to the clip square. Vertically, an image shorter than the
     * clip side is shifted by half the difference minus its top. Otherwise a top below
     * clipRect.top or a bottom above clipRect.bottom is snapped to that edge. Example: a 720x540
     * bitmap at scale 2 maps to (0, 0, 1440, 1080) against clip (0, 420, 1080, 1500), giving
     * deltaY 420 and deltaX (1080 - 1440) / 2 = -180.
     */
    protected void centerMatrix(boolean needFitWidth, boolean needFitHeight) {
        float deltaX = 0;
        float deltaY = 0;

        Matrix m = new Matrix();
        m.set(matrix);

        RectF bounds = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        m.mapRect(bounds);
        float curHeight = bounds.height();
        float curWidth = bounds.width();

        if (needFitHeight) {
            int viewHeight = (int) clipRect.width();
            if (curHeight < viewHeight) {
                deltaY = (viewHeight - curHeight) / 2 - bounds.top;
            } else if (bounds.top > clipRect.top) {
                deltaY = -bounds.top + clipRect.top;
            } else if (bounds.bottom < clipRect.bottom) {
                deltaY = clipRect.bottom - bounds.bottom;
            }
        }

        if (needFitWidth) {
            int viewWidth = (int) clipRect.width();
            if (curWidth < viewWidth) {
                deltaX = (viewWidth - curWidth) / 2 - bounds.left;
            } else if (bounds.left > 0) {
                deltaX = -bounds.left;
            } else if (bounds.right > viewWidth) {
                deltaX = (viewWidth - curWidth) / 2 - bounds.left;
            }
        }

        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Distance between the first two pointers. It is called only in pinch paths, where a second
     * pointer exists.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void computeMidPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers, written into the given PointF so no new object is
        // allocated.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_sure_btn:
                byte[] bytes = null;
                // bytes stays null if capture or compression fails. The result is still RESULT_OK,
                // carrying a null "bitmap" extra.
                Bitmap bitmap = captureClipBitmap();
                if (bitmap != null) {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                        bytes = baos.toByteArray();
                    } catch (Throwable e) {
                        Logger.logException(e);
                    }
                }

                // The 140x140 bitmap is recycled once its JPEG bytes are taken.
                BitmapUtils.recycleBitmap(bitmap);

                Intent intent = new Intent();
                // comeFrom picks the Intent's target class. A value matching neither branch leaves
                // no class set.
                if (comeFrom.equals(MyProfileEditActivity.class.getSimpleName())) {
                    intent.setClass(CropPictureActivity.this, MyProfileEditActivity.class);
                } else if (comeFrom.equals("ContactsDetailsEditActivity")) {
                    intent.setClass(CropPictureActivity.this, ContactsDetailsEditActivity1.class);
                }
                intent.putExtra("bitmap", bytes);
                setResult(RESULT_OK, intent);

                // delete cache headImage
                if (!StringUtil.isEmpty(headPath) && headPath.endsWith(".zip")) {
                    // Only a cached file whose path ends in ".zip" is deleted. Other source files
                    // are kept.
                    File headFile = new File(headPath);
                    if (headFile.isFile() && headFile.exists()) {
                        headFile.delete();
                    }
                }
                finish();

                break;

            case R.id.crop_round_btn:
                try {
                    // Rotates the bitmap by 90 degrees and rebuilds the view state the same way
                    // initData does.
                    sourceBitmap = BitmapUtils.rotateBitmap(sourceBitmap, 90);
                    imageView.setImageBitmap(sourceBitmap);

                    float left = (screenWidth / 2.0F) - (bitmapWidth / 2.0F);
                    float top = (screenHeight / 2.0F) - (bitmapHeight / 2.0F);

                    float clipTop = (screenHeight - screenWidth) / 2.0F;
                    clipRect.set(0.0F, clipTop, screenWidth, screenWidth + clipTop);
                    midPoint = new PointF(left, top);
                    // The reset is needed because fitInitialScale posts its scale onto whatever
                    // the matrix already holds.
                    matrix.reset();
                    if (sourceBitmap != null) {
                        fitInitialScale();
                        centerMatrix(true, true);
                    }

                    imageView.setImageMatrix(matrix);
                } catch (Throwable e) {
                    Logger.logException(e);
                }

                break;

            default:
                break;
        }
    }


    /**
     * Cuts the clip square from a screenshot of the window, starting at x 1 and y clipRect.top,
     * with a side of the clip width minus 2. For a 1080 clip this is a 1078x1078 region, which is
     * then scaled to 140x140.
     */
    private Bitmap captureClipBitmap() {
        Bitmap screenBitmap = captureScreen();
        Bitmap croppedBitmap = null;
        if (screenBitmap != null) {
            try {
                croppedBitmap = Bitmap.createBitmap(screenBitmap,
                        (int) 1,
                        (int) clipRect.top,
                        (int) clipRect.width() - 2,
                        (int) clipRect.width() - 2);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // createBitmap can return its source, so the screenshot is recycled only when it
                // is not the cropped result. The check below protects croppedBitmap in the same
                // way.
                if (screenBitmap != null && !screenBitmap.equals(croppedBitmap)) {
                    screenBitmap.recycle();
                    screenBitmap = null;
                }
            }

            if (croppedBitmap != null) {
                Bitmap temp = null;
                try {
                    temp = Bitmap.createScaledBitmap(croppedBitmap, 140, 140, true);
                } catch (Throwable e) {
                    Logger.logException(e);
                } finally {
                    if (!croppedBitmap.equals(temp)) {
                        BitmapUtils.recycleBitmap(croppedBitmap);
                    }
                }
                croppedBitmap = temp;
            }
        }
        return croppedBitmap;
    }


    /**
     * Copies the decor view's drawing cache, skipping statusBarHeight rows at the top. The height
     * is the smaller of the display height and the cache height, minus the status bar. Example: a
     * 1920-tall cache, a 1920 display and a 72 status bar give a 1080x1848 bitmap taken from y 72.
     */
    private Bitmap captureScreen() {
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);

        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        Display display = this.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap result = null;
        if (view != null && view.getDrawingCache() != null) {
            int measureHeight = view.getDrawingCache().getHeight();
            if (screenHeight > measureHeight) {
                screenHeight = measureHeight - statusBarHeight;
            } else {
                screenHeight = screenHeight - statusBarHeight;
            }
            result = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeight, screenWidth, screenHeight);

        }

        return result;
    }
}
