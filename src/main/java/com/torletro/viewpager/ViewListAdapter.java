/*
 * Serves a pager from a list of already-built views, where each position is simply the view at
 * that index in the list. instantiateItem attaches that view to the pager and returns it as the
 * page key, destroyItem detaches it, and isViewFromObject is an identity check. Optional
 * per-position width weights default to 1 when unset, and clearViews drops both the views and the
 * weights.
 */
package com.torletro.viewpager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

/**
 * Implement PagerAdapter using Views
 */
public final class ViewListAdapter extends PagerAdapter {
    public ArrayList<View> views = new ArrayList<View>();
    private SparseArray<Float> pageWeights = new SparseArray<Float>();

    public final void addView(View view) {
        this.views.add(view);
    }

    public final void clearViews() {
        this.views.clear();
        this.pageWeights.clear();
    }

    public final void setPageWeight(int position, float weight) {
        this.pageWeights.put(position, weight);
    }

    @Override
    public final float getPageWidth(int position) {
        Float weight = this.pageWeights.get(position);
        return weight != null ? weight : 1f;
    }

    @Override
    public final int getItemPosition(Object object) {
        int i = this.views.indexOf(object);
        // A view no longer in the list reports POSITION_NONE, so the pager drops it on the next
        // data change; otherwise it keeps its index.
        return i == -1 ? POSITION_NONE : i;
    }

    @Override
    public final int getCount() {
        return views.size();
    }

    @Override
    public final Object instantiateItem(View container, int position) {
        final View view = views.get(position);
        ((ViewPager)container).addView(view, 0);
        return view;
    }

    @Override
    public final void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);

    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == (View)object;
    }
}
