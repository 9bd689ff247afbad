/*
 * Part of the Google Maps stand-in (com.google.android.gms.maps, not served by Maven Central): the
 * view of SupportMapFragment. It draws a plain background with the map's lines and markers at
 * their projected points; there are no map tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

class MapCanvasView extends View {

    static final int LAND_COLOR = 0xffe8e4d8;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height) {
        if (map.mapType() == GoogleMap.MAP_TYPE_NONE) {
            canvas.drawColor(Color.WHITE);
            return;
        }
        canvas.drawColor(LAND_COLOR);
        Projection projection = new Projection(map.getCameraPosition(), width, height,
                getResources().getDisplayMetrics().density);

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            Point previous = null;
            for (LatLng point : points) {
                Point current = projection.toScreenLocation(point);
                if (previous != null) {
                    canvas.drawLine(previous.x, previous.y, current.x, current.y, paint);
                }
                previous = current;
            }
        }

        paint.setStyle(Paint.Style.FILL);
        float radius = 8.0f * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point at = projection.toScreenLocation(marker.getPosition());
            BitmapDescriptor icon = marker.getIcon();
            Drawable drawable = null;
            if (icon != null && icon.getResourceId() != 0) {
                drawable = getResources().getDrawable(icon.getResourceId(), null);
            }
            if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                int left = Math.round(at.x - marker.getAnchorU() * w);
                int top = Math.round(at.y - marker.getAnchorV() * h);
                drawable.setBounds(left, top, left + w, top + h);
                drawable.draw(canvas);
            } else {
                float hue = icon != null ? icon.getHue() : 0.0f;
                paint.setColor(Color.HSVToColor(new float[] {hue, 1.0f, 1.0f}));
                canvas.drawCircle(at.x, at.y - radius * (marker.getAnchorV() * 2.0f - 1.0f), radius, paint);
            }
        }
    }
}
