/*
 * Lists offices as selectable rows, each showing a radio button, the office name and the name of
 * its stop point as the address. Data comes in through swapData, and every change rebinds all
 * rows. The base adapter's click listener is passed into each holder when it is created, so a
 * listener set later reaches only holders made afterwards. Both the radio button and the row
 * report the same row view and position.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.adapters.BaseAdapter;
import com.calnovo.customer.models.Office;

import java.util.List;

public class OfficesAdapter extends BaseAdapter<OfficesAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;

    private List<Office> offices;


    public OfficesAdapter(@NonNull final Context context) {
        // The inflater is fetched once from the given context and reused for every row.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_corporate_pass_office, parent, false);
        return new ViewHolder(view, onItemClickListener);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Office office = offices.get(position);
        holder.selected.setChecked(office.isSelected());
        holder.name.setText(office.getName());
        // Each office must have a stop point, or this call fails.
        holder.address.setText(office.getStopPoint().getName());

        // Hides the separator under the last row only; the else branch shows it again on recycled
        // holders that had hidden it.
        if (position == getItemCount() - 1) {
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return offices != null ? offices.size() : 0;
    }


    public void swapData(@NonNull final List<Office> data) {
        offices = data;
        notifyDataSetChanged();
    }


    protected static class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton selected;
        TextView address;
        TextView name;
        View separator;


        public ViewHolder(final View itemView, @Nullable final OnItemClickListener clickListener) {
            super(itemView);

            selected = (RadioButton) itemView.findViewById(R.id.selected);
            address = (TextView) itemView.findViewById(R.id.address);
            name = (TextView) itemView.findViewById(R.id.name);
            separator = itemView.findViewById(R.id.separator);

            selected.setOnClickListener(view -> {
                if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // Passes itemView rather than the radio button, so the listener receives the
                    // same view as for a row click.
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
