/*
 * Builds one walkthrough page per CorporateWalkthrough item, showing its title and text, with the
 * background and foreground images loaded by Picasso. The layout inflater and context are
 * field-injected, so the adapter must come from the injector before any page is built. swapData
 * supplies the list and refreshes the pager. getCount reports zero until a list is set.
 */
package com.calnovo.customer.components.corporate_pass.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.R;
import com.calnovo.customer.models.CorporateWalkthrough;

import java.util.List;

public class WalkthroughAdapter extends PagerAdapter {

    @Inject
    private LayoutInflater layoutInflater;

    @Inject
    private Context context;

    private List<CorporateWalkthrough> walkthroughList;

    public void swapData(@NonNull List<CorporateWalkthrough> list) {
        this.walkthroughList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return walkthroughList != null ? walkthroughList.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view as the page's key object, so comparing
        // identity is enough to match a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = layoutInflater.inflate(R.layout.item_corporate_pass_walkthrough, container, false);

        final ImageView background = (ImageView) view.findViewById(R.id.background);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView text = (TextView) view.findViewById(R.id.text);
        final ImageView image = (ImageView) view.findViewById(R.id.image);

        final CorporateWalkthrough item = walkthroughList.get(position);

        title.setText(item.getTitle());
        text.setText(item.getText());

        Picasso.with(context).load(item.getBackground()).into(background);
        Picasso.with(context).load(item.getImage()).into(image);

        // The pager expects instantiateItem to attach the page to the container itself, and
        // destroyItem later removes that same view.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is the same text the page shows in its title view.
        return walkthroughList.get(position).getTitle();
    }
}
