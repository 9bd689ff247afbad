/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API, not
 * served by Maven Central): a support-library fragment whose view is a plain drawn map
 * (MapCanvasView) and which hands its one GoogleMap to each OnMapReadyCallback on the main
 * thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    MapCanvasView mapCanvas;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapCanvas = new MapCanvasView(inflater.getContext(), getOrCreateMap());
        return mapCanvas;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapCanvas = null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = getOrCreateMap();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }

    private GoogleMap getOrCreateMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
