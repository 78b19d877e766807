/*
 * Shows a plain list of survey entries, one row per SurveyInformation.
 * SurveyListHelper.setDataToView fills each row into the shared extras ItemHolder, which is built
 * with this adapter's context. setData swaps in the caller's list and redraws every row, and
 * positions map straight to list indexes.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.ItemHolder;
import com.welnelio.yimresearch.extras.NoDataHolder;
import com.welnelio.yimresearch.extras.SurveyListHelper;
import com.welnelio.yimresearch.pojo.SurveyInformation;

import java.util.ArrayList;
import java.util.List;

public class PubPriSurveyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_NO_DATA = 3;

    private final Context context;
    private final LayoutInflater inflater;
    private List<SurveyInformation> data = new ArrayList<>();

    public PubPriSurveyAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept as given, so changes made to it later appear only after another notify.
     */
    public void setData(ArrayList<SurveyInformation> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ITEM:
                // The row index is the list index, since there are no header rows.
                SurveyListHelper.setDataToView((ItemHolder) holder, data.get(position));
                break;
            case TYPE_NO_DATA:
                NoDataHolder noDataHolder = (NoDataHolder) holder;
                // The no-data row shows the standard empty-list message.
                noDataHolder.message.setText(context.getString(R.string.message_no_data));
                break;
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {

            case TYPE_ITEM:
                view = inflater.inflate(R.layout.item_survey_list, parent, false);
                // The row holder takes the context along with the inflated item_survey_list view.
                viewHolder = new ItemHolder(context, view);
                break;
            case TYPE_NO_DATA:
                view = inflater.inflate(R.layout.item_no_data, parent, false);
                viewHolder = new NoDataHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows.
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is reported as an item row.
        return TYPE_ITEM;
    }
}
