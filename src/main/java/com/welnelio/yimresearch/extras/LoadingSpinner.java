/*
 * Swaps a RecyclerView for a circular progress view while data loads: loading hides the list and
 * starts the spinner, and loaded shows the list again and hides the spinner.
 */
package com.welnelio.yimresearch.extras;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class LoadingSpinner {
    RecyclerView recyclerView;
    CircularProgressView progressView;

    public LoadingSpinner(RecyclerView recyclerView, CircularProgressView progressView) {
        this.recyclerView = recyclerView;
        this.progressView = progressView;
    }

    public void loading() {
        recyclerView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
    }

    public void loaded() {
        recyclerView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }
}
