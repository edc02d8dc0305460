/*
 * Adapts a list of GuidePage objects to a ViewPager. instantiateItem inflates one page view from
 * the page's resources, adds it to the pager and returns that same view as the page key.
 * isViewFromObject matches by identity and destroyItem removes that view, so each page view exists
 * only while the pager keeps it.
 */
package com.dortevia.autoredial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuidePagerAdapter extends PagerAdapter {

    private ArrayList<GuidePage> pages;

    public GuidePagerAdapter(ArrayList<GuidePage> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Fills an inflated page layout, null-checking each lookup, so a layout that lacks one of the
     * three ids still yields a page.
     */
    protected View createPageView(Context context, int titleRes, int contentRes, int imageRes, int backgroundColorRes) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.guide_page_layout, null);

        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.guide_title);
            if (title != null) {
                title.setText(titleRes);
            }

            ImageView image = (ImageView) view.findViewById(R.id.guide_image);
            // An image id of 0 hides the image, and a drawable that resolves to null also hides it
            // instead of showing an empty image.
            if (image != null && imageRes != 0) {
                Drawable drawable = context.getDrawable(imageRes);
                if (drawable != null) {
                    image.setImageDrawable(drawable);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
            else if(image != null && imageRes == 0){
                image.setVisibility(View.GONE);
            }
            TextView content = (TextView) view.findViewById(R.id.guide_content);
            if (content != null) {
                content.setText(contentRes);
            }

            // Tints the page root with the page's color resource and renders it in a hardware
            // layer.
            view.setBackgroundTintList(context.getResources().getColorStateList(backgroundColorRes));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        return view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Context context = container.getContext();
        if (context != null) {
            GuidePage page = pages.get(position);
            View view = createPageView(context, page.titleRes, page.contentRes, page.imageRes, page.backgroundColorRes);
            if (view != null) {
                // The cast assumes the container is a ViewPager; any other ViewGroup would throw
                // ClassCastException here.
                ViewPager viewPager = (ViewPager) container;
                viewPager.addView(view);
                return view;
            }
        }

        // Reached when the container has no context or inflation returned null, and no view is
        // added for that position.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
