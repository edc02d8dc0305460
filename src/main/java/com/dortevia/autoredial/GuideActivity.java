/*
 * Runs a paged walkthrough. onCreate reads an optional onMenu flag, initViews builds one GuidePage
 * per step and records the last index, and setupPager attaches the pages to a ViewPager with a row
 * of indicator dots. Selecting a page moves the highlighted dot and switches between skip/next and
 * done. Skip or done marks the first run complete in Prefs and closes the activity. initViews must
 * run before setupPager, which relies on guideItems and lastIndex.
 */
package com.dortevia.autoredial;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GuideActivity extends Activity implements View.OnClickListener {

    private Button skipButton;
    private Button doneButton;
    private ImageButton nextButton;

    private int lastIndex;
    private int selectedIndex;
    /**
     * Index of the dot currently highlighted; onPageSelected turns it off before highlighting the
     * new one.
     */
    private int currentPage = 0;

    private ArrayList<GuidePage> guideItems = null;

    private ViewPager pager = null;

    private LinearLayout indicatorLayout = null;

    /**
     * True only when the launching intent carried onMenu=true; it decides whether back works.
     */
    private boolean fromMenu = false;

    private void initViews() {
        skipButton = findView(R.id.btn_guide_skip);
        doneButton  = findView(R.id.btn_guide_done);
        nextButton = findView(R.id.btn_guide_next);
        skipButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        guideItems = new ArrayList<>();

        int pageCount = GuidePage.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            GuidePage p = GuidePage.forStep(this, i);
            guideItems.add(p);
        }
        selectedIndex = 0;
        // With 4 pages lastIndex is 3, which fixes both the dot count and the page that swaps in
        // the done button.
        lastIndex = pageCount - 1;
    }

    /**
     * Takes View visibility constants and skips setVisibility for any button already in the
     * requested state.
     */
    private void updateButtons(int skip, int done, int next) {
        if (skipButton.getVisibility() != skip)
            skipButton.setVisibility(skip);
        if (doneButton.getVisibility() != done)
            doneButton.setVisibility(done);
        if (nextButton.getVisibility() != next)
            nextButton.setVisibility(next);
    }

    private void setupPager() {
        pager = findView(R.id.help_pager_layout);
        GuidePagerAdapter adapter = new GuidePagerAdapter(guideItems);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Pages beyond lastIndex are ignored, which leaves dots, buttons and currentPage
                // unchanged.
                if(i <= lastIndex) {
                    View v = indicatorLayout.getChildAt(currentPage);
                    if(v != null) {
                        v.setBackgroundResource(R.drawable.view_pager_step_off);
                        v.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
                    }
                    v = indicatorLayout.getChildAt(i);
                    if(v != null) {
                        v.setBackgroundResource(R.drawable.view_pager_step_on);
                        v.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimaryDark));
                    }
                    // On the last page only done shows. On any other page skip and next show and
                    // done is hidden.
                    if (i == lastIndex) {
                        GuideActivity.this.updateButtons(View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                    } else {
                        GuideActivity.this.updateButtons(View.VISIBLE, View.INVISIBLE, View.VISIBLE);
                    }
                    currentPage = i;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        indicatorLayout = findView(R.id.ll_guide_indicator);
        // One dimension serves as each dot's width, height and right margin, so the dots are
        // square and spaced one dot apart.
        int dot_size = getResources().getDimensionPixelSize(R.dimen.help_pageindicator_dot_gap);
        // lastIndex + 1 dots are created, one per page. Dot selectedIndex starts highlighted,
        // matching currentPage 0.
        for (int i = 0; i < lastIndex + 1; i++) {
            ImageView dot = new ImageView(this);
            dot.setAdjustViewBounds(true);
            dot.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dot_size, dot_size);
            if(i == selectedIndex) {
                dot.setBackgroundResource(R.drawable.view_pager_step_on);
                dot.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimaryDark));
            } else {
                dot.setBackgroundResource(R.drawable.view_pager_step_off);
                dot.setBackgroundTintList(getResources().getColorStateList(R.color.colorPrimary));
            }
            lp.rightMargin = dot_size;
            dot.setLayoutParams(lp);
            indicatorLayout.addView(dot);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) super.findViewById(id);
    }

    @Override
    public void onBackPressed() {
        // Without the menu flag back does nothing, so the guide can only be left through skip or
        // done.
        if(fromMenu)
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(skipButton) || view.equals(doneButton)) {
            // The first-run flag is written only while it is still pending, so later visits do not
            // rewrite the preference.
            if (Prefs.isFirstRun(this.getApplicationContext())) {
                Prefs.setFirstRunDone(this.getApplicationContext());
            }
            finish();
        } else if (view.equals(nextButton)) {
            // The bound keeps the index passed to pager.setCurrentItem within the pages.
            int cp = pager.getCurrentItem();
            if (cp < lastIndex)
                pager.setCurrentItem(cp + 1, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.getBoolean("onMenu", false)) {
                fromMenu = true;
            }
        }

        initViews();
        setupPager();
    }
}
