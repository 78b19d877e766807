/*
 * Drives a tabbed pager with one page per entry in the tabs_title array. Position 0 gets a fresh
 * QSAnswerFragment and position 1 a fresh QSResultFragment. setData stores a QQuestion and calls
 * notifyDataSetChanged. That makes the pager call getItemPosition for each live fragment, and
 * getItemPosition is where the fragment is handed the new data through its update method.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.fragments.QSAnswerFragment;
import com.welnelio.yimresearch.fragments.QSResultFragment;
import com.welnelio.yimresearch.pojo.QQuestion;

public class DoQuickViewPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Page positions checked in getItem.
     */
    private static final int QUESTION = 0;
    private static final int ANSWER = 1;

    /**
     * Stays null until setData, and the fragments are not updated while it is null.
     */
    private QQuestion qQuestion;
    private final String[] tabs;

    public DoQuickViewPagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);
        tabs = context.getResources().getStringArray(R.array.tabs_title);

    }

    /**
     * notifyDataSetChanged makes the pager call getItemPosition on each attached fragment, and
     * that call delivers the data.
     */
    public void setData(QQuestion data)
    {
        this.qQuestion = data;
        notifyDataSetChanged();
    }
    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case QUESTION:
               return QSAnswerFragment.newInstance();

            case ANSWER:
                return QSResultFragment.newInstance();
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return tabs.length;
    }

    /**
     * The object is cast to whichever of the two fragment classes it is, then given the current
     * question; the default result keeps the existing fragments rather than recreating them.
     */
    @Override
    public int getItemPosition(@NonNull Object object)
    {
        QSAnswerFragment questionFragment = null;
        QSResultFragment answerFragment = null;
        if (object instanceof QSAnswerFragment)
            questionFragment = (QSAnswerFragment) object;
        if (object instanceof QSResultFragment)
            answerFragment = (QSResultFragment) object;

        if (questionFragment != null && qQuestion != null)
            questionFragment.update (qQuestion);

        if (answerFragment != null && qQuestion != null)
            answerFragment.update(qQuestion);

        return super.getItemPosition(object);
    }

    /**
     * Titles come from the same array that sets the page count.
     */
    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabs[position];
    }
}
