/*
 * Shows one single-choice question of the first survey and stores the chosen answer locally.
 * newInstance puts the question id and text into static fields. onCreateView switches on that id
 * to pick the answer list and the survey column, reads any saved position for that column, fills
 * the adapter with the answers' display values and scrolls to the saved one. saveData and
 * removeData write through the shared DBFirstSurvey, saveData into the column chosen by the latest
 * onCreateView.
 */
package com.welnelio.yimresearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.FirstSurveyActivity;
import com.welnelio.yimresearch.adapters.FirstSurveySingleChoiceAdapter;
import com.welnelio.yimresearch.database.CardProvider;
import com.welnelio.yimresearch.database.Career;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.database.DBUtils;
import com.welnelio.yimresearch.database.FamilyIncome;
import com.welnelio.yimresearch.database.Gender;
import com.welnelio.yimresearch.database.IndividualIncome;
import com.welnelio.yimresearch.database.IndividualPosition;
import com.welnelio.yimresearch.database.JsonKeyValue;
import com.welnelio.yimresearch.database.MaritalStatus;
import com.welnelio.yimresearch.database.Province;
import com.welnelio.yimresearch.extras.Keys;

import java.util.ArrayList;

public class FirstSurveySingleChoiceFragment extends Fragment {
    /**
     * Static, so every instance reads the id and text from the most recent newInstance call, and
     * dataColumnKey from the most recent onCreateView.
     */
    private static int currentQuestionID;
    private static String question;
    private static String dataColumnKey;
    TextView tvQuestion;
    static ListView lvAnswerItem;

    String[] items;
    String key;

    final Context context = getContext();

    View view;

    /**
     * One store shared by all instances of this fragment.
     */
    private final static DBFirstSurvey dbFirstSurveyData = new DBFirstSurvey();

    ArrayList<JsonKeyValue> records;
    private final FirstSurveyActivity firstSurveyActivity = new FirstSurveyActivity();

    public static FirstSurveySingleChoiceFragment newInstance(int currentQues, String ques) {
        currentQuestionID = currentQues;
        question = ques;
        return new FirstSurveySingleChoiceFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.first_survey_single_choice, container, false);
//        Determine which data to send to server
        switch (currentQuestionID) {
            case Keys.POS_MARRIED_STATUS:
                dataColumnKey = "married";
                records = new MaritalStatus(getContext()).getData();
                key = "married";
                break;
            case Keys.POS_POSITION:
                dataColumnKey = "duty";
                records = new IndividualPosition(getContext()).getData();
                key = "duty";
                break;
            case Keys.POS_CAREER:
                dataColumnKey = "career";
                records = new Career(getContext()).getData();
                key = "career";
                break;
            case Keys.POS_PROVINCE:
                dataColumnKey = "province";
                records = new Province(getContext()).getData();
                key = "province";
                break;
            case Keys.POS_CARD_PROVIDER:
                dataColumnKey = "cardProvider";
                records = new CardProvider(getContext()).getData();
                key = "cardProvider";
                break;
            case Keys.POS_NUMBER_CHILD:
                dataColumnKey = "isChild";
                records = DBUtils.NUM_CHILD();
                key = "isChild";
                break;
            case Keys.POS_NUMBER_FAMILY:
                dataColumnKey = "memberOfFamily";
                records = DBUtils.NUM_FAMILY();
                key = "memberOfFamily";
                break;
            case Keys.POS_INDIVIDUAL_INCOME:
                dataColumnKey = "ownIncome";
                records = new IndividualIncome(getContext()).getData();
                key = "ownIncome";
                break;
            case Keys.POS_FAMILY_INCOME:
                dataColumnKey = "incomeOfFamily";
                records = new FamilyIncome(getContext()).getData();
                key = "incomeOfFamily";
                break;
            case Keys.POS_GENDER:
                dataColumnKey = "gender";
                records = new Gender(getContext()).getData();
                // The key field uses a capitalised name here while the column stays lowercase.
                key = "Gender";
                break;
            // An unknown id gives an empty list and leaves dataColumnKey at whatever an earlier
            // question set.
            default:
                records = new ArrayList();
                break;
        }
        // -1 stands for no saved answer; it is passed to the adapter and checked before scrolling.
        int currentAnswerPosition = -1;
        try {
//            Get value of expected column
            currentAnswerPosition = dbFirstSurveyData.getValueDataInt(dataColumnKey);
            firstSurveyActivity.setVisibilityForButton(2, true);
        } catch (Exception e){
            firstSurveyActivity.setVisibilityForButton(2, false);
        }
        // Display values are copied in record order, so a saved position indexes both this array
        // and records.
        items = new String[records.size()];
        for (int i = 0; i < records.size(); i++) {
            items[i] = records.get(i).getValue();
        }

//      Create custom adapter for listView here
        tvQuestion = view.findViewById(R.id.first_survey_question);
        tvQuestion.setText(question);
        lvAnswerItem = view.findViewById(R.id.list_answer);

        final FirstSurveySingleChoiceAdapter adapter = new FirstSurveySingleChoiceAdapter(getActivity(), items, currentAnswerPosition, dataColumnKey, currentQuestionID);

        lvAnswerItem.setAdapter(adapter);
        if (currentAnswerPosition != -1) {
            // A final copy is needed because currentAnswerPosition is reassigned and so cannot be
            // captured by the anonymous Runnable.
            final int finalCurrentAnswerPosition = currentAnswerPosition;
            // Posting defers the scroll until the ListView has been laid out with the new adapter;
            // scrolling earlier may not move it.
            lvAnswerItem.post(new Runnable() {
                @Override
                public void run() {
                    lvAnswerItem.smoothScrollToPosition(finalCurrentAnswerPosition);
                }
            });
        }

       return view;
    }

    public void moveToNextQuestion(){
        firstSurveyActivity.moveToNextQuestion();
    }
    /**
     * Writes to the column of the last question set up by onCreateView, not to one tied to this
     * instance.
     */
    public void saveData(int value){
        dbFirstSurveyData.insert(dataColumnKey, value);
    }

    /**
     * Unlike saveData, the column is given by the caller.
     */
    public void removeData(String column){
        dbFirstSurveyData.removeAnswer(column);
    }
}
