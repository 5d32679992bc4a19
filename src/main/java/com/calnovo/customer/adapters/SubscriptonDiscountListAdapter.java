/*
 * Builds the rows of a subscription comparison table, one per entry in keyValueList, each with up
 * to three plan columns: gold, silver and bronze. The feature lists are indexed by plan, so index
 * 0 fills gold, 1 fills silver and 2 fills bronze, and any later index is ignored. getView
 * inflates a new row and looks its views up into the shared fields. It then matches the row key
 * against six string resources to pick the feature list to show. Last it calls hideTextView, which
 * reads the same fields and hides the columns that no plan fills, counted by the size of
 * priceList.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnovo.customer.R;

import java.util.List;

public class SubscriptonDiscountListAdapter extends BaseAdapter {
    Context mContext;
    /**
     * The feature lists share one plan order, and each is read only in the row whose key selects
     * it.
     */
    List<Float> priceList;
    List<String> keyValueList;
    List<Integer> discountList;
    List<Integer> cancellationChargeList;
    List<Integer> durationList;
    List<Integer> priorBookingTimeList;
    List<Boolean> multipleBookingList;

    /**
     * These hold the views of the row most recently built by getView and are overwritten on every
     * call. hideTextView must therefore run inside the same getView call, after the lookups, to
     * act on the right row.
     */
    private TextView goldPlanTv;
    private TextView silverPlanTv;
    private TextView bronzePlanTv;
    private ImageView goldPlanIv;
    private ImageView silverPlanIv;
    private ImageView bronzePlanIv;
    private TextView planTv;
    private LinearLayout goldLayout;
    private LinearLayout silverLayout;
    private LinearLayout bronzeLayout;

    public SubscriptonDiscountListAdapter(Context mContext, List<String> keyValueList, List<Float> priceList, List<Integer> discountList, List<Integer> priorBookingTimeList
            , List<Boolean> multipleBookingList, List<Integer> cancellationChargeList, List<Integer> durationList) {
        this.mContext = mContext;
        this.keyValueList = keyValueList;
        this.priceList = priceList;
        this.discountList = discountList;
        this.priorBookingTimeList = priorBookingTimeList;
        this.multipleBookingList = multipleBookingList;
        this.cancellationChargeList = cancellationChargeList;
        this.durationList = durationList;


    }

    @Override
    public int getCount() {
        // There is one row per key. A key that matches none of the six feature strings still gets
        // a row, with its texts left as the layout supplies them.
        return keyValueList.size();
    }

    @Override
    public Object getItem(int position) {
        // No item objects back the rows, which are built from position alone, so callers get null
        // here and id 0 below.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's default texts and visibility. The hide step below depends on this,
        // since it only ever sets views to GONE.
        convertView = mInflater.inflate(R.layout.item_subscription,
                parent, false);
        goldLayout = convertView.findViewById(R.id.gold_ll);
        silverLayout = convertView.findViewById(R.id.silver_ll);
        bronzeLayout = convertView.findViewById(R.id.bronze_ll);
        planTv = convertView.findViewById(R.id.discription_text);
        goldPlanTv = convertView.findViewById(R.id.textview_gold);
        silverPlanTv = convertView.findViewById(R.id.textview_silver);
        bronzePlanTv = convertView.findViewById(R.id.textview_bronze);
        goldPlanIv = convertView.findViewById(R.id.image_gold);
        silverPlanIv = convertView.findViewById(R.id.image_silver);
        bronzePlanIv = convertView.findViewById(R.id.image_bronze);
        // Keys are compared with localized string resources, so keyValueList must hold the same
        // text these lookups return for the current locale.
        if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text1))) {
            // In the price row each non-zero price shows the R.string.Rs text followed by the
            // float's text. For [499.0, 0.0], gold shows that prefix with "499.0" and silver shows
            // "—", since a zero marks a plan without the feature.
            for (int i = 0; i < priceList.size(); i++) {
                // The label is set again on each pass with the same value. It stays unset when the
                // list is empty.
                planTv.setText(mContext.getString(R.string.subscription_text1));
                if (priceList.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(priceList.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(priceList.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(priceList.get(i)));
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setText("—");
                    } else if (i == 1) {
                        silverPlanTv.setText("—");
                    } else if (i == 2) {
                        bronzePlanTv.setText("—");
                    }
                }
            }

        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text2))) {
            // In the discount row a non-zero value gets a percent sign, so 15 shows "15%", and a
            // zero shows "—".
            for (int i = 0; i < discountList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text2));
                if (discountList.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText(String.valueOf(discountList.get(i)) + "%");
                    } else if (i == 1) {
                        silverPlanTv.setText(String.valueOf(discountList.get(i)) + "%");
                    } else if (i == 2) {
                        bronzePlanTv.setText(String.valueOf(discountList.get(i)) + "%");
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setText("—");
                    } else if (i == 1) {
                        silverPlanTv.setText("—");
                    } else if (i == 2) {
                        bronzePlanTv.setText("—");
                    }
                }
            }
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text3))) {
            // Prior-booking values are seconds formatted by priorBookingTime: 7800 leaves a
            // remainder of 600 and shows "2 hr 10 min".
            for (int i = 0; i < priorBookingTimeList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text3));
                if (priorBookingTimeList.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText(priorBookingTime(priorBookingTimeList.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText(priorBookingTime(priorBookingTimeList.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText(priorBookingTime(priorBookingTimeList.get(i)));
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setText("—");
                    } else if (i == 1) {
                        silverPlanTv.setText("—");
                    } else if (i == 2) {
                        bronzePlanTv.setText("—");
                    }
                }
            }
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text4))) {
            // In the multiple-booking row every plan slot swaps its text for an icon, the yes
            // drawable for true and the no drawable for false, so unlike the other rows no dash is
            // ever shown.
            for (int i = 0; i < multipleBookingList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text4));
                if (multipleBookingList.get(i)) {
                    if (i == 0) {
                        goldPlanTv.setVisibility(View.GONE);
                        goldPlanIv.setVisibility(View.VISIBLE);
                        goldPlanIv.setImageResource(R.drawable.yes);
                    } else if (i == 1) {
                        silverPlanTv.setVisibility(View.GONE);
                        silverPlanIv.setVisibility(View.VISIBLE);
                        silverPlanIv.setImageResource(R.drawable.yes);
                    } else if (i == 2) {
                        bronzePlanTv.setVisibility(View.GONE);
                        bronzePlanIv.setVisibility(View.VISIBLE);
                        bronzePlanIv.setImageResource(R.drawable.yes);
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setVisibility(View.GONE);
                        goldPlanIv.setVisibility(View.VISIBLE);
                        goldPlanIv.setImageResource(R.drawable.no);
                    } else if (i == 1) {
                        silverPlanTv.setVisibility(View.GONE);
                        silverPlanIv.setVisibility(View.VISIBLE);
                        silverPlanIv.setImageResource(R.drawable.no);
                    } else if (i == 2) {
                        bronzePlanTv.setVisibility(View.GONE);
                        bronzePlanIv.setVisibility(View.VISIBLE);
                        bronzePlanIv.setImageResource(R.drawable.no);
                    }
                }


            }

        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text5))) {
            // Cancellation charges use the price format but come from integers, so 50 shows the
            // R.string.Rs text followed by "50", with no decimal part.
            for (int i = 0; i < cancellationChargeList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text5));
                if (cancellationChargeList.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(cancellationChargeList.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(cancellationChargeList.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText(mContext.getString(R.string.Rs) + String.valueOf(cancellationChargeList.get(i)));
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setText("—");
                    } else if (i == 1) {
                        silverPlanTv.setText("—");
                    } else if (i == 2) {
                        bronzePlanTv.setText("—");
                    }
                }
            }
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_text6))) {
            // The duration is shown as a bare number with no unit, and the empty-string prefix
            // only turns the value into text.
            for (int i = 0; i < durationList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text6));
                if (durationList.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText("" + String.valueOf(durationList.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText("" + String.valueOf(durationList.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText("" + String.valueOf(durationList.get(i)));
                    }
                } else {
                    if (i == 0) {
                        goldPlanTv.setText("—");
                    } else if (i == 1) {
                        silverPlanTv.setText("—");
                    } else if (i == 2) {
                        bronzePlanTv.setText("—");
                    }
                }
            }
        }
        // Column visibility follows the size of priceList for every row, not the size of the list
        // the row displayed, so all rows hide the same columns.
        hideTextView(priceList);
        return convertView;


    }

    private void hideTextView(List<Float> list) {
        // Size 0 hides all three columns, 1 keeps only gold, 2 keeps gold and silver, and 3 or
        // more hides nothing. Each column's layout, text and icon are hidden together.
        if (list.size() == 0) {
            goldLayout.setVisibility(View.GONE);
            goldPlanTv.setVisibility(View.GONE);
            goldPlanIv.setVisibility(View.GONE);
            silverLayout.setVisibility(View.GONE);
            silverPlanTv.setVisibility(View.GONE);
            silverPlanIv.setVisibility(View.GONE);
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        } else if (list.size() == 1) {
            silverLayout.setVisibility(View.GONE);
            silverPlanTv.setVisibility(View.GONE);
            silverPlanIv.setVisibility(View.GONE);
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        } else if (list.size() == 2) {
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        }
    }

    /**
     * Whole hours give "2 hr" for 7200. Otherwise a value above 3600 gives hours and minutes:
     * 5400 gives "1 hr 30 min" and 3900 gives "1 hr 5 min". Up to 3600 gives whole minutes,
     * truncated: 90 gives "1 min" and 30
     * gives "0 min".
     */
    private String priorBookingTime(int timeInSeconds) {
        String durationString;

        int remainSec = timeInSeconds % 3600;
        // Zero would land here and give "0 hr", but getView only calls this for non-zero values.
        if (remainSec == 0) {
            int hour = timeInSeconds / 3600;
            durationString = hour + " hr";
        } else {
            // Exact multiples of 3600 were handled above, so this test only separates values over
            // one hour from values under it.
            if (timeInSeconds > 3600) {
                int hour = timeInSeconds / 3600;
                int min = remainSec / 60;
                durationString = hour + " hr " + min + " min";
            } else {
                int min = timeInSeconds / 60;
                durationString = min + " min";
            }

        }
        return durationString;
    }
}
