/*
 * Shows a list of companies in a RecyclerView, one row each with a name, a logo loaded by Picasso,
 * a selected state and a divider. A caller hands the list in through swapData, which triggers a
 * full rebind. Row clicks go to the listener held by the base adapter, which is read at the moment
 * of the click.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.BaseAdapter;
import com.calnovo.customer.models.Company;

import java.util.List;

public class CompaniesAdapter extends BaseAdapter<CompaniesAdapter.ViewHolder> {

    /**
     * Both fields are filled by Guice injection, so the adapter must be injected before the list
     * creates any holder.
     */
    @Inject
    private Context context;
    @Inject
    private LayoutInflater inflater;

    private List<Company> companies;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_company, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This is only reached when getItemCount is above zero, so companies is not null here.
        Company company = companies.get(position);
        holder.itemView.setSelected(company.isSelected());
        holder.name.setText(company.getName());
        Picasso.with(context)
            .load(company.getLogo())
            .into(holder.logo);

        // With three companies, only position 2 hides its divider; the else branch is needed
        // because a recycled holder may still have its divider hidden.
        if (position == companies.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return companies != null ? companies.size() : 0;
    }


    public void swapData(@Nullable final List<Company> data) {
        // The given list itself is kept, and null is allowed and counts as empty.
        companies = data;
        notifyDataSetChanged();
    }


    protected class ViewHolder extends RecyclerView.ViewHolder {

        private View divider;
        private TextView name;
        private ImageView logo;


        public ViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> {
                // NO_POSITION means the row was removed or not yet laid out, so the click is
                // dropped.
                if (onItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(view, getAdapterPosition());
                }
            });

            divider = itemView.findViewById(R.id.divider);
            name = (TextView) itemView.findViewById(R.id.company_name);
            logo = (ImageView) itemView.findViewById(R.id.logo);
        }
    }
}
