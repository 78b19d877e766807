/*
 * Shows the results of a quick survey as a pie chart, along with the total number of responses.
 * update() turns the label-to-count map into pie slices and sums the counts for the response
 * total. It also lists the error messages when answering is not allowed, then configures the
 * chart. The chart is found through the activity's view tree, so it must already be laid out when
 * update() runs.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.events.OnQuickSurveyLoaded;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.pojo.QQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QSResultFragment extends Fragment implements OnQuickSurveyLoaded {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * update() clears this list and then adds one slice per result.
     */
    protected ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

    /**
     * Bound in onCreateView(). If it is still null, update() looks it up in the activity instead.
     */
    private TextView respones;
    private TextView error;

    public QSResultFragment() {
        // Required empty public constructor
    }

    public static QSResultFragment newInstance() {
        return new QSResultFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_qsresult, container, false);
        respones = view.findViewById(R.id.response);
        error = view.findViewById(R.id.quick_error);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Quick - Result screen");
    }

    /**
     * If the activity has no view with this id, the method returns without drawing anything.
     */
    private void setUpPieChart() {
        PieChart chart = getActivity().findViewById(R.id.piechart);
        if (chart != null) {
            // In percent mode each slice is shown as its share of the sum of all values, not as a
            // raw count.
            chart.setUsePercentValues(true);
            chart.setRotationEnabled(true);

            Description des = new Description();
            des.setText("");
            des.setTextSize(16f);

            chart.setDescription(des);
            chart.setNoDataText(getString(R.string.piechart_no_data));
            chart.setData(setData());
            chart.getLegend().setEnabled(false);
        }
    }

    /**
     * Builds the chart data from entries. It lists the material colours first and the pastel
     * colours after them, and slices take those colours in order.
     */
    private PieData setData() {
        ArrayList<Integer> colors = new ArrayList<>();

        for (int j : ColorTemplate.MATERIAL_COLORS) {
            colors.add(j);
        }

        for (int j : ColorTemplate.PASTEL_COLORS) {
            colors.add(j);
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        // The value text is transparent, so the percentage labels are formatted but not visible.
        dataSet.setValueTextColor(Utils.getColor(getContext(), R.color.transparent));
        dataSet.setColors(colors);
        dataSet.setValueFormatter(new PercentFormatter());

        PieData data = new PieData(dataSet);
        data.setValueTextSize(16f);
        data.setValueTextColor(Utils.getColor(getContext(), R.color.transparent));
        data.setValueFormatter(new PercentFormatter());
        return data;
    }

    @Override
    public void update(QQuestion qQ) {
        // The map goes from each answer label to its number of responses.
        HashMap<String, Integer> res = qQ.getResult();
        int total = 0;
        String err = "";

        // Each message is followed by a newline, so ["A","B"] becomes "A\nB\n". The text is shown
        // only when the question cannot be answered.
        for (int i = 0; i < qQ.getErrorMessage().size(); i++) {
            err += qQ.getErrorMessage().get(i) + "\n";
        }
        if (!qQ.isCanAnswer()) {
            error.setVisibility(View.VISIBLE);
            error.setText(err);
        }

        // A result delivered again replaces the slices of the last one.
        entries.clear();
        for (Map.Entry<String, Integer> r : res.entrySet()) {
            entries.add(new PieEntry(r.getValue(), r.getKey()));
            // For {"Yes":3,"No":5} the total is 8 and the slices show 37.5% and 62.5%. HashMap
            // iteration order is unspecified, so slice order and colours can vary between runs.
            total += r.getValue();
        }

        // Total response
          if (respones != null) {
              respones.setText(String.valueOf(total));
          } else {
              // This fallback runs when update() is called before this fragment's view has bound
              // the field.
              respones = getActivity().findViewById(R.id.response);
              respones.setText(String.valueOf(total));
          }

        // PieChart
        setUpPieChart();
    }
}
