/*
 * Wraps a MaterialDialog that shows an indeterminate progress bar with a title and a message.
 * Title, content and cancelable are read only inside showDialog, so the setters change the next
 * dialog shown, not one already on screen.
 */
package com.welnelio.yimresearch.extras;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class LoadingDialog {
    private final Context context;
    private String content = "Please wait...";
    private String title = "Loading";
    /**
     * Defaults to false, so the dialog cannot be cancelled by the user and stays up until
     * hideDialog runs.
     */
    private boolean cancelable = false;
    private MaterialDialog dialog;

    public LoadingDialog(Context c) {
        this.context = c;
    }

    public LoadingDialog(Context c, String title, String content) {
        this.context = c;
        this.title = title;
        this.content = content;
    }

    public void showDialog() {
        // Dismissing the previous dialog first stops repeated calls from stacking dialogs; only
        // the latest one is referenced.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new MaterialDialog.Builder(context)
                .title(title)
                .progress(true, 0)
                .cancelable(cancelable)
                .content(content)
                .show();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
