package com.calnovo.customer.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.inject.Inject;
import com.calnovo.Constants;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationDatabaseConnector;
import com.calnovo.customer.models.CitySpecificSetting;
import com.calnovo.customer.models.wallet.Wallets;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.http.HttpHandler;
import com.calnovo.http.LogoutEvent;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The hamburger menu of the header. It lies over the screen's content and lists the customer's
 * name, wallet balance and the menu items; the preferred city's settings from the server may
 * choose and order the items (menu_sequences, by item id) and rename them (menu_labels). Each item
 * opens its screen the way Intents.openStartScreen does.
 * <p>
 * While its screen lives it listens on the default EventBus: wallet and notification updates
 * refresh it, and a LogoutEvent, posted on a 401 or by the logout button, signs the customer out.
 */
public class MenuUtility {

    private static final String TAG = MenuUtility.class.getSimpleName();

    /**
     * The menu items with the ids the server uses for them in the city settings.
     */
    public enum MenuItem {
        NEW_REQUEST(1, R.string.menu_new_request),
        BOOKING_HISTORY(2, R.string.menu_booking_history),
        ROUTES(3, R.string.menu_routes),
        REQUEST_ROUTE(4, R.string.menu_request_route),
        PAYMENTS(5, R.string.menu_payments),
        NOTIFICATIONS(6, R.string.menu_notifications),
        PASSES(7, R.string.menu_passes),
        SHARE_AND_EARN(8, R.string.menu_share_and_earn),
        FEEDBACK(9, R.string.menu_feedback),
        MORE(10, R.string.menu_more),
        CORPORATE_PASS(11, R.string.menu_corporate_pass);

        private final int id;
        private final int titleResId;

        MenuItem(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Posted whenever the wallet balances are fetched. The real and virtual parts may be null.
     */
    public static class OnWalletUpdateEvent {
        private final Wallets.Data wallet;
        private final Wallets.Data realWallet;
        private final Wallets.Data virtualWallet;

        public OnWalletUpdateEvent(Wallets.Data wallet, @Nullable Wallets.Data realWallet,
                                   @Nullable Wallets.Data virtualWallet) {
            this.wallet = wallet;
            this.realWallet = realWallet;
            this.virtualWallet = virtualWallet;
        }

        public Wallets.Data getWallet() {
            return wallet;
        }

        @Nullable
        public Wallets.Data getRealWallet() {
            return realWallet;
        }

        @Nullable
        public Wallets.Data getVirtualWallet() {
            return virtualWallet;
        }
    }

    /**
     * Posted with the number of unread notifications.
     */
    public static class OnNotificationUpdateEvent {
        private final int count;

        public OnNotificationUpdateEvent(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private LoginPreferences mLoginPreferences;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private HttpHandler mHttpHandler;
    @Inject
    private CachingOrderManager mCachingOrderManager;

    private Activity mActivity;
    private ImageView mAnchor;
    private View mMenuView;
    private TextView mName;
    private TextView mWalletBalance;
    private LinearLayout mItems;

    @Nullable
    public static MenuItem getMenuItemForId(int id) {
        for (MenuItem item : MenuItem.values()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The preferred city's label for the item, else the app's own title.
     */
    public String getTitleForMenuItem(MenuItem item, Context context) {
        Map<Integer, String> labels = getCityLabels();
        if (labels != null && !TextUtils.isEmpty(labels.get(item.id))) {
            return labels.get(item.id);
        }
        return context.getString(item.titleResId);
    }

    public void createMenuUtility(Activity activity, ImageView anchor) {
        createMenuUtility(activity, anchor, true);
    }

    /**
     * Builds the menu over the activity's content, or rebuilds its items when it exists. With
     * close the menu starts closed; without, an open menu stays open, as when a screen only
     * refreshes its items.
     */
    public void createMenuUtility(Activity activity, ImageView anchor, boolean close) {
        mActivity = activity;
        mAnchor = anchor;
        if (mMenuView == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            mMenuView = LayoutInflater.from(activity).inflate(R.layout.menu_layout, content, false);
            mMenuView.setVisibility(View.GONE);
            // A tap beside the panel closes the menu; the panel itself takes its own taps.
            mMenuView.setOnClickListener(v -> closeMenu());
            mMenuView.findViewById(R.id.menu_panel).setClickable(true);
            mName = mMenuView.findViewById(R.id.menu_name);
            mWalletBalance = mMenuView.findViewById(R.id.menu_wallet_balance);
            mItems = mMenuView.findViewById(R.id.menu_items);
            content.addView(mMenuView);
        }
        if (close) {
            closeMenu();
        }
        mName.setText(mPreferencesStorage.getName());
        showWalletBalance(DecimalFormating.getStringFormatted(mPreferencesStorage.getWalletAmount()));
        showItems();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void toggleMenu() {
        if (mMenuView == null) {
            return;
        }
        if (mMenuView.getVisibility() == View.VISIBLE) {
            closeMenu();
        } else {
            mMenuView.bringToFront();
            mMenuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the press only closed the open menu.
     */
    public boolean onBackPressed() {
        if (mMenuView != null && mMenuView.getVisibility() == View.VISIBLE) {
            closeMenu();
            return true;
        }
        return false;
    }

    public void onDestroy(@Nullable Activity activity) {
        EventBus.getDefault().unregister(this);
        mActivity = null;
    }

    public void onEventMainThread(OnWalletUpdateEvent event) {
        if (mWalletBalance != null && event.getWallet() != null) {
            showWalletBalance(event.getWallet().getBalance());
        }
    }

    public void onEventMainThread(OnNotificationUpdateEvent event) {
        if (mActivity == null) {
            return;
        }
        mActivity.getSharedPreferences("calnovo", Context.MODE_PRIVATE).edit()
                .putInt(Constants.NOTIFICATION_BADGE_COUNT, event.getCount()).apply();
        UnreadNotificationsControl.setUnreadNotification(mActivity, event.getCount() > 0);
        if (mAnchor != null) {
            mAnchor.setImageResource(event.getCount() > 0 ? R.drawable.ic_ham_dot : R.drawable.ic_hamburger);
        }
        if (mItems != null) {
            showItems();
        }
    }

    /**
     * Every screen with a menu listens, so the first one to get the event signs the customer out
     * and the others find no session left. Offline nothing is cleared, as on the profile screen.
     */
    public void onEventMainThread(LogoutEvent event) {
        if (mActivity == null || TextUtils.isEmpty(mLoginPreferences.getSsoToken())) {
            return;
        }
        if (!NetworkUtils.isConnected(mActivity)) {
            ToastFactory.showErrorToast(mActivity, R.string.no_internet_connection);
            return;
        }
        Activity activity = mActivity;
        LoginManager.getInstance().logOut();
        MyWebengage.logout();
        mAnalyticsProvider.logEvent(Analytics.Event.LOGOUT, Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        // The server session is deleted in the background; the local sign-out does not wait.
        new Thread(() -> {
            try {
                Log.d(TAG, "deleted=" + mHttpHandler.executeDelete(ApiConstants.API_URL + "sessions/customers"));
            } catch (IOException e) {
                Log.e(TAG, "Session not deleted", e);
            }
        }).start();
        Intents.stopPushNotificationService(activity);
        Intents.terminateNotificationService(activity);
        new NotificationDatabaseConnector(activity).deleteAllMess();
        DatabaseHelper.dropAll(activity.getApplicationContext());
        mLoginPreferences.clear();
        mPreferencesStorage.clear();
        mCachingOrderManager.clearCachingIndicator();
        activity.getSharedPreferences("calnovo", Context.MODE_PRIVATE).edit().clear().commit();
        Intents.openLoginOrSignupScreen(activity);
        activity.finish();
    }

    private void closeMenu() {
        if (mMenuView != null) {
            mMenuView.setVisibility(View.GONE);
        }
    }

    private void showWalletBalance(String balance) {
        mWalletBalance.setText(mActivity.getString(R.string.menu_wallet_balance,
                mPreferencesStorage.getWalletCurrency(), balance));
    }

    private void showItems() {
        mItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        int unread = mActivity.getSharedPreferences("calnovo", Context.MODE_PRIVATE)
                .getInt(Constants.NOTIFICATION_BADGE_COUNT, 0);
        for (MenuItem item : getItems()) {
            View row = inflater.inflate(R.layout.item_menu, mItems, false);
            ((TextView) row.findViewById(R.id.menu_item_title)).setText(getTitleForMenuItem(item, mActivity));
            TextView count = row.findViewById(R.id.menu_item_count);
            if (item == MenuItem.NOTIFICATIONS && unread > 0) {
                count.setText(String.valueOf(unread));
                count.setVisibility(View.VISIBLE);
            } else {
                count.setVisibility(View.GONE);
            }
            row.setOnClickListener(v -> open(item));
            mItems.addView(row);
        }
    }

    /**
     * The city's sequence when it has one, else every item. Routes and the corporate pass show
     * only where the server enables them.
     */
    private List<MenuItem> getItems() {
        List<MenuItem> items = new ArrayList<>();
        CitySpecificSetting settings = getCitySettings();
        if (settings != null && settings.getMenuSequences() != null && !settings.getMenuSequences().isEmpty()) {
            for (Integer id : settings.getMenuSequences()) {
                MenuItem item = id == null ? null : getMenuItemForId(id);
                if (item != null && !items.contains(item)) {
                    items.add(item);
                }
            }
        } else {
            for (MenuItem item : MenuItem.values()) {
                items.add(item);
            }
        }
        if (!mPreferencesStorage.getShowRouteMenu()) {
            items.remove(MenuItem.ROUTES);
        }
        if (!mPreferencesStorage.isShowCorporatePassMenu()) {
            items.remove(MenuItem.CORPORATE_PASS);
        }
        return items;
    }

    private void open(@NonNull MenuItem item) {
        closeMenu();
        switch (item) {
            case NEW_REQUEST:
                Intents.openNewBookingScreen(mPreferencesStorage, mActivity, false);
                break;
            case BOOKING_HISTORY:
                Intents.openOrderHistoryActivity(mActivity, false);
                break;
            case ROUTES:
                Intents.openRoutesActivity(mActivity, false, false);
                break;
            case REQUEST_ROUTE:
                Intents.openRoutesActivity(mActivity, true, false);
                break;
            case PAYMENTS:
                Intents.openPaymentActivity(mActivity);
                break;
            case NOTIFICATIONS:
                Intents.openNotificationsActivity(mActivity);
                break;
            case PASSES:
                Intents.openSubscriptionActivity(mActivity);
                break;
            case SHARE_AND_EARN:
                Intents.openInviteFriendActivity(mActivity, true);
                break;
            case FEEDBACK:
                Intents.openFeedbackActivity(mActivity, null);
                break;
            case MORE:
                Intents.openProfileActivity(mActivity);
                break;
            case CORPORATE_PASS:
                Intents.openCorporatePassHomeActivity(mActivity);
                break;
        }
    }

    @Nullable
    private CitySpecificSetting getCitySettings() {
        String city = mLoginPreferences.getPreferredCity();
        return city == null ? null : mPreferencesStorage.getCitySpecificSettings(city);
    }

    @Nullable
    private Map<Integer, String> getCityLabels() {
        CitySpecificSetting settings = getCitySettings();
        return settings == null ? null : settings.getMenuLabelMap();
    }
}
