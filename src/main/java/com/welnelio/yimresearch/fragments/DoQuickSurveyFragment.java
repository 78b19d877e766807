/*
 * Loads one quick survey by id and shows it in a ViewPager of two tabs whose pages are child
 * fragments. The parsed survey is held in qQuestion and passed to each page that implements
 * OnQuickSurveyLoaded. Pages that exist get it through the adapter, and pages created later get it
 * from a lifecycle callback on the child fragment manager. QSAnswerFragment reports an answer
 * through OnAnsweredQuickSurvey, which sets answered and fetches the survey again. That second
 * load replaces the adapter and jumps to the result page instead of refreshing the existing pages.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.material.tabs.TabLayout;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.DoQuickViewPagerAdapter;
import com.welnelio.yimresearch.events.OnQuickSurveyLoaded;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Parser;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.pojo.QQuestion;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import org.json.JSONObject;

/**
 * One quick survey in two tabs: the question to answer (QSAnswerFragment) and its result
 * (QSResultFragment). Answering reloads the survey and shows the result tab.
 */
public class DoQuickSurveyFragment extends Fragment implements QSAnswerFragment.OnAnsweredQSurvey {

    private static final String ARG_SURVEY_ID = "surveyId";
    /**
     * The result tab is the pager's second page.
     */
    private static final int PAGE_RESULT = 1;

    /**
     * Stays 0 when the fragment has no arguments, and the survey is then requested as id 0.
     */
    private int surveyId;
    /**
     * Once set, it stays true, so every later load also rebuilds the pages and moves to the result
     * tab.
     */
    private boolean answered = false;
    private QQuestion qQuestion;

    ViewPager viewPager;
    DoQuickViewPagerAdapter adapter;
    CircularProgressView spinner;

    public DoQuickSurveyFragment() {
        // Required empty public constructor
    }

    public static DoQuickSurveyFragment newInstance(int surveyId) {
        DoQuickSurveyFragment fragment = new DoQuickSurveyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SURVEY_ID, surveyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            surveyId = getArguments().getInt(ARG_SURVEY_ID);
        }
        // A page whose view is made after the survey has loaded gets it here; pages that exist
        // when it loads get it through adapter.setData.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                // Before the first load finishes, qQuestion is null and pages are skipped here;
                // they get the survey through adapter.setData instead. The false flag passed at
                // registration limits this to the pager's own pages, not fragments nested inside
                // them.
                if (qQuestion != null && f instanceof OnQuickSurveyLoaded) {
                    ((OnQuickSurveyLoaded) f).update(qQuestion);
                }
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_do_quick_survey, container, false);
        // The bar's title is the third entry of the group_survey_header array. This bar is made
        // without a save callback, so it has no save button.
        new CustomActionBar(view, getActivity(), getResources().getStringArray(R.array.group_survey_header)[2]);

        spinner = view.findViewById(R.id.quick_spinner);
        viewPager = view.findViewById(R.id.quick_viewpager);
        adapter = new DoQuickViewPagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        ((TabLayout) view.findViewById(R.id.quick_tabs)).setupWithViewPager(viewPager);

        // The survey is fetched each time the view is made, so coming back to this screen from the
        // back stack loads it again.
        getQuickSurvey();
        return view;
    }

    private void getQuickSurvey() {
        // The spinner is shown for every load, including the reload after answering, and hidden
        // again on both success and error.
        spinner.setVisibility(View.VISIBLE);
        Requestor.get(Url.URL_QUICK_SURVEY + "/" + surveyId, null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The answer can come after the screen was closed.
                if (getView() == null) {
                    return;
                }
                spinner.setVisibility(View.GONE);
                qQuestion = Parser.parseQuickSurvey(response);
                if (answered) {
                    // New pages for the reloaded survey (the old answer page would add its
                    // answers a second time); they get it as their views are made.
                    adapter = new DoQuickViewPagerAdapter(getContext(), getChildFragmentManager());
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(PAGE_RESULT);
                } else {
                    adapter.setData(qQuestion);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (getView() != null) {
                    spinner.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void OnAnsweredQuickSurvey() {
        answered = true;
        getQuickSurvey();
    }
}
