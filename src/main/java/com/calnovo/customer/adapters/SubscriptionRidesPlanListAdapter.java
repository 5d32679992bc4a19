/*
 * Renders a plan-comparison table in which each row is one feature and up to three tier columns
 * (gold, silver and bronze) hold that feature's value for each plan. The row's label is matched
 * against seven string resources to pick which parallel list supplies the values, and indexes 0, 1
 * and 2 of that list fill the gold, silver and bronze cells. Zero values show a dash and booleans
 * show a yes or no image. After the cells are filled, tiers beyond the number of prices are
 * hidden. The widget fields are rebound on every getView call, so they always refer to the row
 * being built.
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

public class SubscriptionRidesPlanListAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Row labels, one per table row; each label selects which of the lists below feeds that row.
     */
    List<String> keyValueList;
    /**
     * Each list below is indexed by tier: 0 gold, 1 silver, 2 bronze. Entries past index 2 are
     * looped over but never shown.
     */
    List<Float> priceList;
    List<Integer> discountList;
    List<Integer> priorBookingTimeList;
    List<Boolean> multipleBookingList;
    List<Integer> cancellationChargeList;
    /**
     * Ride counts and durations per tier, shown as bare numbers.
     */
    List<Integer> totalRides;
    List<Integer> durationValue;
    /**
     * These widget fields hold the views of the row most recently built by getView and are shared
     * with hideTextView, which must run only after they are looked up.
     */
    private TextView planTv;
    private LinearLayout goldLayout, silverLayout, bronzeLayout;
    private TextView goldPlanTv, silverPlanTv, bronzePlanTv;
    private ImageView goldPlanIv, silverPlanIv, bronzePlanIv;

    public SubscriptionRidesPlanListAdapter(Context mContext, List<String> keyValueList,
                                            List<Float> priceList, List<Integer> discountList,
                                            List<Integer> priorBookingTimeList,
                                            List<Boolean> multipleBookingList,
                                            List<Integer> cancellationChargeList,
                                            List<Integer> totalRides,
                                            List<Integer> durationValue) {
        // Keeps references to the caller's lists, not copies.
        this.mContext = mContext;
        this.keyValueList = keyValueList;
        this.priceList = priceList;
        this.discountList = discountList;
        this.priorBookingTimeList = priorBookingTimeList;
        this.multipleBookingList = multipleBookingList;
        this.cancellationChargeList = cancellationChargeList;
        this.totalRides = totalRides;
        this.durationValue = durationValue;
    }

    @Override
    public int getCount() {
        // Row count follows the labels only; the length of each value list sets how many cells in
        // its row get filled.
        return keyValueList.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; row data is read from the lists by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the passed-in view is never reused, so each row
        // starts from the layout's default texts and visibility.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.item_subscription, viewGroup, false);
        // All ten views are looked up on each call because the next row built overwrites these
        // fields.
        goldLayout = (LinearLayout) view.findViewById(R.id.gold_ll);
        silverLayout = (LinearLayout) view.findViewById(R.id.silver_ll);
        bronzeLayout = (LinearLayout) view.findViewById(R.id.bronze_ll);
        planTv = (TextView) view.findViewById(R.id.discription_text);
        goldPlanTv = (TextView) view.findViewById(R.id.textview_gold);
        silverPlanTv = (TextView) view.findViewById(R.id.textview_silver);
        bronzePlanTv = (TextView) view.findViewById(R.id.textview_bronze);
        goldPlanIv = (ImageView) view.findViewById(R.id.image_gold);
        silverPlanIv = (ImageView) view.findViewById(R.id.image_silver);
        bronzePlanIv = (ImageView) view.findViewById(R.id.image_bronze);

        // Rows are identified by comparing the label with localized strings, so the labels must be
        // built from the same resources to match. A label that matches none of the seven leaves
        // every cell at its layout default.
        if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text1))) {
            // For a price of 499.0 the gold cell reads the Rs string followed by "499.0", because
            // Float's string form keeps the decimal part.
            for (int i = 0; i < priceList.size(); i++) {
                // The description is set inside the loop, so with an empty list it keeps the
                // layout's text.
                planTv.setText(mContext.getString(R.string.subscription_text1));
                // The Float is unboxed for the comparison; a zero price shows a dash instead of an
                // amount.
                if (priceList.get(i) != 0) {
                    // The loop index picks the cell; an index beyond 2 matches no branch, so a
                    // fourth price is not shown.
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text2))) {
            // Discounts print as whole percents, e.g. 15 becomes "15%".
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text3))) {
            for (int i = 0; i < priorBookingTimeList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text3));
                // Times are in seconds and go through priorBookingTime, so 7800 shows "2 hr 10
                // min".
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text4))) {
            // Multiple booking is the only feature drawn as images; every other row keeps its text
            // cells.
            for (int i = 0; i < multipleBookingList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text4));
                // The unboxed Boolean decides only the drawable. In both branches the text cell is
                // hidden and the image shown, which affects only this row because each row is
                // freshly inflated.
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text5))) {
            for (int i = 0; i < cancellationChargeList.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_text5));
                // Charges use the same Rs prefix as prices but are integers, so 50 reads as the Rs
                // string then "50".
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text6))) {
            for (int i = 0; i < totalRides.size(); i++) {
                // For this row and the duration row, the description is the label resource itself
                // rather than a separate description string.
                planTv.setText(mContext.getString(R.string.subscription_ridebased_text6));
                if (totalRides.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText("" + String.valueOf(totalRides.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText("" + String.valueOf(totalRides.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText("" + String.valueOf(totalRides.get(i)));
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
        } else if (keyValueList.get(position).equals(mContext.getString(R.string.subscription_ridebased_text7))) {
            // Durations print as plain numbers; 0 shows a dash, as in the other rows.
            for (int i = 0; i < durationValue.size(); i++) {
                planTv.setText(mContext.getString(R.string.subscription_ridebased_text7));
                if (durationValue.get(i) != 0) {
                    if (i == 0) {
                        goldPlanTv.setText("" + String.valueOf(durationValue.get(i)));
                    } else if (i == 1) {
                        silverPlanTv.setText("" + String.valueOf(durationValue.get(i)));
                    } else if (i == 2) {
                        bronzePlanTv.setText("" + String.valueOf(durationValue.get(i)));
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
        // Tier visibility follows the size of priceList for every row, whichever list filled it:
        // two prices hide the bronze column even on the discount row.
        hideTextView(priceList);
        return view;
    }

    /**
     * Hides trailing tier columns by count: 0 hides all three, 1 leaves gold, 2 leaves gold and
     * silver, and 3 or more hides none. Layout, text and image are each hidden so no piece of a
     * dropped tier stays on screen.
     */
    private void hideTextView(List<Float> packageList) {
        if (packageList.size() == 0) {
            goldLayout.setVisibility(View.GONE);
            goldPlanTv.setVisibility(View.GONE);
            goldPlanIv.setVisibility(View.GONE);
            silverLayout.setVisibility(View.GONE);
            silverPlanTv.setVisibility(View.GONE);
            silverPlanIv.setVisibility(View.GONE);
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        } else if (packageList.size() == 1) {
            silverLayout.setVisibility(View.GONE);
            silverPlanTv.setVisibility(View.GONE);
            silverPlanIv.setVisibility(View.GONE);
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        } else if (packageList.size() == 2) {
            bronzeLayout.setVisibility(View.GONE);
            bronzePlanTv.setVisibility(View.GONE);
            bronzePlanIv.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a duration given in seconds. Whole hours give "2 hr" for 7200. Above one hour it
     * gives hours and minutes: 5400 gives "1 hr 30 min". One hour or less, when not a whole hour,
     * gives minutes: 1800 gives "30 min".
     */
    private String priorBookingTime(int prioeBookingTime) {
        int sec;
        // 0 passes this test and reads "0 hr".
        if (prioeBookingTime % 3600 == 0) {
            return prioeBookingTime / 3600 + " hr";
        } else if (prioeBookingTime > 3600) {
            sec = prioeBookingTime % 3600;
            // Integer division drops leftover seconds. For example, 3690 gives "1 hr 1 min".
            return prioeBookingTime / 3600 + " hr " + sec / 60 + " min";
        } else {
            // Below one minute the result rounds down, so 45 seconds reads "0 min".
            return prioeBookingTime / 60 + " min";
        }
    }

}
