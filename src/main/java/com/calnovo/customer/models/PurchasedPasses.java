package com.calnovo.customer.models;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.interfaces.PassClickCallback;
import com.calnovo.customer.models.passes.PassTypeConfig;
import com.calnovo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The customer's passes (GET /customers/purchased_passes), one PassHistory per kind:
 * {"corporate_pass": {active, upcoming, expired, config}, "ez_pass": {..}, "value_pack": {..}}.
 * Also builds the pass cards that the passes screens show.
 */
public class PurchasedPasses {

    public static final PassType CORPORATE_PASS = new PassType("Corporate Pass", R.color.blue);
    public static final PassType EZ_PASS = new PassType("EZ Pass", R.color.green);
    public static final PassType VALUE_PACK = new PassType("Value Pack", R.color.orange_pumpkin);

    @SerializedName("corporate_pass")
    private PassHistory<PassDetails> corporatePasses;

    @SerializedName("ez_pass")
    private PassHistory<PassDetails> ezPasses;

    @SerializedName("value_pack")
    private PassHistory<ValuePack> valuePacks;

    /**
     * How the passes screen shows this kind of pass; null when the server sent no config for it.
     */
    public PassTypeConfig getPassTypeConfig(PassType passType) {
        PassHistory<?> history = getHistory(passType);
        return history != null ? history.getPassTypeConfig() : null;
    }

    private PassHistory<?> getHistory(PassType passType) {
        if (passType == CORPORATE_PASS) {
            return corporatePasses;
        } else if (passType == EZ_PASS) {
            return ezPasses;
        }
        return valuePacks;
    }

    /**
     * One card per pass: corporate passes, then EZ passes, then value packs, each kind in the
     * order active, upcoming, expired. Tapping a card opens its details through the callback.
     */
    public List<RelativeLayout> processOrder(Context context, ViewGroup parent,
                                             LoginPreferences loginPreferences,
                                             PassClickCallback callback) {
        List<RelativeLayout> cards = new ArrayList<>();
        Picasso picasso = Picasso.with(context);
        addCards(cards, context, parent, loginPreferences, callback, picasso, CORPORATE_PASS,
                corporatePasses, SubscriptionHistory.ACTIVE_PASS, SubscriptionHistory.UPCOMING_PASS,
                SubscriptionHistory.EXPIRED_PASS);
        addCards(cards, context, parent, loginPreferences, callback, picasso, EZ_PASS,
                ezPasses, SubscriptionHistory.ACTIVE_PASS, SubscriptionHistory.UPCOMING_PASS,
                SubscriptionHistory.EXPIRED_PASS);
        addCards(cards, context, parent, loginPreferences, callback, picasso, VALUE_PACK,
                valuePacks, SubscriptionHistory.ACTIVE_PLAN, SubscriptionHistory.UPCOMING_PLAN,
                SubscriptionHistory.EXPIRED_PLAN);
        return cards;
    }

    private static <T extends Parcelable> void addCards(List<RelativeLayout> cards, Context context,
                                                        ViewGroup parent, LoginPreferences loginPreferences,
                                                        PassClickCallback callback, Picasso picasso,
                                                        PassType passType, PassHistory<T> history,
                                                        int active, int upcoming, int expired) {
        if (history == null) {
            return;
        }
        addCards(cards, context, parent, loginPreferences, callback, picasso, passType, history.getActive(), active);
        addCards(cards, context, parent, loginPreferences, callback, picasso, passType, history.getUpcoming(), upcoming);
        addCards(cards, context, parent, loginPreferences, callback, picasso, passType, history.getExpired(), expired);
    }

    private static <T extends Parcelable> void addCards(List<RelativeLayout> cards, Context context,
                                                        ViewGroup parent, LoginPreferences loginPreferences,
                                                        PassClickCallback callback, Picasso picasso,
                                                        PassType passType, List<T> passes, int status) {
        if (passes == null) {
            return;
        }
        for (T pass : passes) {
            RelativeLayout card = (RelativeLayout) LayoutInflater.from(context)
                    .inflate(R.layout.item_purchased_pass, parent, false);
            cards.add(configureRelativeLayout(context, loginPreferences, callback, picasso, passType,
                    status, pass, card, false));
        }
    }

    /**
     * Fills a pass card for a PassDetails (corporate or EZ pass) or a ValuePack. status is a
     * SubscriptionHistory constant (ACTIVE_/UPCOMING_/EXPIRED_PASS or _PLAN); any other value
     * shows no status. A layout that is not itself a pass card (the detail screen's empty
     * container) gets a new card put inside it. In the list (isDetail false) the card opens the
     * pass details and an expired pass offers its renewal; the detail screen has its own buttons.
     */
    public static RelativeLayout configureRelativeLayout(Context context, LoginPreferences loginPreferences,
                                                         PassClickCallback callback, Picasso picasso,
                                                         PassType passType, int status, Parcelable pass,
                                                         RelativeLayout layout, boolean isDetail) {
        View card = layout;
        if (layout.getId() != R.id.purchased_pass_card) {
            layout.removeAllViews();
            card = LayoutInflater.from(context).inflate(R.layout.item_purchased_pass, layout, false);
            layout.addView(card);
        }
        card.setBackgroundResource(passType.getDrawableBg());
        ((TextView) card.findViewById(R.id.purchased_pass_type)).setText(passType.getDisplayString());
        ((TextView) card.findViewById(R.id.purchased_pass_holder)).setText(loginPreferences.getName());
        TextView nameTv = card.findViewById(R.id.purchased_pass_name);
        TextView validityTv = card.findViewById(R.id.purchased_pass_validity);
        TextView ridesTv = card.findViewById(R.id.purchased_pass_rides);
        TextView statusTv = card.findViewById(R.id.purchased_pass_status);
        ImageView logoIv = card.findViewById(R.id.purchased_pass_logo);
        Button renewButton = card.findViewById(R.id.purchased_pass_renew);

        boolean isExpired = status == SubscriptionHistory.EXPIRED_PASS || status == SubscriptionHistory.EXPIRED_PLAN;
        boolean isUpcoming = status == SubscriptionHistory.UPCOMING_PASS || status == SubscriptionHistory.UPCOMING_PLAN;
        boolean isActive = status == SubscriptionHistory.ACTIVE_PASS || status == SubscriptionHistory.ACTIVE_PLAN;

        String logoUrl;
        String startDate;
        String endDate;
        if (pass instanceof ValuePack) {
            ValuePack valuePack = (ValuePack) pass;
            nameTv.setText(valuePack.getMembership_plan() != null ? valuePack.getMembership_plan().getName() : null);
            ridesTv.setText(context.getString(R.string.corporate_pass_rides_left, valuePack.getRidesLeft()));
            logoUrl = null;
            startDate = valuePack.getActivatedAt();
            endDate = valuePack.getExpiredAt();
        } else {
            PassDetails passDetails = (PassDetails) pass;
            nameTv.setText(passDetails.getPassName());
            ridesTv.setText(context.getString(R.string.corporate_pass_rides_left, String.valueOf(passDetails.getRidesLeft())));
            logoUrl = passType == CORPORATE_PASS ? passDetails.getCompanyLogoUrl() : null;
            startDate = passDetails.getValidityStartDate();
            endDate = passDetails.getValidityEndDate();
        }

        if (isUpcoming) {
            validityTv.setText(context.getString(R.string.starts_on, formatDate(startDate)));
        } else if (isActive) {
            validityTv.setText(context.getString(R.string.expires_on, formatDate(endDate)));
        } else {
            validityTv.setText(formatDate(startDate) + " - " + formatDate(endDate));
        }

        statusTv.setVisibility(View.VISIBLE);
        if (isExpired) {
            statusTv.setText(R.string.subscription_expired_text);
            statusTv.setTextColor(ContextCompat.getColor(context, R.color.red_dark));
        } else if (isUpcoming) {
            statusTv.setText(R.string.subscription_upcoming_text);
            statusTv.setTextColor(ContextCompat.getColor(context, R.color.yellow_twine));
        } else if (isActive) {
            statusTv.setText(R.string.corporate_pass_status_active);
            statusTv.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            statusTv.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(logoUrl)) {
            logoIv.setVisibility(View.VISIBLE);
            picasso.load(logoUrl).into(logoIv);
        } else {
            logoIv.setVisibility(View.GONE);
        }

        if (isDetail) {
            renewButton.setVisibility(View.GONE);
            card.setOnClickListener(null);
            card.setClickable(false);
            return layout;
        }
        renewButton.setVisibility(isExpired ? View.VISIBLE : View.GONE);
        renewButton.setOnClickListener(view -> {
            if (passType == VALUE_PACK) {
                callback.onValuePackRenew();
            } else if (passType == CORPORATE_PASS) {
                callback.onCorporateFlowClicked();
            } else {
                callback.onRenewPassClicked((PassDetails) pass);
            }
        });
        card.setOnClickListener(view -> {
            if (passType == VALUE_PACK) {
                callback.onValuePackDetailClicked((ValuePack) pass, status, status);
            } else if (passType == CORPORATE_PASS) {
                callback.onCorporatePassDetailClicked((PassDetails) pass, status, status);
            } else {
                callback.onEZPassDetailClicked((PassDetails) pass, status, status);
            }
        });
        return layout;
    }

    /**
     * "2019-04-01" (time part ignored) becomes "01 Apr 2019"; text that does not parse is shown
     * as it is.
     */
    private static String formatDate(String date) {
        Date parsed = DateUtils.parseStringToDate(date);
        return parsed != null ? DateUtils.formatMonthThreeString(parsed) : date;
    }
}
