/*
 * Collects a new quick survey and posts it through Requestor. The four answer fields sit in
 * txtAnswers in order, so index i is sent as answer(i+1). The first two answers must be filled;
 * the last two may be left empty and are still sent as empty strings. The action bar's save button
 * hides the keyboard, runs checkInputs and only then sends, and the reply's message is toasted
 * whatever its outcome.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Form for a new quick survey: a question and up to four answers, sent as question and
 * answer1..answer4. The server's message is shown and the form closes once it is accepted.
 */
public class CreateQuickSurveyFragment extends Fragment {

    EditText txtQuestion;
    /**
     * Only the second answer's layout is kept. The error for missing answers is shown there even
     * when it is the first answer that is empty.
     */
    TextInputLayout tilQuestion, tilAnswer2;
    /**
     * Holds the answer boxes in the order they appear on screen, filled in onCreateView;
     * sendRequest relies on this order for the parameter names.
     */
    EditText[] txtAnswers = new EditText[4];

    public CreateQuickSurveyFragment() {
        // Required empty public constructor
    }

    public static CreateQuickSurveyFragment newInstance() {
        return new CreateQuickSurveyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_quick_survey, container, false);
        txtQuestion = view.findViewById(R.id.txt_question);
        tilQuestion = view.findViewById(R.id.til_question);
        tilAnswer2 = view.findViewById(R.id.til_answer2);
        txtAnswers[0] = view.findViewById(R.id.txt_answer1);
        txtAnswers[1] = view.findViewById(R.id.txt_answer2);
        txtAnswers[2] = view.findViewById(R.id.txt_answer3);
        txtAnswers[3] = view.findViewById(R.id.txt_answer4);

        CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), new CustomActionBar.SaveCallback() {
            @Override
            public void click() {
                Utils.hideKeyBoard(getActivity());
                if (checkInputs()) {
                    sendRequest();
                }
            }
        });
        customActionBar.setTitle(getString(R.string.title_create_quick_survey));
        customActionBar.showSaveButton();
        customActionBar.setBtnSaveTitle(getString(R.string.title_send));
        return view;
    }

    /**
     * A question and at least two answers (the first two fields) are needed.
     */
    private boolean checkInputs() {
        // Both checks run even after a failure, so both marks can show together. Text is trimmed,
        // so an answer of only spaces counts as empty: answers "  " and "Yes" mark the
        // second-answer field.
        boolean valid = true;
        tilQuestion.setError(null);
        tilAnswer2.setError(null);
        if (txtQuestion.getText().toString().trim().isEmpty()) {
            tilQuestion.setError(getString(R.string.error_enter_question));
            valid = false;
        }
        if (txtAnswers[0].getText().toString().trim().isEmpty() || txtAnswers[1].getText().toString().trim().isEmpty()) {
            tilAnswer2.setError(getString(R.string.error_enter_two_answers));
            valid = false;
        }
        return valid;
    }

    private void sendRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("question", txtQuestion.getText().toString().trim());
        // Answers "Yes", "No", "" and "" are sent as answer1=Yes, answer2=No, and answer3 and
        // answer4 with empty values.
        for (int i = 0; i < txtAnswers.length; i++) {
            params.put("answer" + (i + 1), txtAnswers[i].getText().toString().trim());
        }
        Requestor.post(Url.URL_CREATE_QUICK_SURVEY, params, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply may come after the form has left its activity, and then nothing is
                // shown.
                if (getActivity() == null) {
                    return;
                }
                L.T(getActivity(), response.optString("message"));
                // error:true keeps the form open so it can be corrected.
                if (!response.optBoolean("error")) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }
}
