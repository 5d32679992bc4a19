/*
 * Shows a list of time strings in a RecyclerView with one text row each, and reports row taps with
 * the tapped adapter position through the click listener held by BaseAdapter. swapData supplies
 * the list and redraws every row. Until it is called the adapter reports zero items.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.adapters.BaseAdapter;

import java.util.List;

public class TimePickerAdapter extends BaseAdapter<TimePickerAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;
    private List<String> times;

    public TimePickerAdapter(@NonNull Context context) {
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_corporate_pass_time_picker, parent, false);
        // The listener is read once, when the holder is created, so a listener set on the adapter
        // later does not reach holders that already exist.
        return new ViewHolder(view, onItemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String time = times.get(position);

        holder.time.setText(time);
    }

    @Override
    public int getItemCount() {
        return times != null ? times.size() : 0;
    }

    public void swapData(@NonNull List<String> times) {
        // The caller's list is stored by reference rather than copied, and notifyDataSetChanged
        // makes every visible row rebind from it.
        this.times = times;
        notifyDataSetChanged();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView time;

        public ViewHolder(View view, @Nullable OnItemClickListener listener) {
            super(view);

            time = (TextView) view.findViewById(R.id.time);

            final ViewHolder holder = this;

            view.setOnClickListener(v -> {
                // Forwards the click only when a listener was given and the holder's adapter
                // position differs from NO_ID.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_ID) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            });

        }
    }
}
