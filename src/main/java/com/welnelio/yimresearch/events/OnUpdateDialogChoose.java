package com.welnelio.yimresearch.events;

/**
 * The choices of the application-update dialog.
 */
public interface OnUpdateDialogChoose {
    void onUpdate();

    void onCancel();

    void onCancelRequireUpdate();
}
