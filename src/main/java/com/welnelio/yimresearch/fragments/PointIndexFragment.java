/*
 * Shows the user's point history as a paged list in a RecyclerView, split into survey and game
 * entries that the adapter gets together. getData fetches the page numbered by pageHistory: page 0
 * replaces both lists, later pages are appended, and the counter only advances after a page has
 * been parsed. Two triggers call it: a swipe to refresh, which resets to page 0, and scrolling to
 * the last item while no fetch is running, which isLoading tracks. Each fetch also checks, once
 * per device until it is true, whether the user has a phone number, and caches the answer in
 * preferences.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.PointHistoryAdapter;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.pojo.PointHistory;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointIndexFragment extends Fragment {
    private FirebaseAnalytics mFirebaseAnalytics;
    View mainView;
    ProgressBar progressBar;
    PointHistoryAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    ArrayList<PointHistory> lstFromGame;
    ArrayList<PointHistory> lstFromSurvey;
    /**
     * Number of the next page to request; it starts at 0 and goes up by one after each parsed
     * response, so it also tells onSuccess whether to replace or append.
     */
    int pageHistory = 0;
    /**
     * Set at the start of every fetch and cleared after a parsed page or a network error, so
     * scroll events do not start overlapping requests.
     */
    boolean isLoading = false;

    FragmentManager fragmentManager;

    public static PointIndexFragment newInstance() {
        return new PointIndexFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getActivity().getSupportFragmentManager();
        // The adapter is made once per fragment instance, before any view exists; setup attaches
        // it to the list.
        adapter = new PointHistoryAdapter(getActivity(), fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_point_index, container, false);
        recyclerView = mainView.findViewById(R.id.recycler_point_index);
        refreshLayout = mainView.findViewById(R.id.swipeRefreshLayout);

        // This must follow the findViewById calls, because it uses recyclerView and starts the
        // first fetch with the current page number.
        setup();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to page 0, so the success branch rebuilds both lists instead of appending
                // duplicates of entries already shown.
                pageHistory = 0;
                getData();
            }
        });

        initScrollListener();

        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Exchange - Index screen");
    }

    private void setup() {
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        getData();
    }

    private void getData() {
        isLoading = true;
        // Looked up on every fetch and null-checked before each use, so a layout without this id
        // only loses the spinner.
        progressBar = mainView.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        String url = "https://survey-api.example/public/api/point?page=" + this.pageHistory;
        Requestor.get(url, null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                try {
                    JSONArray arrFormSurvey = response.getJSONArray("fromSurvey");
                    JSONArray arrFormGame = response.getJSONArray("fromGame");
                    // The lists are null until a page 0 response succeeds; appending is still
                    // reached only after such a success, because pageHistory only rises there.
                    if (pageHistory == 0) {
                        lstFromSurvey = Parser.parsePointHistory(arrFormSurvey);
                        lstFromGame = Parser.parsePointHistory(arrFormGame);
                    } else {
                        lstFromSurvey.addAll(Parser.parsePointHistory(arrFormSurvey));
                        lstFromGame.addAll(Parser.parsePointHistory(arrFormGame));
                    }

                    // Both lists go to the adapter together; its item count is what the scroll
                    // listener compares against.
                    adapter.setData(lstFromSurvey, lstFromGame);

                    isLoading = false;
                    // For example, after page 0 loads this becomes 1, and the next scroll to the
                    // end requests page=1.
                    pageHistory++;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                // The refresh indicator stops here even when parsing fails, so a pull to refresh
                // never stays spinning after a response.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                isLoading = false;
                refreshLayout.setRefreshing(false);
            }
        });

        // Check user have phone number or not
        boolean alreadyHavePhoneNumber = MyApplication.readFromPreferences(MyApplication.getAppContext()
                , "isHavePhoneNumber", false);
        // Once a true value is saved, this request is skipped. Errors are ignored and nothing is
        // saved, so a false or missing flag is asked for again on the next fetch.
        if (!alreadyHavePhoneNumber) {
            MyApplication.getMeApiInfo(getContext(), new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        boolean isHavePhoneNumber = response.getBoolean("isHavePhoneNumber");
                        MyApplication.saveToPreferences(MyApplication.getAppContext()
                                , "isHavePhoneNumber", isHavePhoneNumber);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // no op
                }
            });
        }
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // While a fetch is running, scroll events are ignored.
                if (!isLoading) {
                    // A fetch starts when the last fully visible row is the adapter's last item.
                    // With 20 items, for example, that is position 19. With an empty list both
                    // sides are -1, because RecyclerView reports NO_POSITION when no row is fully
                    // visible.
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                        getData();
                    }
                }
            }
        });
    }
}
