/*
 * Supplies the pages of a tabbed pager: one page per string in the quick_types array, titled with
 * that string, each a QuickSurveyListFragment built for its page index.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.fragments.QuickSurveyListFragment;

/**
 * Load fragment QuickSurveyListFragment
 */

public class QuickTypesViewPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] tabs;

    public QuickTypesViewPagerAdapter(Context ctx, FragmentManager fm) {
        super(fm);
        tabs =  ctx.getResources().getStringArray(R.array.quick_types);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment for the page index it is given.
        return QuickSurveyListFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // The page count follows the length of the string array, so adding a type there adds a
        // tab.
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }
}
