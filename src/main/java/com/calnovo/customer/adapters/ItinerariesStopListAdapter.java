/*
 * Renders an itinerary's ordered stops as a vertical timeline in a RecyclerView, with a marker per
 * row and connecting dividers above and below it. Callers pass the pickup and destination stops to
 * setCurrentSelectedStopIndex, which stores them and redraws every row. onBindViewHolder then
 * gives those two stops their own markers and landmark text. Stops lying strictly between them get
 * one icon, and all other stops get another.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.entity.Stop;

import java.util.List;

public class ItinerariesStopListAdapter extends RecyclerView.Adapter<ItinerariesStopListAdapter.MyViewHolder> {
    private List<Stop> stopList;
    private Context context;
    /**
     * Stays null until setCurrentSelectedStopIndex runs; with null, no row matches by reference
     * and indexOf returns -1, so every stop gets the plain icon.
     */
    private Stop pickupStop = null;
    private Stop destinationStop = null;

    public ItinerariesStopListAdapter(Context context, List<Stop> stopList) {
        this.stopList = stopList;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View dividerUp;
        View dividerDown;
        TextView stopName;
        TextView stopDescription;
        ImageView circlularImage;

        public MyViewHolder(View view) {
            super(view);
            dividerUp = view.findViewById(R.id.divider_up);
            dividerDown = view.findViewById(R.id.divider_down);
            circlularImage = (ImageView) view.findViewById(R.id.black_icon);
            stopName = (TextView) view.findViewById(R.id.title);
            stopDescription = (TextView) view.findViewById(R.id.tv_stop_description);
        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.itinerary_child_view, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * Every row's icon depends on both stops' positions, so the whole list is refreshed rather
     * than single items.
     */
    public void setCurrentSelectedStopIndex(Stop source,Stop destination) {
        this.pickupStop = source;
        this.destinationStop = destination;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Stop stop = stopList.get(position);
        // Matching is by reference, so the argument must be the same object held in stopList, not
        // an equal copy.
        if (pickupStop == stop) {
            holder.dividerUp.setVisibility(View.VISIBLE);
            holder.dividerDown.setVisibility(View.VISIBLE);
            holder.circlularImage.setImageResource(R.drawable.ic_origin_marker_18dp);
            holder.stopDescription.setVisibility(View.VISIBLE);
            holder.stopDescription.setText(""+stop.getLandmark());
        } else if (destinationStop == stop) {
            holder.dividerUp.setVisibility(View.VISIBLE);
            holder.dividerDown.setVisibility(View.VISIBLE);
            holder.circlularImage.setImageResource(R.drawable.ic_dest_marker_18dp);
            holder.stopDescription.setVisibility(View.VISIBLE);
            holder.stopDescription.setText(""+stop.getLandmark());
        } else {
            // Both dividers are reset to visible because a recycled holder may have had one hidden
            // as a first or last row.
            holder.dividerUp.setVisibility(View.VISIBLE);
            holder.dividerDown.setVisibility(View.VISIBLE);
            holder.stopDescription.setVisibility(View.GONE);
            holder.stopName.setTextColor(ContextCompat.getColor(context, R.color.black));

            // indexOf uses equals, unlike the == checks above, and gives -1 when the stop is
            // absent or null.
            int sourceIndex = stopList.indexOf(pickupStop);
            int dIndex = stopList.indexOf(destinationStop);
            // With pickup at index 1 and destination at 4, positions 2 and 3 get black_icon; if
            // destination comes before pickup, no position qualifies.
            if (sourceIndex != -1 && dIndex != -1 && position > sourceIndex && position < dIndex) {
                holder.circlularImage.setImageResource(R.drawable.black_icon);
            } else {
                holder.circlularImage.setImageResource(R.drawable.radio_btn);
            }
        }

        // The first row has nothing above it and the last nothing below, so those dividers are
        // hidden; a single-item list hides both.
        if (position == 0) {
            holder.dividerUp.setVisibility(View.INVISIBLE);
        }

        if (position == stopList.size() - 1) {
            holder.dividerDown.setVisibility(View.INVISIBLE);
        }

        holder.stopName.setText(stopList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return stopList.size();
    }
}
