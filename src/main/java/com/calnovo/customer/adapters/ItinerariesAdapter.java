/*
 * Binds a list of routes to RecyclerView rows that show the route code, a from-to name and an
 * optional via line. init supplies the context and the routes and must run before the adapter is
 * attached, since inflation and the item count read them.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.calnovo.customer.R;
import com.calnovo.entity.RouteNew;

import java.util.List;

public class ItinerariesAdapter extends RecyclerView.Adapter<ItinerariesAdapter.MyGroupViewHolder> {

    private Context mContext;
    private List<RouteNew> routes;
    /**
     * -1 means no group position has been recorded.
     */
    private int lastExpandadedGroupPosition = -1;
    private boolean isFromGroupCollapsed = false;
    private boolean isVoteToUnlock;

    public void init(Context context,List<RouteNew> list,boolean isVoteToUnlock) {
        mContext = context;
        routes = list;
        this.isVoteToUnlock = isVoteToUnlock;
    }

    public void setLastExpandadedGroupPosition(int position, boolean isGroupColaaped) {
        lastExpandadedGroupPosition = position;
        isFromGroupCollapsed = isGroupColaaped;
    }

    @Override
    public MyGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_route, parent, false);
        return new MyGroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyGroupViewHolder holder, int position) {
        RouteNew route = routes.get(position);
        holder.routeCode.setText(route.getCode());
        // Joined as from, space, dash, space, to, so A and B become A - B.
        holder.routeName.setText(route.getFromText() + " - " + route.getToText());

        // The via line shows only when it has text and is hidden otherwise, so a recycled holder
        // does not keep an earlier route's via.
        if (!TextUtils.isEmpty(route.getVia())) {
            holder.routeViaText.setVisibility(View.VISIBLE);
            holder.routeViaText.setText(mContext.getResources().getString(R.string.via_itineraries_adapter_text_template, route.getVia()));

        } else {
            holder.routeViaText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * Built on the advrecyclerview expandable holder and used here as a plain RecyclerView holder;
     * onBindViewHolder fills only the code, name and via views.
     */
    public class MyGroupViewHolder extends AbstractExpandableItemViewHolder {

        TextView routeCode;
        TextView routeName;
        ImageView groupIndicator;
        TextView routeViaText;

        public MyGroupViewHolder(View v) {
            super(v);
            routeCode = (TextView) v.findViewById(R.id.tv_route_id);
            groupIndicator = (ImageView) v.findViewById(R.id.group_indicator);
            routeName = (TextView) v.findViewById(R.id.tv_route_zone_name);
            routeViaText = (TextView) v.findViewById(R.id.tv_route_via_text);
        }
    }
}
