/*
 * Shows stops with name, landmark and walking time in one of two modes fixed at construction: a
 * pickup list using the left row layout and a destination list using the right one. One selected
 * position, set through setSelected, is drawn with a gray background and a colored strip, green
 * for pickup and red for destination. In destination mode, setSelectable gives the positions that
 * may be chosen, and other rows are drawn faded. Both setters redraw the whole list.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.entity.Stop;
import com.calnovo.entity.StopDistance;
import com.calnovo.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ItinerariesPairListAdapter extends RecyclerView.Adapter<ItinerariesPairListAdapter.MyViewHolder> {

    private List<StopDistance> stopList;
    private Context context;
    private Stop pickupStop = null, destinationStop = null;
    /**
     * Selected position, or -1 for none.
     */
    int selected = -1;
    /**
     * Chooses both the row layout and the styling rules; it is set only in the constructor.
     */
    private boolean pickupList;
    /**
     * Positions allowed in destination mode; it must be set through setSelectable before any
     * destination row is bound, because binding calls contains on it.
     */
    ArrayList<Integer> selectableList;

    public ItinerariesPairListAdapter(Context context, List<StopDistance> stopList, boolean isPickupList) {
        this.stopList = stopList;
        this.context = context;
        this.pickupList = isPickupList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = null;
        if (pickupList) {
            view = LayoutInflater.from(context).inflate(R.layout.item_itinerary_pair_child_view_left, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_itinerary_pair_child_view_right, parent, false);
        }
        return new MyViewHolder(view);
    }

    /**
     * Replaces the set and redraws all rows so that the faded styling follows the new positions.
     */
    public void setSelectable(ArrayList<Integer> list) {
        ArrayList<Integer> oldList = this.selectableList;
        selectableList = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        StopDistance stopDistance = stopList.get(position);
        holder.stopName.setText(stopDistance.getName());
        holder.stopLandmark.setText(stopDistance.getLandmark());
        // The walking time is cast to long and formatted by DateUtils into the walk_time_text
        // string.
        holder.walkingTime.setText(context.getResources().getString(R.string.walk_time_text, DateUtils.getReadableRemainingTime((long) stopDistance.getWalkingTime())));
        // Pickup mode never reads selectableList, so it may stay null there.
        if (pickupList) {
            if (position == selected) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_99));
                holder.selectedView.setBackgroundColor(context.getResources().getColor(R.color.green));
                holder.walkingTime.setTextColor(context.getResources().getColor(R.color.black));
                holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_black));
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.selectedView.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.walkingTime.setTextColor(context.getResources().getColor(R.color.black));
                holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_black));
            }

        } else {
            // contains compares boxed Integers by value, so position 3 matches an entry of 3.
            if (selectableList.contains(position)) {
                holder.stopName.setTextColor(context.getResources().getColor(R.color.black));
                holder.stopLandmark.setTextColor(context.getResources().getColor(R.color.gray_43));
                holder.walkingTime.setTextColor(context.getResources().getColor(R.color.black));
                holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_black));
            } else {
                holder.stopName.setTextColor(context.getResources().getColor(R.color.gray_73));
                holder.stopLandmark.setTextColor(context.getResources().getColor(R.color.gray_85));
                holder.walkingTime.setTextColor(context.getResources().getColor(R.color.gray_85));
                holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_faded));
            }

            // Selection is applied after the selectable styling, so a selected row gets black
            // walking text and icon, while its name and landmark keep the colors set above; a
            // selected position outside selectableList shows a faded name on a gray row with a red
            // strip.
            if (position == selected) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.gray_99));
                holder.selectedView.setBackgroundColor(context.getResources().getColor(R.color.red_cinnabar));
                holder.walkingTime.setTextColor(context.getResources().getColor(R.color.black));
                holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_black));
            } else {

                if (selectableList.contains(position)) {
                    holder.stopName.setTextColor(context.getResources().getColor(R.color.black));
                    holder.stopLandmark.setTextColor(context.getResources().getColor(R.color.gray_43));
                    holder.walkingTime.setTextColor(context.getResources().getColor(R.color.black));
                    holder.walkingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_walking_human_black));
                }
                // Unselected rows reset both backgrounds to white so a recycled holder loses an
                // earlier highlight.
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.selectedView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

    }

    @Override
    public int getItemCount() {
        return stopList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout walking;
        View selectedView;
        TextView walkingTime;
        TextView stopName;
        TextView stopLandmark;
        LinearLayout detailLl;
        ImageView walkingIcon;

        public MyViewHolder(View view) {
            super(view);
            walking = (LinearLayout) view.findViewById(R.id.walking);
            selectedView = view.findViewById(R.id.selected_view);
            walkingIcon = (ImageView) view.findViewById(R.id.walking_icon);
            walkingTime = (TextView) view.findViewById(R.id.walking_time);
            stopName = (TextView) view.findViewById(R.id.stop_name);
            stopLandmark = (TextView) view.findViewById(R.id.stop_landmark);
            detailLl = (LinearLayout) view.findViewById(R.id.detail_ll);
        }
    }


    /**
     * notifyDataSetChanged redraws every row, so both the old and the new selection update; -1
     * clears the selection.
     */
    public void setSelected(int selected) {
        int oldSelected = this.selected;
        this.selected = selected;
        notifyDataSetChanged();
    }

}
