/*
 * Shows a RecyclerView list of mixed stop-selection content: a header, sections, texts, home and
 * work selectors, routes, a confirm button, preferred times, offerings, edit details and heading
 * text. The list given to swapData drives all of it. getItemViewType reads each item's numeric
 * view type, onCreateViewHolder inflates the matching layout and wires in the click listener
 * stored for that kind, and onBindViewHolder finds a renderer by the item's runtime class to fill
 * the holder. Listeners live in adapter fields and are handed to holders only when a holder is
 * created. Each holder reports a tap with its current adapter position.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.BaseAdapter;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.utils.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holders are typed as plain RecyclerView.ViewHolder so one adapter can mix eleven holder classes;
 * each renderer checks the concrete holder class before casting, and a holder of another class is
 * left untouched.
 */
public class SelectStopsContentAdapter extends BaseAdapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied, so later edits to the caller's list appear only after a
     * notify call; it stays null until the first swapData, which getItemCount treats as an empty
     * list.
     */
    private List<SelectStopsContent> content;
    private Context context;
    /**
     * Fetched once in the constructor and reused by every onCreateViewHolder call.
     */
    private LayoutInflater layoutInflater;
    /**
     * Keyed by the exact runtime class of an item. getClass() lookup does not walk superclasses,
     * so an item whose class is not registered here gets no renderer and its holder is not bound.
     */
    private final Map<Class<? extends SelectStopsContent>, Renderer> renderers = new HashMap<>();

    /**
     * Every listener field may be null; each holder checks for null before calling, so an unset
     * listener makes the tap do nothing. A listener is read only when a holder is created, not
     * when it is bound.
     */
    @Nullable
    private OnItemClickListener onChangeCompanyClickListener;

    @Nullable
    private OnItemClickListener onHomeClickListener;

    @Nullable
    private OnItemClickListener onWorkClickListener;

    @Nullable
    private OnItemClickListener onRouteClickListener;

    @Nullable
    private OnItemClickListener onConfirmClickListener;

    @Nullable
    private OnItemClickListener onStartingTimeClickListener;

    @Nullable
    private OnItemClickListener onReturningTimeClickListener;

    @Nullable
    private OnItemClickListener onOfferingSelectedListener;

    private OnItemClickListener onEditDetailsClickListener;


    @Inject
    public SelectStopsContentAdapter(@NonNull Context context) {
        this.context = context;
        // getSystemService returns Object, so the inflater has to be cast.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.initRenderers(context);
    }



    /**
     * Registers one renderer per content class. Header and Offering renderers take the Context
     * because they load an image or read string resources; the rest need no state.
     */
    private void initRenderers(@NonNull Context context) {
        this.renderers.put(SelectStopsContent.Header.class, new SelectStopsContentAdapter.HeaderRenderer(context));
        this.renderers.put(SelectStopsContent.Section.class, new SelectStopsContentAdapter.SectionRenderer());
        this.renderers.put(SelectStopsContent.Text.class, new SelectStopsContentAdapter.TextRenderer());
        this.renderers.put(SelectStopsContent.HeadingText.class, new SelectStopsContentAdapter.HeadingTextRenderer());
        this.renderers.put(SelectStopsContent.HomeSelector.class, new SelectStopsContentAdapter.HomeSelectorRenderer());
        this.renderers.put(SelectStopsContent.WorkSelector.class, new SelectStopsContentAdapter.WorkSelectorRenderer());
        this.renderers.put(SelectStopsContent.Route.class, new SelectStopsContentAdapter.RouteRenderer());
        this.renderers.put(SelectStopsContent.ConfirmButton.class, new SelectStopsContentAdapter.ConfirmButtonRenderer());
        this.renderers.put(SelectStopsContent.PreferredTime.class, new SelectStopsContentAdapter.PreferredTimeRenderer());
        // OfferingRenderer is an inner class, not static, because it reads this adapter's content
        // list to look at the previous row.
        this.renderers.put(SelectStopsContent.Offering.class, new SelectStopsContentAdapter.OfferingRenderer(context));
    }

    /**
     * Replaces the whole list and redraws every row with notifyDataSetChanged; there is no
     * diffing, so rows are rebound rather than animated. Like any RecyclerView notify call it
     * belongs on the main thread.
     */
    public void swapData(@NonNull List<SelectStopsContent> content) {
        this.content = content;
        this.notifyDataSetChanged();
    }

    /**
     * Each setter only stores the listener. Since listeners are passed into holder constructors, a
     * listener set after holders exist reaches only holders created later, so set listeners before
     * swapData fills the list.
     */
    public void setOnChangeCompanyClickListener(@Nullable BaseAdapter.OnItemClickListener onChangeCompanyClickListener) {
        this.onChangeCompanyClickListener = onChangeCompanyClickListener;
    }

    public void setOnHomeClickListener(@Nullable BaseAdapter.OnItemClickListener onHomeClickListener) {
        this.onHomeClickListener = onHomeClickListener;
    }

    public void setOnWorkClickListener(@Nullable BaseAdapter.OnItemClickListener onWorkClickListener) {
        this.onWorkClickListener = onWorkClickListener;
    }

    public void setOnRouteClickListener(@Nullable BaseAdapter.OnItemClickListener onRouteClickListener) {
        this.onRouteClickListener = onRouteClickListener;
    }

    public void setOnConfirmClickListener(@Nullable BaseAdapter.OnItemClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    public void setOnStartingTimeClickListener(@Nullable BaseAdapter.OnItemClickListener onStartingTimeClickListener) {
        this.onStartingTimeClickListener = onStartingTimeClickListener;
    }

    public void setOnReturningTimeClickListener(@Nullable BaseAdapter.OnItemClickListener onReturningTimeClickListener) {
        this.onReturningTimeClickListener = onReturningTimeClickListener;
    }

    public void setOnOfferingSelectedListener(@Nullable BaseAdapter.OnItemClickListener onOfferingSelectedListener) {
        this.onOfferingSelectedListener = onOfferingSelectedListener;
    }

    /**
     * Same contract as the other setters; a null value is handled by the holder's own null check.
     */
    public void setOnEditDetailsClickListener(BaseAdapter.OnItemClickListener onEditDetailsClickListener) {
        this.onEditDetailsClickListener = onEditDetailsClickListener;
    }

    /**
     * Delegates to the item's own getViewType, and the number returned picks the case in
     * onCreateViewHolder. RecyclerView calls this only for positions below getItemCount, which is
     * zero while content is null.
     */
    @Override
    public int getItemViewType(int position) {
        return this.content.get(position).getViewType();
    }

    /**
     * Maps view types 0 to 10 to a layout and holder class. Example: an item whose getViewType
     * returns 5 gets the route layout and a RouteViewHolder wired to onRouteClickListener. The
     * numbers must agree with what each content class returns, or the default branch throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0: {
                // attachToRoot is false because RecyclerView attaches the row itself; passing the
                // parent still lets the layout's own size parameters apply.
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_header, parent, false);
                return new HeaderViewHolder(view, this.onChangeCompanyClickListener);
            }

            case 1: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_section, parent, false);
                return new SectionViewHolder(view);
            }

            case 2: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_text, parent, false);
                return new TextViewHolder(view);
            }

            case 3: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_home_selector, parent, false);
                return new HomeSelectorViewHolder(view, this.onHomeClickListener);
            }

            case 4: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_work_selector, parent, false);
                return new WorkSelectorViewHolder(view, this.onWorkClickListener);
            }

            case 5: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_route, parent, false);
                return new RouteViewHolder(view, this.onRouteClickListener);
            }

            case 6: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_button, parent, false);
                return new ButtonViewHolder(view, this.onConfirmClickListener);
            }

            case 7: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_addons_preferred_time, parent, false);
                // One holder gets two listeners so the starting-time and returning-time areas
                // report their taps separately.
                return new SelectStopsContentAdapter.PreferredTimeViewHolder(view, this.onStartingTimeClickListener, this.onReturningTimeClickListener);
            }

            case 8: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_offering, parent, false);
                return new SelectStopsContentAdapter.OfferingViewHolder(view, this.onOfferingSelectedListener);
            }

            case 9: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_edit_details, parent, false);
                return new EditDetailsViewHolder(view, this.onEditDetailsClickListener);
            }

            case 10: {
                View view = this.layoutInflater.inflate(R.layout.item_corporate_pass_select_stops_content_heading_text, parent, false);
                return new HeadingTextViewHolder(view);
            }



            default: {
                // Any view type outside 0 to 10 throws IllegalArgumentException.
                throw new IllegalArgumentException("viewType should be one of given in SelectStopsContent class");
            }
        }
    }

    /**
     * Finds the item's renderer by exact class and lets it fill the holder. With no renderer the
     * holder keeps whatever a previous item left in it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectStopsContent content = this.content.get(position);
        Renderer renderer = this.renderers.get(content.getClass());
        // The map holds raw Renderer values, so the render call is unchecked; it works because
        // each map entry pairs a content class with a renderer for that same class.
        if (renderer != null) {
            //noinspection unchecked
            renderer.render(holder, content);
        }
    }

    /**
     * Guards the time before swapData, when content is still null.
     */
    @Override
    public int getItemCount() {
        return this.content != null ? this.content.size() : 0;
    }

    /**
     * Fills one holder from one content item of type T. Implementations take a general holder and
     * cast it themselves after an instanceof check.
     */
    private interface Renderer<T extends SelectStopsContent> {
        void render(@NonNull RecyclerView.ViewHolder holder, @NonNull T item);
    }

    private static class EditDetailRenderer implements Renderer<SelectStopsContent.EditDetail> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.EditDetail item) {

            if(!item.isClickable()) {
                holder.itemView.setVisibility(View.GONE);
            }
            else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds an offering row: the radio button appears only for selectable offerings, the name and
     * ride count are shown, and a separator appears only when the row above is also an offering.
     */
    private class OfferingRenderer implements Renderer<SelectStopsContent.Offering> {
        private Context context;

        public OfferingRenderer(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.Offering item) {

            if (holder instanceof SelectStopsContentAdapter.OfferingViewHolder) {
                SelectStopsContentAdapter.OfferingViewHolder viewHolder = ((SelectStopsContentAdapter.OfferingViewHolder) holder);
                // Both visibility and checked state are set on every bind because a recycled
                // holder may still show the state of a different offering.
                viewHolder.selected.setVisibility(item.isSelectable() ? View.VISIBLE : View.GONE);
                viewHolder.selected.setChecked(item.isSelected());

                viewHolder.name.setText(item.getOfferingName());
                // The ride count is passed as the format argument to the offering_rides_text
                // string resource.
                viewHolder.rides.setText(context.getResources().getString(R.string.offering_rides_text, item.getOfferingRides()));



                // The separator is shown only between consecutive offerings
                int prevPos =  holder.getAdapterPosition() - 1;
                // Example: a Section at position 3 and offerings at 4 and 5. Position 4 sees a
                // Section and hides its separator, and position 5 sees an Offering and shows it.
                // While an update is pending, getAdapterPosition can return NO_POSITION (-1),
                // which gives -2 here and hides the separator.
                if(prevPos >= 0) {
                    // Reads the adapter's content list, not the renderer's state, which is why
                    // this renderer is not static.
                    SelectStopsContent prevItem = content.get(prevPos);
                    if (prevItem instanceof SelectStopsContent.Offering ) {
                        viewHolder.separator.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.separator.setVisibility(View.GONE);
                    }
                }
                else {
                    viewHolder.separator.setVisibility(View.GONE);
                }

            }

        }
    }




    /**
     * Binds the preferred-time row: each of the two times shows either its text or a placeholder
     * view, and the item's clickable flag decides whether the header shows and whether the two
     * time areas take taps.
     */
    private static class PreferredTimeRenderer implements Renderer<SelectStopsContent.PreferredTime> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.PreferredTime item) {

            if (holder instanceof SelectStopsContentAdapter.PreferredTimeViewHolder) {
                SelectStopsContentAdapter.PreferredTimeViewHolder viewHolder = ((SelectStopsContentAdapter.PreferredTimeViewHolder) holder);

                // Both views are toggled in each branch so a recycled holder never shows the time
                // text and the placeholder together. A null starting time hides the text view and
                // shows noStartingTime.
                if(item.getStartingTime() != null) {
                    viewHolder.startingTime.setText(item.getStartingTime());

                    viewHolder.startingTime.setVisibility(View.VISIBLE);
                    viewHolder.noStartingTime.setVisibility(View.GONE);


                }
                else {
                    viewHolder.startingTime.setVisibility(View.GONE);
                    viewHolder.noStartingTime.setVisibility(View.VISIBLE);
                }


                if(item.getReturningTime() != null) {
                    viewHolder.returningTime.setText(item.getReturningTime());

                    viewHolder.returningTime.setVisibility(View.VISIBLE);
                    viewHolder.noReturningTime.setVisibility(View.GONE);

                }
                else {
                    viewHolder.returningTime.setVisibility(View.GONE);
                    viewHolder.noReturningTime.setVisibility(View.VISIBLE);
                }

                // When not clickable, the header is hidden and both containers stop handling taps,
                // so the starting and returning time listeners are not called for this row.
                if(item.isClickable()) {
                    viewHolder.preferredTimeHeader.setVisibility(View.VISIBLE);
                    viewHolder.startingTimeContainer.setClickable(true);
                    viewHolder.returningTimeContainer.setClickable(true);

                }
                else {
                    viewHolder.preferredTimeHeader.setVisibility(View.GONE);
                    viewHolder.startingTimeContainer.setClickable(false);
                    viewHolder.returningTimeContainer.setClickable(false);

                }

                viewHolder.startingTimeContainer.setClickable(item.isClickable());
                viewHolder.returningTimeContainer.setClickable(item.isClickable());

            }

        }
    }

    /**
     * Binds the confirm button's text. The whole row is hidden when the item is not clickable.
     * When the text is null nothing is changed, so a recycled holder keeps its earlier text and
     * visibility.
     */
    private static class ConfirmButtonRenderer implements Renderer<SelectStopsContent.ConfirmButton> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.ConfirmButton item) {
            if (item.getText() != null && holder instanceof ButtonViewHolder) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                buttonViewHolder.button.setText(item.getText());

                if(!item.isClickable()) {
                    holder.itemView.setVisibility(View.GONE);
                }
                else {
                    holder.itemView.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Binds a route row: selection, pickup and destination code and name, and three durations.
     * Pickup and destination must be non-null, since their getters are called directly.
     */
    private static class RouteRenderer implements Renderer<SelectStopsContent.Route> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.Route item) {
            if (holder instanceof RouteViewHolder) {
                RouteViewHolder viewHolder = ((RouteViewHolder) holder);
                viewHolder.selected.setChecked(item.isSelected());

                viewHolder.pickupCode.setText(item.getPickup().getCode());
                viewHolder.pickupName.setText(item.getPickup().getName());

                viewHolder.destinationCode.setText(item.getDestination().getCode());
                viewHolder.destinationName.setText(item.getDestination().getName());

                // Each duration is rounded to the nearest whole value before formatting, so 12.6
                // becomes 13 and 12.5 also becomes 13, because Math.round rounds halves up.
                viewHolder.travelTime.setText(DateUtils.getReadableRemainingTime((Math.round(item.getTravelTime()))));
                viewHolder.originWalkingTime.setText(DateUtils.getReadableRemainingTime(Math.round(item.getPickupWalkTime())));
                viewHolder.destinationWalkingTime.setText(DateUtils.getReadableRemainingTime(Math.round(item.getDestinationWalkTime())));
            }
        }
    }

    /**
     * Shows the work address. A clickable item shows the expand icon and lets the row take taps;
     * otherwise the icon is hidden and taps on the row are ignored, so the work listener is not
     * called.
     */
    private static class WorkSelectorRenderer implements Renderer<SelectStopsContent.WorkSelector> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.WorkSelector item) {
            if (holder instanceof WorkSelectorViewHolder) {
                WorkSelectorViewHolder viewHolder = ((WorkSelectorViewHolder) holder);
                viewHolder.address.setText(item.getAddress());

                if(item.isClickable()) {
                    viewHolder.expandIcon.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setClickable(true);
                }
                else {
                    viewHolder.expandIcon.setVisibility(View.GONE);
                    viewHolder.itemView.setClickable(false);

                }

                viewHolder.itemView.setClickable(item.isClickable());

            }
        }
    }

    /**
     * Shows the home address. A clickable item shows the edit icon and lets the row take taps;
     * otherwise the icon is hidden and row taps do not reach the home listener.
     */
    private static class HomeSelectorRenderer implements Renderer<SelectStopsContent.HomeSelector> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.HomeSelector item) {
            if (holder instanceof HomeSelectorViewHolder) {
                HomeSelectorViewHolder viewHolder = ((HomeSelectorViewHolder) holder);
                viewHolder.home.setText(item.getAddress());

                if(item.isClickable()) {
                    viewHolder.editIcon.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setClickable(true);
                }
                else {
                    viewHolder.editIcon.setVisibility(View.GONE);
                    viewHolder.itemView.setClickable(false);

                }

                viewHolder.itemView.setClickable(item.isClickable());

            }
        }
    }

    /**
     * Sets the heading title only; there are no visibility rules for this row.
     */
    private static class HeadingTextRenderer implements Renderer<SelectStopsContent.HeadingText> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.HeadingText item) {


            if (holder instanceof HeadingTextViewHolder) {
                ((HeadingTextViewHolder) holder).title.setText(item.getTitle());
            }
        }
    }

    /**
     * Sets the plain text only; there are no visibility rules for this row.
     */
    private static class TextRenderer implements Renderer<SelectStopsContent.Text> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.Text item) {


            if (holder instanceof TextViewHolder) {
                ((TextViewHolder) holder).text.setText(item.getText());
            }
        }
    }

    /**
     * Title and text are each hidden when null or empty, so a section can show only a title, only
     * text, or neither.
     */
    private static class SectionRenderer implements Renderer<SelectStopsContent.Section> {
        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.Section item) {
            if (holder instanceof SectionViewHolder) {
                SectionViewHolder viewHolder = (SectionViewHolder) holder;

                // Visibility is set in both branches because a recycled holder may have hidden the
                // view for an earlier section.
                if (item.getTitle() == null || TextUtils.isEmpty(item.getTitle())) {
                    viewHolder.title.setVisibility(View.GONE);
                } else {
                    viewHolder.title.setText(item.getTitle());
                    viewHolder.title.setVisibility(View.VISIBLE);
                }

                if (item.getText() == null || TextUtils.isEmpty(item.getText())) {
                    viewHolder.text.setVisibility(View.GONE);
                } else {
                    viewHolder.text.setText(item.getText());
                    viewHolder.text.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds the header: company logo, user name and email. Loading the logo calls
     * item.getCompany() directly, so the company must be set.
     */
    private static class HeaderRenderer implements Renderer<SelectStopsContent.Header> {
        private final Context context;

        public HeaderRenderer(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void render(@NonNull final RecyclerView.ViewHolder holder, @NonNull final SelectStopsContent.Header item) {
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                // Picasso loads the logo in the background; loading into an ImageView cancels any
                // earlier request for that same view, so a recycled header does not end up with an
                // old logo.
                Picasso.with(this.context).load(item.getCompany().getLogo()).into(viewHolder.logo);
                viewHolder.name.setText(item.getName());
                viewHolder.email.setText(item.getEmail());
            }
        }
    }





    /**
     * Only the button reports taps, not the rest of the row; the listener gets the button view.
     */
    private static class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button button;

        public ButtonViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.button = (Button) view.findViewById(R.id.button);

            final ButtonViewHolder viewHolder = this;
            // The position is read at tap time, not at creation, because a recycled holder serves
            // different rows. Taps are dropped while the position is NO_POSITION, which happens
            // during pending updates or after removal.
            this.button.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * A route row reports taps from two sources: the whole row, and the radio button.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        RadioButton selected;
        TextView pickupCode;
        TextView pickupName;
        TextView destinationCode;
        TextView destinationName;
        TextView originWalkingTime;
        TextView travelTime;
        TextView destinationWalkingTime;

        public RouteViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.selected = (RadioButton) view.findViewById(R.id.selected);
            this.pickupCode = (TextView) view.findViewById(R.id.pickup_code);
            this.pickupName = (TextView) view.findViewById(R.id.pickup_name);
            this.destinationCode = (TextView) view.findViewById(R.id.destination_code);
            this.destinationName = (TextView) view.findViewById(R.id.destination_name);
            this.originWalkingTime = (TextView) view.findViewById(R.id.origin_walking_time);
            this.travelTime = (TextView) view.findViewById(R.id.travel_time);
            this.destinationWalkingTime = (TextView) view.findViewById(R.id.destination_walking_time);

            final RouteViewHolder viewHolder = this;
            // A tap on the row reports the row view and its position, whether or not the radio is
            // checked.
            view.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });

            // A tap on the radio reports only when the radio is checked after the tap. It passes
            // the row view, not the radio, so the listener sees the same view for both sources.
            this.selected.setOnClickListener(view1 -> {
                if (viewHolder.selected.isChecked() && listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * An offering row reports taps from the radio button and from the row itself; both pass the
     * row view and its position to the same listener.
     */
    private static class OfferingViewHolder extends RecyclerView.ViewHolder {

        RadioButton selected;
        TextView rides;
        TextView name;
        View separator;

        public OfferingViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.selected = (RadioButton) view.findViewById(R.id.selected);
            this.rides = (TextView) view.findViewById(R.id.rides);
            this.name = (TextView) view.findViewById(R.id.offering_name);
            this.separator = view.findViewById(R.id.separator);

            final OfferingViewHolder viewHolder = this;

            this.selected.setOnClickListener(v -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view, viewHolder.getAdapterPosition());
                }
            });


            view.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });



        }
    }


    /**
     * Holds the starting-time and returning-time areas, each with a text view and a placeholder,
     * plus the header that PreferredTimeRenderer hides for non-clickable items.
     */
    private static class PreferredTimeViewHolder extends RecyclerView.ViewHolder {

        private TextView startingTime;
        private View noStartingTime;
        private TextView returningTime;
        private View noReturningTime;
        private TextView preferredTimeHeader;
        private ViewGroup startingTimeContainer;
        private ViewGroup returningTimeContainer;

        /**
         * startingTimeListener serves the starting-time container and returningTimeListener2 the
         * returning-time one; either may be null, and then taps on that area do nothing.
         */
        public PreferredTimeViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener startingTimeListener, @Nullable BaseAdapter.OnItemClickListener returningTimeListener2) {
            super(view);

            this.startingTime = (TextView) view.findViewById(R.id.starting_time_text);
            this.noStartingTime = view.findViewById(R.id.no_starting_time);
            this.returningTime = (TextView) view.findViewById(R.id.returning_time_text);
            this.noReturningTime = view.findViewById(R.id.no_returning_time);
            this.preferredTimeHeader   = (TextView) view.findViewById(R.id.preferred_time_header);
            this.startingTimeContainer = (ViewGroup) view.findViewById(R.id.starting_time_container);
            final PreferredTimeViewHolder viewHolder = this;

            this.startingTimeContainer.setOnClickListener(view2 -> {
                if (startingTimeListener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    startingTimeListener.onItemClick(view2, viewHolder.getAdapterPosition());
                }
            });

            // The returning container is looked up just before its listener is attached, since
            // setOnClickListener needs the view to be non-null.
            this.returningTimeContainer = (ViewGroup) view.findViewById(R.id.returning_time_container);
            this.returningTimeContainer.setOnClickListener(view1 -> {
                if (returningTimeListener2 != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    returningTimeListener2.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });

        }

    }


    /**
     * The whole row reports taps. WorkSelectorRenderer turns row clickability off for items that
     * are not clickable.
     */
    private static class WorkSelectorViewHolder extends RecyclerView.ViewHolder {
        TextView address;
        ImageView expandIcon;

        public WorkSelectorViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.address = (TextView) view.findViewById(R.id.address);
            this.expandIcon = (ImageView) view.findViewById(R.id.expand_icon);
            final WorkSelectorViewHolder viewHolder = this;
            view.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * The whole row reports taps. HomeSelectorRenderer turns row clickability off for items that
     * are not clickable.
     */
    private static class HomeSelectorViewHolder extends RecyclerView.ViewHolder {
        TextView home;
        ImageView editIcon;

        public HomeSelectorViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.home = (TextView) view.findViewById(R.id.home);
            this.editIcon = (ImageView) view.findViewById(R.id.edit_icon);
            final HomeSelectorViewHolder viewHolder = this;
            view.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Holds the title view only; it is created without a listener.
     */
    private static class HeadingTextViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeadingTextViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
        }
    }


    /**
     * Holds the single text view only; it is created without a listener.
     */
    private static class TextViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public TextViewHolder(View view) {
            super(view);

            text = (TextView) view.findViewById(R.id.text);
        }
    }

    /**
     * Holds the title and text views; SectionRenderer hides each one on its own.
     */
    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;

        public SectionViewHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            text = (TextView) view.findViewById(R.id.text);
        }
    }


    /**
     * The whole row reports taps to the edit-details listener with the row view; editDetailsText
     * is looked up but not set when binding.
     */
    private static class EditDetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView editDetailsText;

        public EditDetailsViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);
            this.editDetailsText = (TextView) view.findViewById(R.id.edit_details);
            final EditDetailsViewHolder viewHolder = this;
            view.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });
        }
    }

    /**
     * Only the change-company text reports taps, passing its own view; the logo, name and email
     * are display only.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        TextView email;
        TextView changeCompany;

        public HeaderViewHolder(View view, @Nullable BaseAdapter.OnItemClickListener listener) {
            super(view);

            this.logo = (ImageView) view.findViewById(R.id.logo);
            this.name = (TextView) view.findViewById(R.id.name);
            this.email = (TextView) view.findViewById(R.id.email);
            this.changeCompany = (TextView) view.findViewById(R.id.change_company);

            final HeaderViewHolder viewHolder = this;
            this.changeCompany.setOnClickListener(view1 -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(view1, viewHolder.getAdapterPosition());
                }
            });
        }
    }
}
