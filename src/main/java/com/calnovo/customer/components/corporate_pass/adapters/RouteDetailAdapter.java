/*
 * Lists route choices as rows with a radio button, a label and a registered count. Entries flagged
 * not applicable show a fixed label and no count, while the others are labelled by their place in
 * the list. swapData replaces the list and rebinds every row. Holders take the base adapter's
 * click listener at creation, and radio and row clicks are both reported against the row view.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.BaseAdapter;
import com.calnovo.customer.models.corporate_pass.RouteDetail;

import java.util.List;
import java.util.Locale;

public class RouteDetailAdapter extends BaseAdapter<RouteDetailAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;

    private List<RouteDetail> routeDetails;


    /**
     * The constructor is marked for injection, so the container supplies the context, and the
     * inflater is taken from it once.
     */
    @Inject
    public RouteDetailAdapter(@NonNull final Context context) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_corporate_pass_route_detail, parent, false);
        return new ViewHolder(view, onItemClickListener);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RouteDetail routeDetail = routeDetails.get(position);
        holder.selected.setChecked(routeDetail.isSelected());

        if(routeDetail.isNotApplicable()) {
            holder.name.setText("Not applicable");
            holder.registered.setVisibility(View.GONE);
        } else {
            // Numbers come from the position, not the entry: for the list route, not applicable,
            // route, the labels are Route 1, Not applicable, Route 3. Locale.US keeps the digits
            // in ASCII.
            holder.name.setText(String.format(Locale.US, "Route %d", position + 1));
            holder.registered.setText(String.format(Locale.US, "(%d registered)", routeDetail.getRegistered()));
            // Visibility is set again because a recycled holder may have hidden the count for a
            // not-applicable entry.
            holder.registered.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        // A null list, which swapData allows, counts as empty, so no row is bound.
        return routeDetails != null ? routeDetails.size() : 0;
    }


    public void swapData(@Nullable final List<RouteDetail> data) {
        routeDetails = data;
        notifyDataSetChanged();
    }


    protected static class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton selected;
        TextView registered;
        TextView name;


        public ViewHolder(final View itemView, @Nullable final OnItemClickListener clickListener) {
            super(itemView);

            selected = (RadioButton) itemView.findViewById(R.id.selected);
            registered = (TextView) itemView.findViewById(R.id.registered);
            name = (TextView) itemView.findViewById(R.id.name);

            selected.setOnClickListener(view -> {
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(itemView, getAdapterPosition());
                }
            });

            itemView.setOnClickListener(view -> {
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }
}
