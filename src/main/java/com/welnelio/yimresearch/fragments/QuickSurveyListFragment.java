/*
 * Lists the quick surveys of one category and opens the chosen one. The position passed to
 * newInstance() is mapped to a category id, which selects the request URL. Fetched surveys fill
 * the adapter and are saved in the instance state, so a recreated fragment with a non-empty list
 * skips the network call. Swipe-to-refresh fetches again. Tapping a quick survey replaces
 * fragment_outer with a DoQuickSurveyFragment and adds it to the back stack.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.welnelio.yimresearch.adapters.PubPriSurveyAdapter;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.pojo.SurveyInformation;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSurveyListFragment extends Fragment {

    /**
     * The argument stores the list position, not the category id. onCreate() maps one to the
     * other.
     */
    private static final String ARG_CATE_ID = "cateId";
    private FirebaseAnalytics mFirebaseAnalytics;

    private final String QUICK_SURVEY = "quick_survey";
    private int cateId;
    FragmentManager fragmentManager;

    private PubPriSurveyAdapter pubPriSurveyAdapter;

    private ArrayList<SurveyInformation> lstSurveys = new ArrayList<>();

    RecyclerView mRecyclerView;

    LoadingSpinner loadingSpinner;

    CircularProgressView spinner;

    SwipeRefreshLayout refreshLayout;

    /**
     * Used twice: as an index into Keys.HSM_Q_SURVEY_ID() in onCreate(), and into the quick_types
     * array in onResume(). Both must have an entry at this index.
     */
    int pos;

    public QuickSurveyListFragment() {
        // Required empty public constructor
    }

    public static QuickSurveyListFragment newInstance(int position) {
        QuickSurveyListFragment fragment = new QuickSurveyListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATE_ID, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pos = getArguments().getInt(ARG_CATE_ID);
            // When no arguments were given, cateId stays 0, which getQuickSurvey() treats as all
            // quick surveys.
            this.cateId = Keys.HSM_Q_SURVEY_ID().get(pos);
        }
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quick_survey, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_quick_survey);
        spinner = view.findViewById(R.id.quick_spinner);
        loadingSpinner = new LoadingSpinner(mRecyclerView, spinner);
        loadingSpinner.loading();
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        if (savedInstanceState == null) {
            loadingSpinner.loading();
        } else {
            // The restored list is shown without a spinner. setupSurvey(), called next, fetches
            // only when this list is empty.
            lstSurveys = savedInstanceState.getParcelableArrayList(QUICK_SURVEY);
            loadingSpinner.loaded();
            refreshLayout.setRefreshing(false);
        }
        // This must come after the restore above, because setupSurvey() decides whether to fetch
        // by looking at the list size.
        setupSurvey();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getQuickSurvey();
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
        String[] arr = getResources().getStringArray(R.array.quick_types);
        // quick_types must have an element at pos, or this lookup throws.
        String name = arr[pos];
        Utils.GATrackerScreenname(mFirebaseAnalytics, "Quick - Category " + name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list lets recreation, such as a rotation, show it again without a new
        // request.
        outState.putParcelableArrayList(QUICK_SURVEY, lstSurveys);
    }

    private void setupSurvey() {
        pubPriSurveyAdapter = new PubPriSurveyAdapter(getActivity());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(pubPriSurveyAdapter);
        // An empty restored list also triggers a fetch.
        if (lstSurveys.size() == 0) {
            getQuickSurvey();
        } else {
            pubPriSurveyAdapter.setData(lstSurveys);
        }

        //Handle Recycle Item Click
        mRecyclerView.addOnItemTouchListener(new OnTouchRecyclerItem(getActivity(), mRecyclerView,
                new OnTouchRecyclerItem.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        //HANDLE ITEM CLICK
                        if ((lstSurveys != null) && (lstSurveys.get(position) != null)) {
                            SurveyInformation sv = lstSurveys.get(position);
                            // Entries that are not quick surveys are ignored on tap.
                            if (sv.isQuickSurvey()) {
                                Fragment dqs = DoQuickSurveyFragment.newInstance(sv.getSurveyID());
                                // Back returns to this list because the transaction is on the back
                                // stack. The custom animations cover only entering and popping
                                // out.
                                fragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                                        .addToBackStack(null)
                                        .replace(R.id.fragment_outer, dqs)
                                        .commit();
                            }
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));
    }

    private void getQuickSurvey() {
        // cateId 0 asks for all quick surveys. Any other value, for example 5, requests
        // ".../quick-survey/category/5".
        String url = (cateId == 0) ? "https://survey-api.example/public/api/quick-survey"
                : "https://survey-api.example/public/api/quick-survey/category/" + cateId;
        Requestor.get(url, null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) throws AssertionError {
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    // The parsed list replaces the old one, so a refresh drops earlier entries.
                    lstSurveys = Parser.parseSurvey(jsonArray);
                    pubPriSurveyAdapter.setData(lstSurveys);
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Success and error both end the loading state, so the refresh indicator never
                // stays spinning.
                loadingSpinner.loaded();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(VolleyError error) {
                loadingSpinner.loaded();
                refreshLayout.setRefreshing(false);
            }
        });

    }
}
