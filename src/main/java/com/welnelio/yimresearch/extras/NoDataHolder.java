/*
 * Holds the single message text view of the list row shown when there is no data.
 */
package com.welnelio.yimresearch.extras;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;

public class NoDataHolder extends RecyclerView.ViewHolder {
    public TextView message;

    public NoDataHolder(View itemView) {
        super(itemView);
        message = itemView.findViewById(R.id.txt_nodata);
    }
}
