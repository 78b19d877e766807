/*
 * Binds one SurveyInformation to an ItemHolder: icon, title weight, dimming, the optional detail
 * areas, and the row of PC, mobile and speed icons. Holders are recycled, so most properties are
 * set in both directions on each call, and the icon margins are worked out again for each survey.
 */
package com.welnelio.yimresearch.extras;

import android.graphics.Typeface;
import android.view.View;
import android.widget.RelativeLayout;

import com.welnelio.yimresearch.pojo.SurveyInformation;

public class SurveyListHelper {
    private final static String NEWEST_SURVEY_URL = "https://panel.example/api/survey/newest-survey";

    public static void setDataToView(ItemHolder holder, SurveyInformation surveyInformation) {
        holder.icon.setImageResource(surveyInformation.getCategoryIcon());
        holder.title.setText(surveyInformation.getSurveyTitle());
        // Alpha is reset to full first, because a recycled row may still carry the 0.5 set for an
        // earlier survey.
        holder.itemView.setAlpha(1);

        // Statuses listed in Keys.SURVEY_CANDO_STATUS get a bold title; any other status gets a
        // normal title and half opacity.
        if (Utils.contains(Keys.SURVEY_CANDO_STATUS, surveyInformation.getStatus())) {
            holder.title.setTypeface(null, Typeface.BOLD);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setAlpha(0.5f);
        }

        // Any restriction flag also dims the row. Parser defaults noTelSurveyLimited and
        // phoneNumberRequiredSurvey to true, so a survey whose JSON lacks either key is shown at
        // 0.5.
        if (surveyInformation.getNoPhoneLimited() || surveyInformation.getPhoneRequired() || surveyInformation.getIdCardRequired()) {
            holder.itemView.setAlpha(0.5f);
        }

        if (surveyInformation.isQuickSurvey()) {
            holder.setTotalAnswer(surveyInformation.getTotalAnswer());
        } else {
            // Hidden here because setTotalAnswer may have made this area visible for an earlier
            // quick survey in the same recycled holder.
            holder.totalAnswerArea.setVisibility(View.GONE);
        }
        holder.setDuration(surveyInformation.getDuration());
        holder.setPoint(surveyInformation.getPoint());
        // Parser stores -1 when Period is missing, so only values of 0 and up are shown.
        if (surveyInformation.getEstimatedTime() > -1)
            holder.setEstimatedTime(surveyInformation.getEstimatedTime());
        else
            holder.estimatedTimeArea.setVisibility(View.GONE);
        if (!surveyInformation.isSpeedSurvey()) {
            holder.isSpeed.setVisibility(View.GONE);
        } else {
            holder.isSpeed.setVisibility(View.VISIBLE);
        }
        if (!surveyInformation.isPC()) {
            holder.isPC.setVisibility(View.GONE);
        } else {
            holder.isPC.setVisibility(View.VISIBLE);
        }
        if (!surveyInformation.isMobile()) {
            holder.isMobile.setVisibility(View.GONE);
        } else {
            holder.isMobile.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams pc = (RelativeLayout.LayoutParams) holder.isPC.getLayoutParams();
        RelativeLayout.LayoutParams mobile = (RelativeLayout.LayoutParams) holder.isMobile.getLayoutParams();
        RelativeLayout.LayoutParams speed = (RelativeLayout.LayoutParams) holder.isSpeed.getLayoutParams();

        // Right margins of 0, Utils.DpToPx(25) and Utils.DpToPx(42) stagger the visible icons.
        // With all three set, PC gets 0, mobile 25 and speed 42; with PC and speed, speed gets 25;
        // with mobile and speed, mobile gets 0 and speed 25.
        if (surveyInformation.isPC()) {

            pc.rightMargin = 0;
            holder.isPC.setLayoutParams(pc);

            if (surveyInformation.isMobile()) {

                mobile.rightMargin = Utils.DpToPx(25);
                holder.isMobile.setLayoutParams(mobile);

                if (surveyInformation.isSpeedSurvey()) {
                    speed.rightMargin = Utils.DpToPx(42);
                    holder.isSpeed.setLayoutParams(speed);
                }

            } else {

                if (surveyInformation.isSpeedSurvey()) {
                    speed.rightMargin = Utils.DpToPx(25);
                    holder.isSpeed.setLayoutParams(speed);
                }
            }
        } else {
            if (surveyInformation.isMobile()) {

                mobile.rightMargin = 0;
                holder.isMobile.setLayoutParams(mobile);

                speed.rightMargin = Utils.DpToPx(25);
                holder.isSpeed.setLayoutParams(speed);

            } else {
                // With neither PC nor mobile, speed takes the 0 margin.
                speed.rightMargin = 0;
                holder.isSpeed.setLayoutParams(speed);
            }
        }
    }
}
