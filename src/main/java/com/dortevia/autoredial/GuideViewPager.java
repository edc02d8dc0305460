/*
 * A ViewPager subclass that only forwards the two standard constructors and adds no behavior of
 * its own.
 */
package com.dortevia.autoredial;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GuideViewPager extends ViewPager {

    public GuideViewPager(Context context) {
        super(context);
    }

    public GuideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
