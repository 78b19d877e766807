/*
 * Holds the views of one survey row for a RecyclerView and controls which detail areas are shown.
 * The constructor looks up every view, blanks the texts and hides the point, estimated-time,
 * duration and total-answer areas. Each setter then reveals its own area and fills its text. An
 * area stays visible after its setter runs, so a recycled holder keeps it shown until the binding
 * code hides it again, as SurveyListHelper does for the total-answer and estimated-time areas.
 */
package com.welnelio.yimresearch.extras;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;

public class ItemHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title, duration, point, estimatedTime, totalAnswer;
    public ImageView isPC, isMobile, isSpeed;
    public LinearLayout estimatedTimeArea, pointArea, durationArea, totalAnswerArea;
    Context context;

    public ItemHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        icon = itemView.findViewById(R.id.survey_category);
        title = itemView.findViewById(R.id.survey_name);
        duration = itemView.findViewById(R.id.survey_duration);
        point = itemView.findViewById(R.id.survey_point);
        estimatedTime = itemView.findViewById(R.id.estimated_time);

        isPC = itemView.findViewById(R.id.survey_PC);
        isMobile = itemView.findViewById(R.id.survey_mobile);
        isSpeed = itemView.findViewById(R.id.survey_speed);

        totalAnswer = itemView.findViewById(R.id.totalAnswer);

        pointArea = itemView.findViewById(R.id.point_area);
        estimatedTimeArea = itemView.findViewById(R.id.estimated_area);
        durationArea = itemView.findViewById(R.id.duration_area);
        totalAnswerArea = itemView.findViewById(R.id.total_answer_area);

        // The holder starts blank and hidden, so an area appears only after its setter is called.
        title.setText("");
        duration.setText("");
        point.setText("");
        estimatedTime.setText("");
        totalAnswer.setText("");

        pointArea.setVisibility(View.GONE);
        estimatedTimeArea.setVisibility(View.GONE);
        durationArea.setVisibility(View.GONE);
        totalAnswerArea.setVisibility(View.GONE);
    }

    /**
     * Reveals the point area and shows the text exactly as received; Parser keeps Point as a
     * string.
     */
    public void setPoint(String _point) {
        pointArea.setVisibility(View.VISIBLE);
        this.point.setText(_point);
    }

    public void setEstimatedTime(int _estimatedTime) {
        estimatedTimeArea.setVisibility(View.VISIBLE);
        // Appends an apostrophe to the number, so 15 is shown as 15'.
        this.estimatedTime.setText(Integer.toString(_estimatedTime) + "\'");
    }

    public void setDuration(String _duration) {
        durationArea.setVisibility(View.VISIBLE);
        this.duration.setText(_duration);
    }

    public void setTotalAnswer(int _totalAnswer) {
        totalAnswerArea.setVisibility(View.VISIBLE);
        this.totalAnswer.setText(String.valueOf(_totalAnswer));
    }
}
