/*
 * Builds one scrolling news screen from three lists: a banner slider at row 0, then for each news
 * category a header row followed by either its news rows or a single no-data row. setData replaces
 * the lists and redraws. getItemCount then recomputes where the headers and no-data rows fall, and
 * getItemViewType and onBindViewHolder read those positions, so the count must be taken before any
 * type or bind is asked for. News rows find their entry in data by subtracting the rows above
 * them, and cache that index in mapItems. The slider row starts a Handler loop that advances the
 * banners every five seconds until stopSliding is set.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.GroupHeaderHolder;
import com.welnelio.yimresearch.extras.NoDataHolder;
import com.welnelio.yimresearch.pojo.Banner;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.pojo.NewsCategory;
import com.welnelio.yimresearch.requestors.LoadImage;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Milliseconds between automatic slider steps, used for the first step and for each
     * rescheduled one.
     */
    private final long ANIM_VIEWPAGER_DELAY = 5000;
    private final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 10000;
    private Handler handler;
    private Runnable animateViewPager;
    private boolean isOnClick;
    /**
     * View-type codes that getItemViewType returns and that row creation and binding switch on.
     */
    public static final int TYPE_TOP = 0;
    public static final int TYPE_GROUP_HEADER = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_NO_DATA = 3;

    Context context;
    FragmentManager fragmentManager;
    LayoutInflater inflater;
    ImageSliderAdapter mSliderAdapter;
    ViewPager mViewPager;
    public ArrayList<News> data = new ArrayList<>();
    /**
     * Adapter positions of the category headers and, in noDataPos, of the no-data rows;
     * getItemCount rebuilds both on every call.
     */
    public ArrayList<Integer> groupPosition;
    ArrayList<Integer> noDataPos;
    /**
     * Maps adapter position to index in data for news rows already bound; setData empties it
     * through reset so stale indexes are not reused.
     */
    public HashMap<Integer, Integer> mapItems = new HashMap<>();
    String[] arrGroupHeader;
    int[] arrGroupIcon = new int[]{R.drawable.ic_news, R.drawable.ic_report};
    int real_item_pos = 0;
    ArrayList<Banner> banners = new ArrayList<>();
    ArrayList<News> newses = new ArrayList<>();
    ArrayList<NewsCategory> newsCategories = new ArrayList<>();
    ArrayList<News> reports = new ArrayList<>();

    public NewsAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        arrGroupHeader = context.getResources().getStringArray(R.array.news);

        mSliderAdapter = new ImageSliderAdapter(context, fragmentManager);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rows line up only when the categories' getSize values add up to the number of news entries,
     * because the header positions come from those sizes while getItemCount adds one row per news
     * entry.
     */
    public void setData(ArrayList<Banner> bannersList, ArrayList<News> newsesList, ArrayList<NewsCategory> newsCategoriesList) {
        reset();

        // These three fields hold the caller's lists themselves, while data below is a new list
        // filled with the news in order.
        newses = newsesList;
        newsCategories = newsCategoriesList;
        banners = bannersList;

        if (mSliderAdapter == null) {
            mSliderAdapter = new ImageSliderAdapter(context, fragmentManager);
        }
        mSliderAdapter.setImage(banners);

        data.addAll(newses);
        real_item_pos = 0;

        notifyDataSetChanged();
    }

    private void reset() {
        banners = new ArrayList<>();
        newses = new ArrayList<>();
        newsCategories = new ArrayList<>();
        data = new ArrayList<>();
        groupPosition = new ArrayList<>();
        noDataPos = new ArrayList<>();
        mapItems = new HashMap<>();
        real_item_pos = 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // The four cases cover every value getItemViewType returns.
        switch (viewType) {
            case TYPE_GROUP_HEADER:
                view = inflater.inflate(R.layout.item_group_header_see_more, parent, false);
                viewHolder = new GroupHeaderHolder(view);
                break;
            case TYPE_ITEM:
                view = inflater.inflate(R.layout.item_news, parent, false);
                viewHolder = new ItemHolder(view);
                break;
            case TYPE_NO_DATA:
                view = inflater.inflate(R.layout.item_no_data, parent, false);
                viewHolder = new NoDataHolder(view);
                break;
            case TYPE_TOP:
                view = inflater.inflate(R.layout.item_news_slider, parent, false);
                viewHolder = new SliderHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_GROUP_HEADER:
                // With no categories, the header at position 1 keeps its inflated look, since
                // there is no name to show.
                if(newsCategories.size() != 0){
                    GroupHeaderHolder itemHolder = (GroupHeaderHolder) holder;
                    // A header's rank among the group positions picks its category: headers at 1,
                    // 5 and 7 map to categories 0, 1 and 2.
                    int group_position = groupPosition.indexOf(position);
                    String category = newsCategories.get(group_position).getName().trim();
                    itemHolder.title.setText(category);
                    itemHolder.icon.setVisibility(View.VISIBLE);
                    // Every category header uses the first icon.
                    itemHolder.icon.setImageResource(arrGroupIcon[0]);
                }
                break;
            case TYPE_ITEM:
                ItemHolder itemHolder = (ItemHolder) holder;
                News obj;
                // The first time a position is bound its data index is counted from the position,
                // less the slider and the header and no-data rows above it; later binds of that
                // position reuse the stored index.
                if (mapItems.containsKey(position)) {
                    obj = data.get(mapItems.get(position));
                } else {
                    // For categories of sizes 3, 0 and 2, the headers sit at 1, 5 and 7 and a
                    // no-data row at 6. Position 9 starts at 8, loses 3 for the headers and 1 for
                    // the no-data row, and gives data index 4.
                    int index = position - 1;
                    for (int p : groupPosition) if (p < position) index--;
                    for (int p : noDataPos) if (p < position) index--;
                    obj = data.get(index);
                    mapItems.put(position, index);
                }
                itemHolder.title.setText(obj.getTitle());
                itemHolder.date.setText(obj.getDateString("dd/MM/yyyy"));
                LoadImage.load(obj.getImage(),itemHolder.image , R.drawable.ic_vinaresearch);
                break;
            case TYPE_NO_DATA:
                NoDataHolder noDataHolder = (NoDataHolder) holder;
                noDataHolder.message.setText(context.getString(R.string.message_no_data));
                break;
            // The slider is wired when its holder is created, so binding has nothing to do.
            case TYPE_TOP:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counting also rebuilds the position lists, so the layout follows the current categories
        // each time RecyclerView asks for the size.
        groupPosition = new ArrayList<>();
        noDataPos = new ArrayList<>();
        // The first header always sits right under the slider at position 1, even when there are
        // no categories.
        groupPosition.add(1);
        int pos = 1;
        for (int i = 0; i < newsCategories.size(); i++) {
            int count = newsCategories.get(i).getSize();
            // An empty category takes one no-data row in place of its items.
            if (count == 0) {
                pos++;
                noDataPos.add(pos);
            } else {
                pos += count;
            }
            // A header follows each category except the last, on the row after its items.
            if (i < newsCategories.size() - 1) groupPosition.add(++pos);
        }
        // Example: sizes 3, 0 and 2 with five news give 3 headers, 1 no-data row, 5 news rows and
        // the slider, 10 rows in all.
        return groupPosition.size() + noDataPos.size() + newses.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_TOP;
        else {
            // No-data positions are checked before headers; the two lists cannot share a position,
            // because pos advances before each one is added.
            if (noDataPos.contains(position))
                return TYPE_NO_DATA;

            else if (groupPosition.contains(position)) {
                return TYPE_GROUP_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }
    }

    /**
     * Holder for the row-0 slider; creating it wires the ViewPager and restarts the auto-advance
     * loop.
     */
    class SliderHolder extends RecyclerView.ViewHolder {

        public SliderHolder(@NonNull View itemView) {
            super(itemView);
            setupSlider(itemView);
        }
    }

    private void setupSlider(View view) {

        mViewPager = view.findViewById(R.id.home_image_slider);
        if (mViewPager != null) {
            // Keeps two pages alive on each side of the current banner.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setAdapter(mSliderAdapter);
            // A slider made again ends the ticks of the one before, so one loop turns it.
            if (handler != null) handler.removeCallbacks(animateViewPager);
            // Clearing the flag lets a loop that was stopped earlier run again on the new slider.
            stopSliding = false;
            // Builds a fresh Handler and Runnable; the Handler is tied to the looper of the thread
            // that creates the holder.
            runnable(banners.size());
            // The first step comes five seconds after the slider is built.
            handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
        }
    }

    /**
     * The banner count is read at each tick. After the last banner it jumps to the first without
     * animation; other steps animate. Each tick reschedules itself.
     */
    private void runnable(final int size) {
        handler = new Handler();
        animateViewPager = new Runnable() {
            public void run() {
                // Once stopSliding is set, a tick neither moves the pager nor reposts itself, so
                // the loop ends until setupSlider runs again.
                if (!stopSliding) {
                    if (mViewPager.getCurrentItem() == banners.size() - 1) {
                        mViewPager.setCurrentItem(0);
                    } else {
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                    }
                    handler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);

                }
            }
        };
    }

    /**
     * Set from outside to halt automatic sliding; setupSlider clears it again.
     */
    public boolean stopSliding = false;

    /**
     * Holder for a news row; it looks up the title, date and image views once, when the row is
     * inflated.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        TextView title, date;
        ImageView image;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_title);
            date = itemView.findViewById(R.id.news_date);
            image = itemView.findViewById(R.id.news_image);
        }
    }
}
