/*
 * Shows two horizontal snapping sliders of quarter-hour times, one for home and one for work, and
 * writes the chosen pair into the host activity's Profile. Each slider pairs a SliderLayoutManager
 * with a TimePickerAdapter over a padded list. While a slider is dragged, its highlight is cleared
 * and taps are detached; once scrolling settles, the centred item is highlighted and taps are
 * re-attached. homeElementIndex and workElementIndex carry the selection, and the finish button
 * converts them into formatted strings and seconds since midnight before advancing.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.entity.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.fragment.RoboFragment;

/**
 * Needs a ProfileVerificationActivity host, and its arguments must be set before onCreateView so
 * that the navigation flags are read in time.
 */
public class WorkHomeTimeFragment extends RoboFragment {

    private static final String TAG = "WorkHomeTimeFragment";

    private ProfileVerificationActivity mActivity;
    private boolean isBackEnabled, isNextEnabled;
    /**
     * Index into the default list: 42 is (42 − 2) × 15 = 600 minutes, the "10:00" AM entry, and it
     * is the initial home selection.
     */
    private int homeElementIndex = 42;
    /**
     * 76 is (76 − 2) × 15 = 1110 minutes, the "6:30" PM entry, and it is the initial work
     * selection.
     */
    private int workElementIndex = 76;
    private SliderLayoutManager workLM, homeLM;
    private RecyclerView workRecyclerView;
    private RecyclerView homeRecyclerView;
    private TimePickerAdapter homeAdapter, workAdapter;
    /**
     * The home adapter's backing list. The finish handler also reads the work entry from it, which
     * works because every default list holds the same entries at the same indices.
     */
    private List<TimePickerElement> timePickerElementList;
    private ClickListener homeTimeClickListener, workTimeClickListener;
    private FloatingActionButton next, finish;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException under any other activity, and mActivity is used
        // throughout view setup.
        mActivity = (ProfileVerificationActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen-open event on every resume, not only on first creation.
        MyWebengage.logEvent("Home Work: Time Screen Open");
    }
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // Both flags stay false when there is no bundle or a key is missing. setViews reads them
        // later in onCreateView.
        if (getArguments() != null) {
            isBackEnabled = getArguments().getBoolean("previous_enabled",
                    false);
            isNextEnabled = getArguments().getBoolean("next_enabled",
                    false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_home_time, container, false);
        // Order matters: initializeVariables creates the views and adapters and fetches next, and
        // setViews and attachListeners dereference them.
        initializeVariables(view);
        setViews();
        attachListeners();
        setAnimations();
        return view;
    }

    private void setAnimations() {
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
        // One Animation instance drives both sliders, so they fade in together over 1.5 s.
        animation.setDuration(1500);
        homeRecyclerView.startAnimation(animation);
        workRecyclerView.startAnimation(animation);
    }

    private void initializeVariables(View view) {
        homeRecyclerView = view.findViewById(R.id.home_recyclerView);
        workRecyclerView = view.findViewById(R.id.work_recyclerView);
        finish = view.findViewById(R.id.finish);
        timePickerElementList = TimePickerElement.getDefaultTimeList();
        // When scrolling settles, the centred position becomes the home selection and taps are
        // re-enabled. During a drag, the highlight is cleared and the click listener is removed,
        // so rows ignore taps mid-scroll.
        homeLM = new SliderLayoutManager(mActivity, RecyclerView.HORIZONTAL, false, new SliderLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                homeElementIndex = position;
                homeAdapter.highlightItem(position);
                homeAdapter.setClickListener(homeTimeClickListener);
            }

            @Override
            public void onScrolled() {
                homeAdapter.resetSelection();
                homeAdapter.notifyDataSetChanged();
                homeAdapter.setClickListener(null);
            }
        });

        workLM = new SliderLayoutManager(mActivity, RecyclerView.HORIZONTAL, false, new SliderLayoutManager.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                workElementIndex = position;
                workAdapter.highlightItem(position);
                workAdapter.setClickListener(workTimeClickListener);
            }

            @Override
            public void onScrolled() {
                workAdapter.resetSelection();
                workAdapter.notifyDataSetChanged();
                workAdapter.setClickListener(null);
            }
        });

        // A tap records the index at once, then scrolls by the item's offset from the centre. When
        // that scroll goes idle, SliderLayoutManager reports the centred item, and the item is
        // highlighted.
        homeTimeClickListener = (position, view1) -> {
            homeElementIndex = position;
            homeAdapter.resetSelection();
            homeAdapter.notifyDataSetChanged();
            homeRecyclerView.smoothScrollBy(getdx(view1), 0, new AccelerateInterpolator());
        };

        workTimeClickListener = (position, view2) -> {
            workElementIndex = position;
            workAdapter.resetSelection();
            workAdapter.notifyDataSetChanged();
            workRecyclerView.smoothScrollBy(getdx(view2), 0, new AccelerateInterpolator());
        };

        // Each adapter gets its own list, so the selected flags of one slider never show on the
        // other.
        homeAdapter = new TimePickerAdapter(timePickerElementList, homeTimeClickListener);
        workAdapter = new TimePickerAdapter(TimePickerElement.getDefaultTimeList(), workTimeClickListener);
        // Paging touch slop needs a larger movement before a drag begins, so small finger movement
        // on a tap is not taken as a scroll.
        homeRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        homeRecyclerView.setLayoutManager(homeLM);
        homeRecyclerView.setAdapter(homeAdapter);
        workRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);
        workRecyclerView.setLayoutManager(workLM);
        workRecyclerView.setAdapter(workAdapter);
        // next belongs to the activity, not to this layout; setViews only toggles its visibility.
        next = mActivity.getNext();
    }

    /**
     * Distances are measured from item centres, and the centre of homeRecyclerView is used for
     * both sliders. For example, with item width 200 and centre 540: a row centred at 300 gives
     * -240, and one centred at 740 gives 200.
     */
    private int getdx(View view) {
        // Centre of the tapped item in its parent's coordinates; left 200 with width 200 gives
        // 300.
        int viewX = (int) getX(view);

        int centerX = (int) getCenterX(homeRecyclerView);

        // A negative result scrolls left and a positive one scrolls right, so either way the
        // item's centre moves onto the slider's centre.
        if (viewX < centerX) {
            return viewX - centerX;
        } else {
            return viewX - centerX;
        }
    }

    private float getCenterX(RecyclerView recyclerView) {
        // Half the width in the view's own coordinates, the same frame as the child positions that
        // getX reads.
        return recyclerView.getWidth() / 2.0f;
    }

    private float getX(View view) {
        // view.getX includes any translation, so an item shifted mid-animation is measured where
        // it is drawn.
        return view.getX() + view.getWidth() / 2.0f;
    }

    private void setViews() {
        // GONE also removes the button from layout, unlike INVISIBLE.
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
        } else {
            next.setVisibility(View.GONE);
        }
        if (isBackEnabled) {
            mActivity.showPrevious();
        } else {
            mActivity.hidePrevious();
        }
    }

    private float getRecyclerViewCenterX(RecyclerView recyclerView) {
        return (recyclerView.getRight() - recyclerView.getLeft()) / 2 + recyclerView.getLeft();
    }

    private void attachListeners() {
        homeRecyclerView.setLayoutManager(homeLM);
        workRecyclerView.setLayoutManager(workLM);
        homeRecyclerView.setAdapter(homeAdapter);
        workRecyclerView.setAdapter(workAdapter);
        // Both scrolls are posted, so highlightItem runs first and each slider scrolls 200 ms
        // later.
        smoothScroll(homeRecyclerView, homeAdapter, homeElementIndex);
        smoothScroll(workRecyclerView, workAdapter, workElementIndex);
        homeAdapter.highlightItem(homeElementIndex);
        workAdapter.highlightItem(workElementIndex);
        // The click handler itself is attached only after 4000 ms, so taps on finish before then
        // do nothing.
        finish.postDelayed(() -> finish.setOnClickListener(view -> {

            Profile profile = mActivity.getProfile();

            // A one-digit hour such as "1:00" has length 4 and is padded to "01:00". "10:00" is
            // left as it is, and blank entries stay empty.
            String workTimeBuilder = timePickerElementList.get(workElementIndex).time;
            if (workTimeBuilder.length() == 4) {
                workTimeBuilder = String.format("0%s", workTimeBuilder);
            }
            String workTimeFormatted = workTimeBuilder;
            String homeTimeBuilder = timePickerElementList.get(homeElementIndex).time;
            if (homeTimeBuilder.length() == 4) {
                homeTimeBuilder = String.format("0%s", homeTimeBuilder);
            }
            String homeTimeFormatted = homeTimeBuilder;
            // Stores values such as "06:30 PM". The leave-work fields take the work slider and the
            // reach-work fields take the home slider.
            profile.setTimeToLeaveWorkFormatted(String.format("%s %s",
                    workTimeFormatted, timePickerElementList.get(workElementIndex).format));
            profile.setTimeToReachWorkFormatted(String.format("%s %s",
                    homeTimeFormatted, timePickerElementList.get(homeElementIndex).format));
            // Seconds since midnight as a string, or null for a blank entry.
            profile.setTimeToLeaveWork(getTimeInSec(timePickerElementList.get(workElementIndex)));
            profile.setTimeToReachWork(getTimeInSec(timePickerElementList.get(homeElementIndex)));
            // Advances only after all four profile fields are set.
            mActivity.moveToNextFragment();
        }), 4000);
    }

    public void smoothScroll(RecyclerView recyclerView, TimePickerAdapter dataAdapter, final int position) {
        // Asks for the item two before the selection, so 42 becomes 40. It runs 200 ms later,
        // after onCreateView has returned.
        recyclerView.postDelayed(() -> recyclerView.smoothScrollToPosition(position - 2),
                200);
    }

    private String getTimeInSec(TimePickerElement timePickerElement) {
        Long time = null;
        try {
            // A blank entry splits into [""], whose parse throws NumberFormatException. The
            // exception is logged and the method returns null.
            String[] timeComponents = timePickerElement.time.split(":");
            // 12 o'clock counts as hour zero of its half of the day
            time = ((Long.parseLong(timeComponents[0]) % 12) * 3600) + (Long.parseLong(timeComponents[1]) * 60);
            // PM adds 43200 s. "7:30" PM gives 7 × 3600 + 30 × 60 = 27000, plus 43200 makes 70200,
            // and "12:15" AM gives 900.
            if (timePickerElement.format.equals(TimePickerElement.PM)) {
                time += (TimeUnit.HOURS.toSeconds(12));
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "getTimeInSec: " + timePickerElement.time);
            e.printStackTrace();
        }
        return null != time ? String.valueOf(time) : null;
    }

    public interface ClickListener {
        void onClick(int position, View view);
    }

    /**
     * The selected flag is mutable and is shared with whichever adapter holds the list.
     */
    static class TimePickerElement {
        private static final String AM = "AM";
        private static final String PM = "PM";
        private String time, format;
        private boolean selected;

        TimePickerElement(String time, String format) {
            this.time = time;
            this.format = format;
            this.selected = false;
        }

        /**
         * Builds 100 entries: two blank ones, 48 AM and 48 PM quarter hours starting from 12:00,
         * then two more blanks. Index i from 2 to 97 is (i − 2) × 15 minutes after midnight, and
         * each call returns new objects.
         */
        static List<TimePickerElement> getDefaultTimeList() {
            List<TimePickerElement> list = new ArrayList<>();
            list.add(new TimePickerElement("", ""));
            list.add(new TimePickerElement("", ""));
            list.add(new TimePickerElement("12:00", AM));
            list.add(new TimePickerElement("12:15", AM));
            list.add(new TimePickerElement("12:30", AM));
            list.add(new TimePickerElement("12:45", AM));
            list.add(new TimePickerElement("1:00", AM));
            list.add(new TimePickerElement("1:15", AM));
            list.add(new TimePickerElement("1:30", AM));
            list.add(new TimePickerElement("1:45", AM));
            list.add(new TimePickerElement("2:00", AM));
            list.add(new TimePickerElement("2:15", AM));
            list.add(new TimePickerElement("2:30", AM));
            list.add(new TimePickerElement("2:45", AM));
            list.add(new TimePickerElement("3:00", AM));
            list.add(new TimePickerElement("3:15", AM));
            list.add(new TimePickerElement("3:30", AM));
            list.add(new TimePickerElement("3:45", AM));
            list.add(new TimePickerElement("4:00", AM));
            list.add(new TimePickerElement("4:15", AM));
            list.add(new TimePickerElement("4:30", AM));
            list.add(new TimePickerElement("4:45", AM));
            list.add(new TimePickerElement("5:00", AM));
            list.add(new TimePickerElement("5:15", AM));
            list.add(new TimePickerElement("5:30", AM));
            list.add(new TimePickerElement("5:45", AM));
            list.add(new TimePickerElement("6:00", AM));
            list.add(new TimePickerElement("6:15", AM));
            list.add(new TimePickerElement("6:30", AM));
            list.add(new TimePickerElement("6:45", AM));
            list.add(new TimePickerElement("7:00", AM));
            list.add(new TimePickerElement("7:15", AM));
            list.add(new TimePickerElement("7:30", AM));
            list.add(new TimePickerElement("7:45", AM));
            list.add(new TimePickerElement("8:00", AM));
            list.add(new TimePickerElement("8:15", AM));
            list.add(new TimePickerElement("8:30", AM));
            list.add(new TimePickerElement("8:45", AM));
            list.add(new TimePickerElement("9:00", AM));
            list.add(new TimePickerElement("9:15", AM));
            list.add(new TimePickerElement("9:30", AM));
            list.add(new TimePickerElement("9:45", AM));
            list.add(new TimePickerElement("10:00", AM));
            list.add(new TimePickerElement("10:15", AM));
            list.add(new TimePickerElement("10:30", AM));
            list.add(new TimePickerElement("10:45", AM));
            list.add(new TimePickerElement("11:00", AM));
            list.add(new TimePickerElement("11:15", AM));
            list.add(new TimePickerElement("11:30", AM));
            list.add(new TimePickerElement("11:45", AM));
            list.add(new TimePickerElement("12:00", PM));
            list.add(new TimePickerElement("12:15", PM));
            list.add(new TimePickerElement("12:30", PM));
            list.add(new TimePickerElement("12:45", PM));
            list.add(new TimePickerElement("1:00", PM));
            list.add(new TimePickerElement("1:15", PM));
            list.add(new TimePickerElement("1:30", PM));
            list.add(new TimePickerElement("1:45", PM));
            list.add(new TimePickerElement("2:00", PM));
            list.add(new TimePickerElement("2:15", PM));
            list.add(new TimePickerElement("2:30", PM));
            list.add(new TimePickerElement("2:45", PM));
            list.add(new TimePickerElement("3:00", PM));
            list.add(new TimePickerElement("3:15", PM));
            list.add(new TimePickerElement("3:30", PM));
            list.add(new TimePickerElement("3:45", PM));
            list.add(new TimePickerElement("4:00", PM));
            list.add(new TimePickerElement("4:15", PM));
            list.add(new TimePickerElement("4:30", PM));
            list.add(new TimePickerElement("4:45", PM));
            list.add(new TimePickerElement("5:00", PM));
            list.add(new TimePickerElement("5:15", PM));
            list.add(new TimePickerElement("5:30", PM));
            list.add(new TimePickerElement("5:45", PM));
            list.add(new TimePickerElement("6:00", PM));
            list.add(new TimePickerElement("6:15", PM));
            list.add(new TimePickerElement("6:30", PM));
            list.add(new TimePickerElement("6:45", PM));
            list.add(new TimePickerElement("7:00", PM));
            list.add(new TimePickerElement("7:15", PM));
            list.add(new TimePickerElement("7:30", PM));
            list.add(new TimePickerElement("7:45", PM));
            list.add(new TimePickerElement("8:00", PM));
            list.add(new TimePickerElement("8:15", PM));
            list.add(new TimePickerElement("8:30", PM));
            list.add(new TimePickerElement("8:45", PM));
            list.add(new TimePickerElement("9:00", PM));
            list.add(new TimePickerElement("9:15", PM));
            list.add(new TimePickerElement("9:30", PM));
            list.add(new TimePickerElement("9:45", PM));
            list.add(new TimePickerElement("10:00", PM));
            list.add(new TimePickerElement("10:15", PM));
            list.add(new TimePickerElement("10:30", PM));
            list.add(new TimePickerElement("10:45", PM));
            list.add(new TimePickerElement("11:00", PM));
            list.add(new TimePickerElement("11:15", PM));
            list.add(new TimePickerElement("11:30", PM));
            list.add(new TimePickerElement("11:45", PM));
            list.add(new TimePickerElement("", ""));
            list.add(new TimePickerElement("", ""));
            return list;
        }
    }

    /**
     * Binds one row per entry. The selected flags in data decide which row is drawn highlighted,
     * and clickListener is swapped at runtime to turn taps on or off.
     */
    private class TimePickerAdapter extends RecyclerView.Adapter<TimePickerAdapter.TimePickerViewHolder> {

        private ClickListener clickListener;
        private List<TimePickerElement> data;

        TimePickerAdapter(List<TimePickerElement> data, ClickListener clickListener) {
            this.data = data;
            this.clickListener = clickListener;
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public TimePickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TimePickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TimePickerViewHolder holder, int pos) {
            holder.onBind(data.get(pos),pos);
        }

        @Override
        public int getItemCount() {
            return data != null ? data.size() : 0;
        }


        /**
         * Clears the flags without notifying, so callers must call notifyDataSetChanged
         * afterwards, as highlightItem does.
         */
        private void resetSelection() {
            for (TimePickerElement element : data) {
                element.selected = false;
            }
        }

        void highlightItem(int index) {
            resetSelection();
            // Throws IndexOutOfBoundsException for any index outside 0 to size − 1, including −1.
            data.get(index).selected = true;
            // Rebinds every row, because both the old and the new highlighted rows need redrawing.
            notifyDataSetChanged();
        }

        class TimePickerViewHolder extends RecyclerView.ViewHolder {
            TimePickerViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            void onBind(TimePickerElement element, int pos) {
                LinearLayout tll = itemView.findViewById(R.id.item_time_ll);
                TextView ttv = itemView.findViewById(R.id.item_time);
                TextView ftv = itemView.findViewById(R.id.item_format);
                ttv.setText(element.time);
                ftv.setText(element.format);
                // The selected row is drawn disabled and larger, at 20/14 sp against 16/12 sp.
                if (element.selected) {
                    ttv.setEnabled(false);
                    ftv.setEnabled(false);
                    ttv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    ftv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    ttv.setEnabled(true);
                    ftv.setEnabled(true);
                    ttv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    ftv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
                // Blank entries get no click handler here. pos is captured at bind time and passed
                // to the listener.
                if(!TextUtils.isEmpty(element.time) && !TextUtils.isEmpty(element.format)) {
                    tll.setOnClickListener(view -> {
                        // Reads the adapter's current listener at tap time, so
                        // setClickListener(null) during a drag takes effect without a rebind.
                        if (getAdapter().clickListener != null) {
                            getAdapter().clickListener.onClick(pos, itemView);
                        }
                    });
                }
            }

            private TimePickerAdapter getAdapter() {
                return TimePickerAdapter.this;
            }
        }
    }
}
