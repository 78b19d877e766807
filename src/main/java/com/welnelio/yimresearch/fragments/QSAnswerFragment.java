/*
 * Shows one quick-survey question as a list of radio buttons and posts the chosen answer. The
 * question arrives through update(), which writes into the views bound in onCreateView, so it can
 * only run after the view exists. update() wires the submit button only when the question can be
 * answered. A click reads the checked button's id, which is the answer key from the question map,
 * and posts it together with the question id. On success the visor covers the form and the
 * callback listener is told.
 */
package com.welnelio.yimresearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.balysv.materialripple.MaterialRippleLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.events.OnQuickSurveyLoaded;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.pojo.QQuestion;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class QSAnswerFragment extends Fragment implements OnQuickSurveyLoaded {


    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set by update(). submitAnswer() reads its id, which is safe because the click listener is
     * only installed inside update() after this field is assigned.
     */
    private QQuestion qQuestion;

    TextView question, limitedNote;
    RadioGroup groupAnswer;
    MaterialRippleLayout btnSubmit;
    TextView txtSubmit;
    View disabledVisor;
    /**
     * Listener told after a successful post. onAttach() may set it to the activity, and
     * onCreate(), which runs later, may replace it with a DoQuickSurveyFragment.
     */
    OnAnsweredQSurvey callback;

    public QSAnswerFragment() {
        // Required empty public constructor
    }

    public static QSAnswerFragment newInstance() {
        return new QSAnswerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The count is taken once, and the loop stops at the first DoQuickSurveyFragment it finds.
        // If none is present, the listener set by onAttach(), if any, is kept.
        int countFragment = getActivity().getSupportFragmentManager().getFragments().size();
        mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        for (int i = 0; i < countFragment; i++) {
            if (getActivity().getSupportFragmentManager().getFragments().get(i) instanceof DoQuickSurveyFragment) {
                callback = (OnAnsweredQSurvey) getActivity().getSupportFragmentManager().getFragments().get(i);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qsanswer, container, false);
        question = view.findViewById(R.id.question);
        limitedNote = view.findViewById(R.id.limited_note);
        groupAnswer = view.findViewById(R.id.answers);
        btnSubmit = view.findViewById(R.id.submit);
        txtSubmit = view.findViewById(R.id.txtSubmit);
        disabledVisor = view.findViewById(R.id.disabled);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Quick - Answer screen");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void update(QQuestion qQ) {
        this.qQuestion = qQ;
        // Keys become radio button ids and values become labels. A LinkedHashMap keeps insertion
        // order, so the buttons appear in the order the map was filled.
        LinkedHashMap<Integer, String> qs = this.qQuestion.getQuestions();
        boolean canAnswer = qQ.isCanAnswer();
        question.setText(qQ.getTitle());
        limitedNote.setText(qQ.getLimitedNote());

        /*
        *  Default
        * */
        limitedNote.setTextColor(getResources().getColor(R.color.error_color));
        // Only type 1 switches the note to the blue colour. Any other value keeps the error colour
        // set just above.
        if (qQ.getLimitedNoteType() == 1) {
            limitedNote.setTextColor(getResources().getColor(R.color.blueDark));
        }
        txtSubmit.setBackgroundColor(Utils.getColor(getContext(), R.color.colorAccent));

        /*
        *  Submit check
        * */

        if (canAnswer) {
            // When the question cannot be answered, no click listener is installed, so the submit
            // button does nothing.
            submitListener();
        }
        // Each entry adds one new button to whatever groupAnswer already holds.
        for (Map.Entry<Integer, String> q : qs.entrySet()) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getActivity());
            radioButton.setText(q.getValue());
            // The map key becomes the button id, and that id is later sent as "aid". For example,
            // the entry 7 → "Yes" gives a button with id 7, and choosing it posts aid "7".
            radioButton.setId(q.getKey());
            radioButton.setTextColor(Utils.getColor(getContext(), R.color.colorHeaderText));
            if (!canAnswer) {
                radioButton.setEnabled(false);
                // The visor is shown when at least one disabled button is added. An empty map
                // leaves it hidden even when answering is not allowed.
                disabledVisor.setVisibility(View.VISIBLE);
            } else {
                radioButton.setEnabled(true);
            }
            groupAnswer.addView(radioButton);
        }
    }

    private void submitListener() {
        txtSubmit.setBackgroundResource(R.drawable.rounded_2dp_primary);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //VALIDATE CURRENT ANSWER STATUS
                int id = groupAnswer.getCheckedRadioButtonId();
                // getCheckedRadioButtonId() returns -1 when nothing is checked. In that case the
                // user gets a toast and nothing is sent.
                if (id < 0) {
                    if (getContext() != null) {
                        L.t(getContext(), getContext().getResources().getString(R.string.message_choose_answer));
                    }
                    return;
                }
                submitAnswer(id);
            }
        });
    }

    private void submitAnswer(final int answer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("qid", String.valueOf(this.qQuestion.getId()));
        params.put("aid", String.valueOf(answer));
        Requestor.post("https://survey-api.example/public/api/quick-survey", params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Utils.GATracker(mFirebaseAnalytics, "Quick", "Answer");
                // After a successful post the visor blocks further input. Errors show the
                // no-connection message and leave the answer open to send again.
                disabledVisor.setVisibility(View.VISIBLE);
                if (callback != null) {
                    callback.OnAnsweredQuickSurvey();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // The visor stays hidden on error, so the same choice can be submitted again.
                if (getContext() != null) {
                    L.t(getContext(), getContext().getResources().getString(R.string.error_no_connection));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach() runs before onCreate(), so this activity listener can still be replaced
        // there.
        if (context instanceof OnAnsweredQSurvey) {
            callback = (OnAnsweredQSurvey) getActivity();
        }
    }

    public interface OnAnsweredQSurvey {
        void OnAnsweredQuickSurvey();
    }

}
