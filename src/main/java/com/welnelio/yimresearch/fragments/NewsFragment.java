/*
 * Shows the home screen with banners and news grouped by category. onCreateView first fills the
 * adapter from the local database. It then calls getData when no sync time is stored or the stored
 * time has passed, and pull-to-refresh also calls getData. A successful fetch replaces the lists,
 * writes them to the three database tables, hands them to the adapter and stores a sync time six
 * hours ahead, so opening the screen before then skips the fetch. Taps on category headers open
 * NewsMoreFragment and taps on items open WebViewFragment, both resolved through the adapter's
 * position maps.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.NewsAdapter;
import com.welnelio.yimresearch.database.DBBanner;
import com.welnelio.yimresearch.database.DBCategoryData;
import com.welnelio.yimresearch.database.DBHomeData;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.pojo.Banner;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.pojo.NewsCategory;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    NewsAdapter newsAdapter;
    FragmentManager fragmentManager;
    CircularProgressView spinner;
    LoadingSpinner loadingSpinner;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Preference key for the next time a fetch is due, written by getData in dateFormat's pattern.
     */
    final String SYNC_TIME = "sync_time";

    ArrayList<News> newses = new ArrayList<>();
    /**
     * Besides feeding the adapter, this list is read by the header click handler, which maps a
     * group index to a category id and name.
     */
    ArrayList<NewsCategory> newsCategories = new ArrayList<>();
    ArrayList<Banner> banners = new ArrayList<>();

    DBHomeData dbHomeData = new DBHomeData();
    DBCategoryData dbCategoryData = new DBCategoryData();
    DBBanner dbBanner = new DBBanner();
    /**
     * This pattern is shared by the read in onCreateView and the write in getData, so the stored
     * text always parses with it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate, not per view. onDestroyView therefore only stops its
        // slider rather than discarding it.
        fragmentManager = getActivity().getSupportFragmentManager();
        newsAdapter = new NewsAdapter(getActivity(), fragmentManager);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        this.refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        this.recyclerView = view.findViewById(R.id.recycler_news);
        this.spinner = view.findViewById(R.id.quick_spinner);
        loadingSpinner = new LoadingSpinner(this.recyclerView, this.spinner);
        // The spinner stays until getDataFromLocalDB finds cached data or the network call
        // answers.
        loadingSpinner.loading();

        setupList();

        // Reading the cache first lets the screen show the previous data while a fetch is still
        // pending.
        getDataFromLocalDB();

        String strDate = MyApplication.readFromPreferences(MyApplication.getAppContext(), SYNC_TIME, "");

        Calendar currentDate = Calendar.getInstance();

        Calendar synchDate = Calendar.getInstance();
        synchDate = strDate == "" ? null : synchDate;
        // Parsing with a ParsePosition reports failure by returning null instead of throwing
        // ParseException.
        if (synchDate != null) synchDate.setTime(dateFormat.parse(strDate, new ParsePosition(0)));

        // A fetch happens when no sync time is stored or when now is past it. For example, after a
        // fetch at 09:00 the stored time is 15:00, so opening at 12:00 uses only the cache and
        // opening at 16:00 fetches.
        if (synchDate == null) {
            getData();
        } else if (synchDate.before(currentDate)) {
            getData();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }

        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Home screen");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner slider of the view that goes stops turning.
        newsAdapter.stopSliding = true;
    }

    private void setupList() {
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.newsAdapter);
        this.recyclerView.addOnItemTouchListener(
                new OnTouchRecyclerItem(getActivity(), recyclerView, new OnTouchRecyclerItem.ClickListener() {
                    @Override
                    public void onClick(View view, int pos) {
                        Fragment fragment;
                        // Positions are adapter positions, which include banners and headers, so
                        // the view type decides what a tap means.
                        int viewType = newsAdapter.getItemViewType(pos);

                        switch (viewType) {
                            // Header of a news category
                            case NewsAdapter.TYPE_GROUP_HEADER:
                                // groupPosition holds the adapter positions of the headers in
                                // order, and indexOf turns a header's position into an index into
                                // newsCategories. For example, with headers at 1 and 5, a tap at 5
                                // gives group 1. This relies on newsCategories being in the same
                                // order as the adapter's groups.
                                int groupPosition = newsAdapter.groupPosition.indexOf(pos);
                                String title = newsCategories.get(groupPosition).getName();

                                fragment = NewsMoreFragment.newInstance(String.valueOf(newsCategories.get(groupPosition).getId()), title);
                                if (fragment != null) {
                                    fragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                            .replace(R.id.fragment_outer, fragment)
                                            .commit();
                                }
                                break;

                            // Single news item
                            case NewsAdapter.TYPE_ITEM:
                                // mapItems maps an item's adapter position to its index in the
                                // adapter's data. A position missing from the map does nothing.
                                if (newsAdapter.mapItems.containsKey(pos)) {
                                    int index = newsAdapter.mapItems.get(pos);
                                    News news = newsAdapter.data.get(index);
                                    fragment = WebViewFragment.newInstance(news.getUrl(), news.getTitle());
                                    fragmentManager.beginTransaction()
                                            .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                            .addToBackStack(null)
                                            .replace(R.id.fragment_outer, fragment)
                                            .commit();
                                    break;
                                }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int pos) {

                    }
                })
        );
    }

    private void getData() {
        String url = "https://panel.example/public/api/extra/home";
        Requestor.get(url, null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // The spinner is hidden as soon as any successful response arrives, before
                    // parsing.
                    loadingSpinner.loaded();

                    JSONObject objectNews = jsonObject.getJSONObject("news");

                    // Each key of the "news" object is a numeric category id whose value holds a
                    // "name" and a "news" array. Each category keeps the count of its items next
                    // to the flat newses list. For example, categories with 3 and 2 items give a
                    // flat list of 5.
                    Iterator<String> keys = objectNews.keys();

                    // Fresh lists make a refresh replace the old data rather than append to it.
                    newses = new ArrayList<News>();
                    newsCategories = new ArrayList<NewsCategory>();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject object = objectNews.getJSONObject(key);
                        JSONArray array = object.getJSONArray("news");
                        ArrayList<News> newsForCategory = Parser.parseNews(array);
                        NewsCategory category = new NewsCategory(Integer.parseInt(key), newsForCategory.size(), object.getString("name"));
                        newsCategories.add(category);
                        newses.addAll(newsForCategory);
                    }

                    JSONArray arrayBanner = jsonObject.getJSONArray("banner");
                    banners = Parser.parseBanners(arrayBanner);

                    // The same argument 2 is passed to getData in getDataFromLocalDB, so writes
                    // and reads use the same value.
                    dbHomeData.insert(newses, 2);
                    dbCategoryData.insert(newsCategories);
                    dbBanner.insert(banners);
                    newsAdapter.setData(banners, newses, newsCategories);

                    Calendar calendar = Calendar.getInstance();
                    // Marks the next fetch as due six hours after this successful one.
                    calendar.add(Calendar.HOUR, 6);

                    String strDate = dateFormat.format(calendar.getTime());

                    MyApplication.saveToPreferences(MyApplication.getAppContext(), SYNC_TIME, strDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    loadingSpinner.loaded();
                }
                // Ends the pull-to-refresh indicator whether parsing succeeded or not.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(VolleyError volleyError) {
                loadingSpinner.loaded();
                refreshLayout.setRefreshing(false);
                // The fragment may already be detached when the error arrives, and then getContext
                // is null.
                if (getContext() != null) {
                    L.t(getContext(), getString(R.string.error_no_connection));
                }
            }
        });
    }

    /**
     * Shows the cached data only when both news and banners are non-empty; otherwise the spinner
     * keeps running until getData answers. The local news and banner lists shadow the fields, but
     * newsCategories is also assigned to the field, so header taps can resolve before any fetch.
     */
    private void getDataFromLocalDB() {
        try {
          ArrayList<News> newses = dbHomeData.getData(2);
          ArrayList<NewsCategory> newsCategories = this.newsCategories= dbCategoryData.getData();
          ArrayList<Banner> banners = dbBanner.getData(-1, 0);

          if (newses.size() > 0 && banners.size() > 0) {
            newsAdapter.setData(banners, newses, newsCategories);
            loadingSpinner.loaded();
          }
        } catch (ParseException e) {
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
          getData();
        }
    }
}
