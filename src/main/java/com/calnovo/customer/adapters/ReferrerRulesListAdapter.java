/*
 * Binds a map of referral counts to credit amounts into a RecyclerView list, one row per map
 * entry. The constructor copies the map's keys into a list so a row position can be turned into a
 * key. Each bound row shows the count with a singular or plural word, and the credit amount
 * formatted by a display utility with a "/-" suffix.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReferrerRulesListAdapter extends RecyclerView.Adapter<ReferrerRulesListAdapter.MyViewHolder> {
    private Context context;
    private Map<Integer, Integer> referrerRules;
    private List<Integer> keys;


    public ReferrerRulesListAdapter(Context context, Map<Integer, Integer> referrerRules){
        this.referrerRules = referrerRules;
        this.context = context;
        // The key list is a copy taken once, so row order is the key set's iteration order at
        // construction time.
        keys = new ArrayList<>(referrerRules.keySet());

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.referrer_rule_item,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        int referral= keys.get(position);
        int referralCredits = referrerRules.get(referral);
        // A count of 1 reads "1 friend"; any other value, including 0, takes the plural, e.g. "3
        // friends".
        if (referral == 1)
            holder.youReferTv.setText(referral + " friend");
        else holder.youReferTv.setText(referral + " friends");
        holder.youGetTv.setText(DisplayUtils.iCurrencyFormat(referralCredits) + "/-");
    }

    @Override
    public int getItemCount() {
        return referrerRules.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView youReferTv, youGetTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            youReferTv = (TextView) itemView.findViewById(R.id.you_refer_tv);
            youGetTv = (TextView) itemView.findViewById(R.id.you_get_tv);
        }
    }
}
