/*
 * Feeds a pager of banner pages, one ImageSliderFragment per Banner, built from the banner's
 * image, link and name. setImage replaces the list and refreshes the pager.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welnelio.yimresearch.fragments.ImageSliderFragment;
import com.welnelio.yimresearch.pojo.Banner;

import java.util.ArrayList;

public class ImageSliderAdapter extends FragmentStatePagerAdapter
{
    ArrayList<Banner> banners = new ArrayList<>();
    public ImageSliderAdapter(Context context, FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    public void setImage(ArrayList<Banner> banners)
    {
        this.banners = banners;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position)
    {
        // Returns no fragment when there are no banners; getCount is then 0, so no page is
        // requested.
        if(banners.size() <= 0) return null;
        Banner banner = banners.get(position);
        // "?fromApp" is appended directly to whatever link the banner holds.
        return ImageSliderFragment.newInstance(banner.getImage(), banner.getLink() + "?fromApp", banner.getName());
    }

    @Override
    public int getCount()
    {
        return banners.size();
    }
}
