/*
 * Drives a single-choice list of candidate routes. Each row shows pickup and destination codes and
 * names, the walking time to each, the travel time and a radio button. Selection is kept only in
 * the adapter's selected position. A tap on the row, a tap on its radio button and a restore
 * through setPrevSelected all go through onSelected, which records the new position and notifies
 * the callback, but only when the position changes.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.utils.DateUtils;

import java.util.List;

public class SelectRouteAdapter extends BaseAdapter {

    Context mContext;
    List<SelectStopsContent.Route> mRoutes;
    RouteSelectCallback mRouteSelectCallback;
    /**
     * -1 means no route is chosen yet, so no row is checked on first display.
     */
    int selectedPos = -1;

    public SelectRouteAdapter(Context context, List<SelectStopsContent.Route> routes, RouteSelectCallback selectCallback) {
        mContext = context;
        mRoutes = routes;
        mRouteSelectCallback = selectCallback;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView, reached only for positions below this count,
        // never indexes it.
        return mRoutes == null ? 0 : mRoutes.size();
    }

    @Override
    public SelectStopsContent.Route getItem(int i) {
        return mRoutes == null ? null : mRoutes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row view is reused; only a first-time row is inflated.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.item_select_route, viewGroup, false);

        TextView tvOriginCode = (TextView) view.findViewById(R.id.tv_origin_code);
        TextView tvOriginName = (TextView) view.findViewById(R.id.tv_origin_name);
        TextView tvOriginWalkingTime = (TextView) view.findViewById(R.id.tv_origin_walking_time);
        TextView tvDestinationCode = (TextView) view.findViewById(R.id.tv_destination_code);
        TextView tvDestinationName = (TextView) view.findViewById(R.id.tv_destination_name);
        TextView tvDestinationWalkingTime = (TextView) view.findViewById(R.id.tv_destination_walking_time);
        TextView tvTravelTime = (TextView) view.findViewById(R.id.tv_travel_time);
        RadioButton selected = (RadioButton) view.findViewById(R.id.selected);

        SelectStopsContent.Route route = mRoutes.get(i);

        tvOriginCode.setText(route.getPickup().getCode());
        tvOriginName.setText(route.getPickup().getName());
        tvOriginWalkingTime.setText(DateUtils.getReadableRemainingTime(((long) route.getPickupWalkTime())));

        tvDestinationCode.setText(route.getDestination().getCode());
        tvDestinationName.setText(route.getDestination().getName());
        tvDestinationWalkingTime.setText(DateUtils.getReadableRemainingTime(((long) route.getDestinationWalkTime())));

        tvTravelTime.setText(DateUtils.getReadableRemainingTime(((long) route.getTravelTime())));

        // Both states are set because a recycled view may still carry the check from another
        // position.
        if (selectedPos == i)
            selected.setChecked(true);
        else
            selected.setChecked(false);

        selected.setOnClickListener((v) -> onSelected(i));
        view.setOnClickListener((v) -> onSelected(i));

        return view;
    }

    private void onSelected(int i){
        // Repeating the current choice is ignored: with selectedPos at 2, a second tap on row 2
        // sends no callback.
        if(selectedPos != i) {
            selectedPos = i;
            mRouteSelectCallback.routeSelected(i);
        }
    }

    /**
     * Restoring from -1 to, say, 1 goes through onSelected and so also calls routeSelected(1).
     */
    public void setPrevSelected(int selectedPos){
        onSelected(selectedPos);
    }

    public interface RouteSelectCallback{
        void routeSelected(int i);
    }
}
