/*
 * Lists the news of one category, named by the type argument, fetched from the server each time
 * the view is created. The title argument goes to the custom action bar. Tapping a row logs an
 * analytics event and opens the article in a WebViewFragment with a back-stack entry. Click
 * positions index into the data field, so it has to be the same list the adapter was given.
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

import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.NewsMoreAdapter;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsMoreFragment extends Fragment {

    RecyclerView recyclerView;
    NewsMoreAdapter newsMoreAdapter;
    FragmentManager fragmentManager;
    CircularProgressView spinner;
    LoadingSpinner loadingSpinner;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String TYPE = "type";
    private static final String TITLE = "title";

    private String type;
    private String title;
    /**
     * Replaced as a whole on a successful fetch. The click handler reads it by position.
     */
    ArrayList<News> data = new ArrayList<>();

    /**
     * type becomes the last path segment of the request, so a category id 12 from the home screen
     * makes the path end in /news/12.
     */
    public static NewsMoreFragment newInstance(String type, String title) {
        NewsMoreFragment fragment = new NewsMoreFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume fetches this object again if it is still null here.
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        if (getArguments() != null) {
            type = getArguments().getString(TYPE);
            title = getArguments().getString(TITLE);
        }
        fragmentManager = getActivity().getSupportFragmentManager();
        this.newsMoreAdapter = new NewsMoreAdapter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_news_more, container, false);

        this.recyclerView = view.findViewById(R.id.recycler_news);
        this.spinner = view.findViewById(R.id.quick_spinner);

        CustomActionBar actionBar = new CustomActionBar(view, getActivity());
        // title is null when the fragment was created without arguments.
        actionBar.setTitle(title);

        loadingSpinner = new LoadingSpinner(this.recyclerView, this.spinner);
        loadingSpinner.loading();

        setupList();

        // Runs on every onCreateView, so returning to this screen from the back stack fetches the
        // list again.
        getNews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }

        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "News list screen");
    }

    private void setupList() {
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.newsMoreAdapter);
        this.recyclerView.addOnItemTouchListener(
                new OnTouchRecyclerItem(getActivity(), recyclerView, new OnTouchRecyclerItem.ClickListener() {
                    @Override
                    public void onClick(View view, final int pos) {
                        Utils.GATracker(mFirebaseAnalytics, "News", "Watch");

                        // The adapter position is used directly as an index, so rows and data must
                        // be in the same order.
                        News news = data.get(pos);

                        Fragment fragment = WebViewFragment.newInstance(news.getUrl(), news.getTitle());
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                .addToBackStack(null)
                                .replace(R.id.fragment_new_more, fragment)
                                .commit();
                    }

                    @Override
                    public void onLongClick(View view, int pos) {

                    }
                })
        );
    }

    private void getNews() {
        // url để lấy danh sách tin tức
        final String url = "https://panel.example/public/api/news/" + type;

        // Lấy thông tin về new mới nhất
        Requestor.get(url, null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The spinner is hidden before parsing, so a parse failure leaves the previous or
                // empty list visible.
                loadingSpinner.loaded();
                try {
                    JSONArray jsonData = jsonObject.getJSONArray("data");
                    data = Parser.parseNews(jsonData);
                    newsMoreAdapter.setData(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // On a network error the spinner is hidden, and no message is shown.
                loadingSpinner.loaded();
            }
        });
    }
}
