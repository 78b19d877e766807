// Stand-in for it.michelelacorte.elasticprogressbar.ElasticDownloadView (not served): a bar that
// grows in from the centre (intro), fills to the progress with its percentage above it, and ends
// filled with a tick (success) or a cross (fail), in OptionView's colours.
package it.michelelacorte.elasticprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class ElasticDownloadView extends View {

    private static final int PROGRESS = 0, SUCCESS = 1, FAIL = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private float intro = 1f;
    private int state = PROGRESS;

    public ElasticDownloadView(Context context) {
        this(context, null);
    }

    public ElasticDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Restarts at 0 % and lets the bar grow to its full width. */
    public void startIntro() {
        state = PROGRESS;
        progress = 0;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(a -> {
            intro = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** Percent, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void success() {
        state = SUCCESS;
        invalidate();
    }

    public void fail() {
        state = FAIL;
        invalidate();
    }

    private int color(int res) {
        return ContextCompat.getColor(getContext(), res);
    }

    /**
     * This stub draws flat rectangles and text with no elastic motion, unlike the library, whose
     * bar is drawn with elastic animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight(), pad = 8 * density;
        if (!OptionView.noBackground) {
            canvas.drawColor(color(OptionView.colorCloud));
        }
        float half = (w / 2f - pad) * intro;
        float barTop = h * 0.6f, barBottom = barTop + 6 * density;
        paint.setColor(color(OptionView.colorProgressBar));
        canvas.drawRect(w / 2f - half, barTop, w / 2f + half, barBottom, paint);
        int fill = state == SUCCESS ? OptionView.colorSuccess
                : state == FAIL ? OptionView.colorFail : OptionView.colorProgressBarInProgress;
        float end = state == PROGRESS ? progress / 100f : 1f;
        paint.setColor(color(fill));
        canvas.drawRect(w / 2f - half, barTop, w / 2f - half + 2 * half * end, barBottom, paint);
        paint.setColor(color(state == PROGRESS ? OptionView.colorProgressBarText : fill));
        paint.setTextSize(14 * density);
        String text = state == SUCCESS ? "\u2713" : state == FAIL ? "\u2717"
                : String.format(Locale.US, "%d%%", Math.round(progress));
        canvas.drawText(text, w / 2f, barTop - 6 * density, paint);
    }
}
