package com.welnelio.yimresearch.extras;

import com.welnelio.yimresearch.R;

/**
 * The picture shown above each first-survey question.
 */
public class FirstSurveyQuestionIcon {
    /**
     * @param questionId a question id of FirstSurveyActivity's LIST_QUESTION; every question
     *                   shares the first-survey picture
     */
    public static int getIconByQuestionID(int questionId) {
        return R.drawable.ic_first_survey;
    }
}
