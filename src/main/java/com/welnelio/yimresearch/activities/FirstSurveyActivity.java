/*
 * Runs a one-question-at-a-time signup survey over the fixed order in LIST_QUESTION. Each step
 * swaps a text-field or single-choice fragment into one container. The elastic progress bar shows
 * how far the user has got, and a finish fragment follows the last question. Navigation state
 * lives in static fields: currentQuestionPosition and currentProgress move together on next and
 * back, and fragmentManager and the views are shared with the nested validator. The nested
 * ValidateFirstSurveyAnswer checks one answer, partly against earlier answers read from the shared
 * DBFirstSurvey. Its errors block the answer and its warnings only advise.
 */
package com.welnelio.yimresearch.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.database.CardProvider;
import com.welnelio.yimresearch.database.Career;
import com.welnelio.yimresearch.database.DBFirstSurvey;
import com.welnelio.yimresearch.database.DBUtils;
import com.welnelio.yimresearch.database.FamilyIncome;
import com.welnelio.yimresearch.database.IndividualIncome;
import com.welnelio.yimresearch.database.IndividualPosition;
import com.welnelio.yimresearch.database.JsonKeyValue;
import com.welnelio.yimresearch.database.Province;
import com.welnelio.yimresearch.extras.FirstSurveyQuestionIcon;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.extras.Validate;
import com.welnelio.yimresearch.fragments.FirstSurveyEditTextFragment;
import com.welnelio.yimresearch.fragments.FirstSurveyFinishFragment;
import com.welnelio.yimresearch.fragments.FirstSurveySingleChoiceFragment;

import it.michelelacorte.elasticprogressbar.ElasticDownloadView;
import it.michelelacorte.elasticprogressbar.OptionView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FirstSurveyActivity extends AppCompatActivity {
    private static int currentProgress = 0;
    private static int maxProgress = 0;
    private static int currentQuestionPosition = 0;
    private static String[] arrQuestion;
    private static FragmentManager fragmentManager;
    private static LinearLayout informValidateLayout;
    private static TextView validateResult;
    private static ElasticDownloadView numberProgressBar;
    private static ImageView imgQuestionIcon;
    private static RelativeLayout directionalMenuLayout;
    private static ImageButton btnNext;
    private static ImageButton btnPrev;
    private static DBFirstSurvey dbFirstSurveyData;
    private static MaterialDialog dialog;

    // Question ids answered with a text field
    final int[] INPUT_TEXT = new int[]{
            Keys.POS_USERNAME,
            Keys.POS_FULLNAME,
            Keys.POS_PHONENUMBER,
            Keys.POS_PASSWORD,
            Keys.POS_BIRTHDATE,
            Keys.POS_DETAIL_ADDRESS,
    };

    // Question ids answered with a single choice list
    final int[] INPUT_SINGLE_CHOICE = new int[]{
            Keys.POS_GENDER,
            Keys.POS_MARRIED_STATUS,
            Keys.POS_POSITION,
            Keys.POS_CAREER,
            Keys.POS_PROVINCE,
            Keys.POS_CARD_PROVIDER,
            Keys.POS_NUMBER_CHILD,
            Keys.POS_NUMBER_FAMILY,
            Keys.POS_INDIVIDUAL_INCOME,
            Keys.POS_FAMILY_INCOME,
    };

    // Question ids in the order they are asked
    final Integer[] LIST_QUESTION = new Integer[]{
            Keys.POS_USERNAME,
            Keys.POS_FULLNAME,
            Keys.POS_PHONENUMBER,
            Keys.POS_PASSWORD,
            Keys.POS_GENDER,
            Keys.POS_BIRTHDATE,
            Keys.POS_MARRIED_STATUS,
            Keys.POS_POSITION,
            Keys.POS_CAREER,
            Keys.POS_PROVINCE,
            Keys.POS_DETAIL_ADDRESS,
            Keys.POS_CARD_PROVIDER,
            Keys.POS_NUMBER_CHILD,
            Keys.POS_NUMBER_FAMILY,
            Keys.POS_INDIVIDUAL_INCOME,
            Keys.POS_FAMILY_INCOME,
    };


    /**
     * Stores the given manager in the shared static field and returns a bare instance; onCreate
     * later overwrites that field with this activity's support fragment manager.
     */
    public static FirstSurveyActivity newInstance(FragmentManager manager) {
        fragmentManager = manager;
        return new FirstSurveyActivity();
    }

    /**
     * Turns a list position chosen in a single-choice question into the stored id of that entry.
     * For example, position 2 for the province question returns the id of the third province. Only
     * the list-backed questions are handled; for any other id, such as gender or married status,
     * the list stays empty and get throws IndexOutOfBoundsException.
     */
    public Integer getDataValue(int resource, int position, Context mContext) {
        ArrayList<JsonKeyValue> arrayListData = new ArrayList<>();
        switch (resource) {
            case Keys.POS_POSITION:
                IndividualPosition individualPosition = new IndividualPosition(mContext);
                arrayListData = individualPosition.getData();
                break;
            case Keys.POS_CAREER:
                Career career = new Career(mContext);
                arrayListData = career.getData();
                break;
            case Keys.POS_PROVINCE:
                Province province = new Province(mContext);
                arrayListData = province.getData();
                break;
            case Keys.POS_CARD_PROVIDER:
                CardProvider cardProvider = new CardProvider(mContext);
                arrayListData = cardProvider.getData();
                break;
            case Keys.POS_NUMBER_CHILD:
                arrayListData = DBUtils.NUM_CHILD();
                break;
            case Keys.POS_INDIVIDUAL_INCOME:
                IndividualIncome individualIncome = new IndividualIncome(mContext);
                arrayListData = individualIncome.getData();
                break;
            case Keys.POS_FAMILY_INCOME:
                FamilyIncome familyIncome = new FamilyIncome(mContext);
                arrayListData = familyIncome.getData();
                break;
            case Keys.POS_NUMBER_FAMILY:
                arrayListData = DBUtils.NUM_FAMILY();
                break;
        }
        return arrayListData.get(position).getId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared survey store; the static validator reads earlier answers from it, so it needs
        // onCreate to have run first.
        dbFirstSurveyData = new DBFirstSurvey();

        // Static look-and-feel settings of the progress view library, set before the layout that
        // holds the bar is inflated.
        OptionView.noBackground = true;
        OptionView.setColorCloud(R.color.color_net);
        OptionView.setColorProgressBar(R.color.colorControlNormal);
        OptionView.setColorProgressBarInProgress(R.color.color_net);
        OptionView.setColorSuccess(R.color.colorPrimaryText);
        OptionView.setColorFail(R.color.colorPrimaryText);
        OptionView.setColorProgressBarText(R.color.colorPrimaryText);

        setContentView(R.layout.activity_firsrt_survey);
        // Views must be looked up before listeners are attached to them in setEventForView.
        loadView();
        setEventForView();

        // Progress is measured in questions, so each answered question adds 1/16 of the bar.
        maxProgress = LIST_QUESTION.length;

        // Indexed by question id in showQuestionContent, so the resource array must be ordered by
        // id, not by asking order.
        arrQuestion = getResources()
                .getStringArray(R.array.changeinfo_long_question);

        fragmentManager = getSupportFragmentManager();
        // The dialog covers the restore step and is dismissed at the end of this method.
        showDialog(FirstSurveyActivity.this);
        // The stored value is a position in LIST_QUESTION, not a question id. -1 means every
        // question was answered, so the bar is filled and the finish page is shown, one past the
        // last question as moveToNextQuestion leaves it.
        currentQuestionPosition = dbFirstSurveyData.getLastQuestion();
        if (currentQuestionPosition == -1) {
            currentQuestionPosition = LIST_QUESTION.length;
            currentProgress = LIST_QUESTION.length;
            // The bar is set straight to 100% for a finished survey; the finish page hides the
            // navigation buttons.
            progressInit();
            showThankPage();
        } else {
            // Progress equals position, so resuming at position 4 of 16 starts the bar at 25%.
            currentProgress = currentQuestionPosition;
            progressInit();
            int questionId = LIST_QUESTION[currentQuestionPosition];
            showQuestionContent(questionId, true);
        }
        hideDialog();
    }

    /**
     * Plays the bar's intro, then jumps it to the current share, for example 8 of 16 gives 50.
     */
    private void progressInit() {
        numberProgressBar.startIntro();
        numberProgressBar
                .setProgress((float) currentProgress / maxProgress * 100);
    }

    private void setEventForView() {
        btnNext.setOnClickListener(view -> {
            moveToNextQuestion();
        });

        btnPrev.setOnClickListener(view -> {
            moveToPrevQuestion();
        });
    }

    /**
     * Chooses a fragment type by list membership. If an id were in both lists, the text fragment
     * checked second would win; an id in neither leaves the current fragment in place, though the
     * icon and back button still update. isReserve picks the right-side slide used on back and on
     * first show; forward moves slide from the left.
     */
    private void showQuestionContent(int questionId, boolean isReserve) {
        Fragment newFragment = null;
        imgQuestionIcon.setImageResource(FirstSurveyQuestionIcon
                .getIconByQuestionID(questionId));

        // The back button is hidden only on the first question in asking order.
        boolean showBtnPrev = Arrays.asList(LIST_QUESTION).indexOf(questionId) > 0;
        setVisibilityForButton(1, showBtnPrev);

        int enter, exit;
        if (isReserve) {
            enter = R.anim.slide_fade_in_right;
            exit = R.anim.slide_fade_out_right;
        } else {
            enter = R.anim.slide_fade_in_left;
            exit = R.anim.slide_fade_out_left;
        }

        if (Utils.contains(INPUT_SINGLE_CHOICE, questionId)) {
            newFragment = FirstSurveySingleChoiceFragment
                    .newInstance(questionId, arrQuestion[questionId]);
        }

        if (Utils.contains(INPUT_TEXT, questionId)) {
            newFragment = FirstSurveyEditTextFragment
                    .newInstance(questionId, arrQuestion[questionId]);
        }

        if (newFragment != null) {
            // The enter animation applies to the new fragment, while exit only runs when a
            // transaction is popped. commitAllowingStateLoss lets the swap go through even after
            // state has been saved.
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(enter, 0, 0, exit)
                    .replace(R.id.first_survey_container, newFragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // From the first question, back leaves the survey for the home page instead of stepping
        // below zero.
        if (currentProgress == 0) {
            Utils.startHomePage(FirstSurveyActivity.this);
        } else {
            moveToPrevQuestion();
        }
    }

    public void onProgressFail() {
        numberProgressBar.fail();
    }

    public void onProgressDone() {
        numberProgressBar.success();
    }

    private void loadView() {
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        imgQuestionIcon = findViewById(R.id.question_icon);
        numberProgressBar = findViewById(R.id.elastic_download_view);
        directionalMenuLayout = findViewById(R.id.directional_menu_layout);
        informValidateLayout = findViewById(R.id.inform_validate);
        validateResult = findViewById(R.id.validateResult);
    }

    /**
     * The parameter shadows the static field, so this only redraws the bar and does not change the
     * stored count. The bar reaches success once the count equals the number of questions, e.g. 16
     * of 16.
     */
    public void updateProgress(int currentProgress) {
        float progress = (float) currentProgress / maxProgress * 100;
        progress = progress < 100 ? progress : 100;
        progress = progress > 0 ? progress : 0;
        numberProgressBar.setProgress(progress);
        numberProgressBar
                .setProgress((float) currentProgress / maxProgress * 100);

        if (currentProgress == LIST_QUESTION.length) {
            numberProgressBar.success();
        }
    }

    /**
     * Does nothing if the layout was never loaded. Errors are shown in red and other messages in
     * orange.
     */
    public void showInformMessage(String message, boolean isError) {
        if (informValidateLayout != null) {
            informValidateLayout.setVisibility(View.VISIBLE);
            validateResult.setText(message);
            if (isError) {
                validateResult.setTextColor(Color.parseColor("#FFFF0000"));
            } else {
                validateResult.setTextColor(Color.parseColor("#FFA500"));
            }
        }
    }

    public void hideInformMessage() {
        if (informValidateLayout != null)
            informValidateLayout.setVisibility(View.GONE);
        if (validateResult != null)
            validateResult.setText("");
    }

    /**
     * Holds the direction of the last navigation step, "back" or "next", for other code to read.
     */
    public static String action = "none";

    /**
     * Both counters drop together and are clamped at zero, so pressing back at position 0 shows
     * the first question again. Any old validation message is cleared before the new question
     * appears.
     */
    public void moveToPrevQuestion() {
        action = "back";
        currentQuestionPosition--;
        currentProgress--;
        currentProgress = Math.max(currentProgress, 0);
        currentQuestionPosition = Math.max(currentQuestionPosition, 0);

        hideInformMessage();
        updateProgress(currentProgress);
        int questionId = LIST_QUESTION[currentQuestionPosition];
        showQuestionContent(questionId, true);
    }

    /**
     * No upper clamp here: from the last question (position 15) the position becomes 16, equal to
     * the list length, so the finish page is shown and the bar hits success in updateProgress.
     */
    public void moveToNextQuestion() {
        action = "next";
        currentQuestionPosition++;
        currentProgress++;

        hideInformMessage();
        updateProgress(currentProgress);
        if (currentQuestionPosition >= LIST_QUESTION.length) {
            showThankPage();
        } else {
            int questionId = LIST_QUESTION[currentQuestionPosition];
            showQuestionContent(questionId, false);
        }
    }

    /**
     * Hiding the navigation menu stops further next or back clicks from the finish page. Unlike
     * question swaps, this uses plain commit.
     */
    private void showThankPage() {
        directionalMenuLayout.setVisibility(View.GONE);
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0,
                        R.anim.slide_fade_out_right)
                .replace(R.id.first_survey_container,
                        new FirstSurveyFinishFragment()).commit();
    }


    /**
     * A value of 1 selects the back button; any other value selects the next button.
     */
    public void setVisibilityForButton(int button, boolean isVisibility) {
        ImageButton imageButton;
        if (button == 1)
            imageButton = btnPrev;
        else
            imageButton = btnNext;

        if (!isVisibility) {
            imageButton.setVisibility(View.GONE);
        } else {
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Any open dialog is dismissed first, so only one is ever showing. The new one cannot be
     * cancelled by the user; it is returned so the caller can hide it.
     */
    public MaterialDialog showDialog(Context context) {
        if (dialog != null)
            dialog.dismiss();

        dialog = new MaterialDialog.Builder(context)
                .title(R.string.checking_infomation)
                .progress(true, 0)
                .cancelable(false)
                .content(R.string.message_please_wait)
                .show();
        return dialog;
    }

    /**
     * Built for one answer and run with validateData, which returns this so the caller can read
     * getError and getWarning in a chain. For single-choice questions value holds the chosen list
     * position as text. An error means the answer is rejected, a warning is advisory, and both
     * stay null when the answer passes or its question has no rule.
     */
    public static class ValidateFirstSurveyAnswer {
        int posQuestion;
        String value;
        Context context;
        private String error;
        private String warning;

        public String getError() {
            return error;
        }

        public String getWarning() {
            return warning;
        }

        public ValidateFirstSurveyAnswer(Context context, int posQuestion,
                                         String value) {
            this.context = context;
            this.posQuestion = posQuestion;
            this.value = value;
            error = null;
            warning = null;
        }

        public ValidateFirstSurveyAnswer validateData() {
            switch (posQuestion) {
                case Keys.POS_POSITION:
                    IndividualPosition individualPosition = new IndividualPosition(context);
                    ArrayList<JsonKeyValue> listIndividualPosition = individualPosition.getData();
                    // Replaces the position with the chosen entry's label, which the age checks
                    // below compare against fixed labels.
                    value = String.valueOf(listIndividualPosition.get(Integer.parseInt(value)).getValue());
                    // Age comes from the previously stored birthday. If it fails to parse, the
                    // exception is logged and reported and no warning is set.
                    String birthday = dbFirstSurveyData.getValueDataString("birthday");
                    try {
                        int currentAge = Utils.getYearBetweenDate(new Date(), Utils.StringToDate(birthday, null));

                        // The three checks run in order, and the first one that fails sets the
                        // same age-versus-position warning. One fixed label uses bound 50 and the
                        // two others use bound 23.
                        if (!Validate.isMinValueNotInStringArray(currentAge, value, 50, new String[]{"นักศึกษา / นักเรียน"})) {
                            warning = context.getResources().getString(R.string.error_not_reasonable_age_career);
                        } else if (!Validate.isMaxValueNotInStringArray(currentAge, value, 23, new String[]{"ผู้อำนวยการ / CEO"})) {
                            warning = context.getResources().getString(R.string.error_not_reasonable_age_career);
                        } else if (!Validate.isMaxValueNotInStringArray(currentAge, value, 23, new String[]{"เกษียณ"})) {
                            warning = context.getResources().getString(R.string.error_not_reasonable_age_career);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                case Keys.POS_USERNAME:
                    if (!Validate.isValue(value)) {
                        error = context.getResources().getString(R.string.error_username);
                    } else if (!Validate.isValidMaxLenght(value, 16) || !Validate.isValidMinLenght(value, 4)) {
                        error = context.getResources().getString(R.string.error_username_4_characters);
                    }
                    break;
                case Keys.POS_DETAIL_ADDRESS:
                    if (!Validate.isValidMinLenght(value, 5)) {
                        error = context.getResources().getString(R.string.error_address_detail);
                    }
                    break;

                case Keys.POS_PHONENUMBER:
                    if (!Validate.isValidPhoneNumber(value)) {
                        error = context.getResources().getString(R.string.error_invalid_phonenumber);
                    }
                    break;
                case Keys.POS_BIRTHDATE:
                    try {
                        Date birthdayDate = Utils.stringToDate(value, null);
                        if (!Validate.isValidBirthday(birthdayDate)) {
                            error = context.getResources().getString(R.string.error_birthday_invalid);
                        } else if (!Validate.compareMinAge(new Date(), Utils.stringToDate(value, null), 16)) {
                            error = context.getResources().getString(R.string.error_birthday_old_invalid);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    break;
                case Keys.POS_INDIVIDUAL_INCOME:
                    IndividualIncome individualIncome = new IndividualIncome(context);
                    FamilyIncome familyIncome = new FamilyIncome(context);
                    ArrayList<JsonKeyValue> listIndividualIncome = individualIncome.getData();
                    ArrayList<JsonKeyValue> listFamilyIncome = familyIncome.getData();

                    // If a family income is already stored and its id is below the newly chosen
                    // individual income id, the stored family answer is removed rather than
                    // reported. The individual answer itself gets no error.
                    String incomeOfFamily = dbFirstSurveyData.getValueDataString("incomeOfFamily");
                    if (incomeOfFamily != null) {
                        int familyIncomePos = Integer.parseInt(incomeOfFamily);
                        int individualIncomePos = Integer.parseInt(value);
                        if (listFamilyIncome.get(familyIncomePos).getId() < listIndividualIncome.get(individualIncomePos).getId()) {
                            dbFirstSurveyData.removeAnswer("incomeOfFamily");
                        }
                    }
                    break;
                case Keys.POS_FAMILY_INCOME:
                    IndividualIncome individualIncome1 = new IndividualIncome(context);
                    FamilyIncome familyIncome1 = new FamilyIncome(context);
                    ArrayList<JsonKeyValue> listIndividualIncome1 = individualIncome1.getData();
                    ArrayList<JsonKeyValue> listFamilyIncome1 = familyIncome1.getData();

                    // Expects ownIncome to be stored already, since Integer.parseInt throws
                    // NumberFormatException on null. Individual income comes before family income
                    // in LIST_QUESTION.
                    int individualIncomePos = Integer.parseInt(dbFirstSurveyData.getValueDataString("ownIncome"));
                    int familyIncomePos1 = Integer.parseInt(value);
                    // Compares entry ids, not positions: individual id 3 with family id 2 gives
                    // the error, while equal ids pass.
                    if (listIndividualIncome1.get(individualIncomePos).getId() > listFamilyIncome1.get(familyIncomePos1).getId()) {
                        error = context.getResources().getString(R.string.error_not_reasonable);
                    }
                    break;
            }

            return this;
        }
    }
}
