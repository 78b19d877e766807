// Stand-in for MPAndroidChart's PieChart (MPAndroidChart is not served): a View that draws one
// slice per entry in proportion to its value, in the data set's colours, with the slice's value
// (a percentage of the sum when asked) and label; the no-data text when there is nothing to draw.
// When rotation is enabled a drag turns the pie.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * This legend is kept but never drawn, while the real PieChart draws its legend by default.
     */
    private final Legend legend = new Legend();
    private Description description = new Description();
    private PieData data;
    private String noDataText = "No chart data available.";
    private boolean usePercentValues;
    private boolean rotationEnabled = true;
    private float rotation = 270f;
    private float lastAngle;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
        invalidate();
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        invalidate();
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    private float total() {
        float total = 0;
        for (PieEntry e : data.getDataSet().getEntries()) {
            total += e.getValue();
        }
        return total;
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        if (data == null || total() <= 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12));
            canvas.drawText(noDataText, cx, cy, textPaint);
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = total();
        float radius = Math.min(cx, cy) * 0.9f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float start = rotation;
        // Slices are drawn as full wedges with no centre hole, unlike the real PieChart, which
        // draws a hole by default.
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            slicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, start, sweep, true, slicePaint);
            start += sweep;
        }
        // Values in the data set's text colour, labels below them in white.
        textPaint.setTextSize(dp(set.getValueTextSize()));
        start = rotation;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = e.getValue() / total * 360f;
            double mid = Math.toRadians(start + sweep / 2f);
            float x = cx + (float) Math.cos(mid) * radius * 0.6f;
            float y = cy + (float) Math.sin(mid) * radius * 0.6f;
            float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
            textPaint.setColor(set.getValueTextColor());
            canvas.drawText(set.getValueFormatter() != null ? set.getValueFormatter().getFormattedValue(value)
                    : String.format(Locale.US, "%.1f", value), x, y, textPaint);
            if (e.getLabel() != null) {
                textPaint.setColor(Color.WHITE);
                canvas.drawText(e.getLabel(), x, y + textPaint.getTextSize() * 1.2f, textPaint);
            }
            start += sweep;
        }
        if (description.getText() != null && !description.getText().isEmpty()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp(description.getTextSize()));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(4), getHeight() - dp(4), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rotationEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // A drag only turns the pie, with no fling after release and no highlight on tap, both of
        // which the real chart does by default.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            rotation = (rotation + angle - lastAngle) % 360f;
            invalidate();
        }
        lastAngle = angle;
        return true;
    }
}
