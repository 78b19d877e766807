package com.welnelio.yimresearch.events;

import com.welnelio.yimresearch.pojo.QQuestion;

/**
 * Told when a quick-survey question has been loaded.
 */
public interface OnQuickSurveyLoaded {
    void update(QQuestion question);
}
