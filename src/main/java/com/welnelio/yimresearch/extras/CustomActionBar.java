package com.welnelio.yimresearch.extras;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelio.yimresearch.R;

/**
 * The bar a full-screen fragment includes from layout custom_action_bar: a back button, a title
 * and a save button that stays hidden until showSaveButton.
 * The callback fields are read at click time, so they may be set after construction.
 */
public class CustomActionBar {
    /**
     * Runs when the screen closes after its save button was pressed (the screen closes itself
     * on a successful save, e.g. BasicInfoFragment once the update went through).
     */
    public DoneCallback doneCallback;
    /**
     * Runs when the bar's back button is pressed, before going back.
     */
    public BackCallback backCallback;

    private final Activity activity;
    private final ImageView btnBack;
    private final TextView title;
    private final TextView btnSave;
    private boolean saved = false;

    public CustomActionBar(View view, Activity activity) {
        this.activity = activity;
        btnBack = view.findViewById(R.id.action_bar_back);
        title = view.findViewById(R.id.action_bar_title);
        btnSave = view.findViewById(R.id.action_bar_save);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by back is not a finished save.
                saved = false;
                if (backCallback != null) {
                    backCallback.click();
                }
                CustomActionBar.this.activity.onBackPressed();
            }
        });
    }

    public CustomActionBar(View view, Activity activity, String title) {
        this(view, activity);
        setTitle(title);
    }

    public CustomActionBar(View view, Activity activity, final SaveCallback saveCallback) {
        this(view, activity);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saved = true;
                saveCallback.click();
            }
        });
        // The screen's view leaves the window when the screen closes. After a save that means
        // the save went through and the screen closed itself.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (saved && doneCallback != null) {
                    saved = false;
                    doneCallback.click();
                }
            }
        });
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void showSaveButton() {
        btnSave.setVisibility(View.VISIBLE);
    }

    public void setBtnSaveTitle(String title) {
        btnSave.setText(title);
    }

    /**
     * Colours the bar itself, the title's parent.
     */
    public void setBackgroundColor(int color) {
        ((View) title.getParent()).setBackgroundColor(color);
    }

    public void setBackIcon(int resId) {
        btnBack.setImageResource(resId);
    }

    public interface SaveCallback {
        void click();
    }

    public interface DoneCallback {
        void click();
    }

    public interface BackCallback {
        void click();
    }
}
