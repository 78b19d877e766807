package com.welnelio.yimresearch.extras;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;

/**
 * Holder for a group header row (layout item_group_header_see_more): a title, an icon and a
 * "see more" button.
 */
public class GroupHeaderHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public ImageView icon;
    public View btnMore;

    public GroupHeaderHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.header_title);
        icon = itemView.findViewById(R.id.header_icon);
        btnMore = itemView.findViewById(R.id.header_see_more);
    }
}
