/*
 * Shows emergency contacts in one of two modes fixed by the constructor used. Edit mode lists the
 * contacts plus a trailing add row while fewer than four are held, and sends add and remove taps
 * to SelectOptionCallback. Toggle mode lists only the contacts, each with a selectable icon, keeps
 * a parallel list of on/off flags and reports each tap to SelectToggleCallback. Contacts are kept
 * in this class's own list, and each change calls notifyDataSetChanged.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.models.EmergencyContact;

import java.util.ArrayList;

public class EmergencyContactAdapter extends ArrayAdapter<EmergencyContact> {

    private ArrayList<EmergencyContact> mEmergencyContactList = new ArrayList<>();
    private SelectOptionCallback mSelectOptionCallback;
    private SelectToggleCallback mSelectToggleCallback;
    private Context context;
    /**
     * True only when built with a SelectToggleCallback; it picks both the row count rule and the
     * row layout.
     */
    private boolean toggleOption = false;
    /**
     * One flag per contact at the same index as mEmergencyContactList; null until
     * setEmergencyContactList runs.
     */
    private ArrayList<Boolean> selected;

    @Inject
    private PreferencesStorage preferencesStorage;

    public interface SelectOptionCallback {
        void onAddClicked();

        void onRemoveClicked(int index);
    }

    public interface SelectToggleCallback {

        void onContactToggle(int index);
    }

    @Inject
    public EmergencyContactAdapter(Context context, SelectOptionCallback optionCallback) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        mSelectOptionCallback = optionCallback;
    }

    @Inject
    public EmergencyContactAdapter(Context context, SelectToggleCallback optionCallback) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        mSelectToggleCallback = optionCallback;
        toggleOption = true;
    }


    /**
     * Appends to the current contacts. selected is rebuilt with one false per contact held,
     * and toggle mode needs this call before any tap.
     */
    public void setEmergencyContactList(ArrayList<EmergencyContact> emergencyContactList) {
        mEmergencyContactList.addAll(emergencyContactList);
        selected = new ArrayList<>();
        for (int i = 0; i < mEmergencyContactList.size(); i++) {
            selected.add(false);
        }
        notifyDataSetChanged();
    }

    public void addEmergencyContact(EmergencyContact emergencyContact) {
        mEmergencyContactList.add(emergencyContact);
        // Keeps the flags the same length as the contacts once the flags exist.
        if (selected != null)
            selected.add(false);
        notifyDataSetChanged();
    }

    public void removeEmergencyContact(int index) {
        mEmergencyContactList.remove(index);
        // index is an int, so ArrayList.remove drops the flag at that position instead of
        // searching for a Boolean value, which keeps both lists aligned.
        if (selected != null)
            selected.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Edit mode adds one row for the add entry but caps the count at four: 0 contacts give 1
        // row, 3 give 4, and 4 give min(5, 4) = 4 with no add row.
        if (!toggleOption)
            return Math.min(mEmergencyContactList.size() + 1, 4);
        else
            return mEmergencyContactList.size();

    }

    @Override
    public EmergencyContact getItem(int i) {
        return super.getItem(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_emergency_contact, parent, false);
        }
        RelativeLayout addEmergContactLayout = view.findViewById(R.id.add_contact);
        RelativeLayout viewContactLayout = view.findViewById(R.id.view_contact);
        TextView addContactText = view.findViewById(R.id.add_contact_text);
        TextView contactName = view.findViewById(R.id.contact_name);
        TextView contactTxt = view.findViewById(R.id.contact_phone);
        ImageView addContactImage = view.findViewById(R.id.add_contact_image);
        ImageView removeContactImage = view.findViewById(R.id.remove_contact_image);
        ImageView toggleContactImage = view.findViewById(R.id.toggle_contact_image);

        if (!toggleOption) {
            // The row just past the last contact is the add row, labelled with the next number;
            // with 2 contacts, row 2 reads Emergency Contact 3.
            if (i == mEmergencyContactList.size()) {
                addEmergContactLayout.setVisibility(View.VISIBLE);
                viewContactLayout.setVisibility(View.GONE);
                addContactText.setText("Emergency Contact " + (i + 1));
            } else {
                addEmergContactLayout.setVisibility(View.GONE);
                viewContactLayout.setVisibility(View.VISIBLE);
                contactName.setText(mEmergencyContactList.get(i).getContactName());
                contactTxt.setText(mEmergencyContactList.get(i).getContactNum());
            }
            addContactImage.setOnClickListener(v -> mSelectOptionCallback.onAddClicked());
            addEmergContactLayout.setOnClickListener(v -> mSelectOptionCallback.onAddClicked());
            viewContactLayout.setClickable(false);
            // The lambdas capture i, so remove reports the position this view was last bound to.
            removeContactImage.setOnClickListener(v -> mSelectOptionCallback.onRemoveClicked(i));
            toggleContactImage.setVisibility(View.GONE);
        } else {
            addEmergContactLayout.setVisibility(View.GONE);
            viewContactLayout.setVisibility(View.VISIBLE);
            contactName.setText(mEmergencyContactList.get(i).getContactName());
            contactTxt.setText(mEmergencyContactList.get(i).getContactNum());
            removeContactImage.setVisibility(View.GONE);
            toggleContactImage.setVisibility(View.VISIBLE);
            // When the flags are null, the icon shows as unselected.
            toggleContactImage.setSelected(selected != null && selected.get(i));
            viewContactLayout.setOnClickListener(v -> {
                // The icon is flipped here and the flag in toggleListItem, so both change without
                // a redraw.
                if (toggleContactImage.isSelected())
                    toggleContactImage.setSelected(false);
                else
                    toggleContactImage.setSelected(true);
                toggleListItem(i);
            });
        }


        return view;
    }

    private void toggleListItem(int pos) {
        selected.set(pos, !selected.get(pos)); // toggle checked state
        mSelectToggleCallback.onContactToggle(pos);
    }
}
