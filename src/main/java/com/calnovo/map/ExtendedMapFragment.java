package com.calnovo.map;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.calnovo.widget.MapWrapperLayout;

/**
 * Map fragment that reports drags of its map (through a MapWrapperLayout around the map view)
 * and keeps the GoogleMap once it is ready, so getMap can hand it out synchronously.
 */
public class ExtendedMapFragment extends SupportMapFragment {

    private MapWrapperLayout mapWrapperLayout;
    private MapWrapperLayout.OnMapDragListener onMapDragListener;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        mapWrapperLayout = new MapWrapperLayout(getActivity());
        mapWrapperLayout.addView(mapView);
        mapWrapperLayout.setDragListener(onMapDragListener);
        // Registered before any caller's getMapAsync, so the map is stored by the time their
        // callbacks run.
        getMapAsync(googleMap -> map = googleMap);
        return mapWrapperLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
        mapWrapperLayout = null;
    }

    /**
     * May be set before or after the view exists.
     */
    public void setOnMapDragListener(MapWrapperLayout.OnMapDragListener onMapDragListener) {
        this.onMapDragListener = onMapDragListener;
        if (mapWrapperLayout != null) {
            mapWrapperLayout.setDragListener(onMapDragListener);
        }
    }

    /**
     * The map, or null until it is ready and after the view is destroyed.
     */
    @Nullable
    public GoogleMap getMap() {
        return map;
    }
}
