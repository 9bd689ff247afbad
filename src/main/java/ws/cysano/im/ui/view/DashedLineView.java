/*
 * Draws one horizontal dashed line along the top edge of the view in color_ccc; the path and paint
 * are built once in the constructor and reused on each draw.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import ws.cysano.privatecall.R;

public class DashedLineView extends View {
    private Paint paint;
    private Path path;
    public DashedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display width, not the view width, sets the path length; the canvas clips whatever
        // lies past the view.
        int width = wm.getDefaultDisplay().getWidth();

        // Dashes of 5 px with 5 px gaps, starting 1 px into the pattern.
        PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        path = new Path();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        paint.setColor(context.getResources().getColor(R.color.color_ccc));
        paint.setPathEffect(effects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
