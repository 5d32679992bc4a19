/*
 * Feeds an expandable list of FAQs in which each question is a group and its answer is the single
 * child. Group and child views are inflated fresh on every call and filled from the Faq at the
 * group position; the convertView passed in is not reused.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.Faq;

import java.util.List;

public class FaqsExpandableListAdapter extends BaseExpandableListAdapter {
    private List<Faq> questionAnsList;
    private Context mContext;
    /**
     * Set through setParentViewCLickedPosition; -1 until then.
     */
    private int clickedPosition = -1;

    public FaqsExpandableListAdapter(Context context, List<Faq> questionAnsList) {
        this.mContext = context;
        this.questionAnsList = questionAnsList;
    }


    @Override
    public int getGroupCount() {
        return questionAnsList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per group: the answer.
        return 1;
    }

    public void setParentViewCLickedPosition(int position) {
        clickedPosition = position;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the position itself, not the Faq; getChild does the same with the child
        // position.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, so an id does not stay with its item if the list changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.item_faqs_parent, parent, false);
        TextView ques = (TextView) convertView
                .findViewById(R.id.question_tv);
        ques.setText(questionAnsList.get(groupPosition).getQuestion());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The answer is read from the group's Faq; childPosition is not needed because each group
        // has one child.
        convertView = inflater.inflate(R.layout.item_faqs_child, null, false);
        TextView ans = (TextView) convertView
                .findViewById(R.id.ans_tv);
        ans.setText(questionAnsList.get(groupPosition).getAnswer());

        return convertView;
    }

    /**
     * Answer rows report as not selectable, so the list treats them as disabled and does not
     * report taps on them.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
