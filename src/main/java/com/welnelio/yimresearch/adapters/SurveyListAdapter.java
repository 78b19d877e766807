package com.welnelio.yimresearch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.activities.PubPriSurveyActivity;
import com.welnelio.yimresearch.extras.GroupHeaderHolder;
import com.welnelio.yimresearch.extras.ItemHolder;
import com.welnelio.yimresearch.extras.NoDataHolder;
import com.welnelio.yimresearch.extras.SurveyListHelper;
import com.welnelio.yimresearch.pojo.SurveyInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Home survey list: one header per group (public, private, quick, info, in the order of the map
 * given to setData), each followed by its survey rows or a single no-data row.
 * The header's title is the matching setHeader entry with the group's new-survey count, and its
 * "see more" opens that group's full list.
 */
public class SurveyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_GROUP_HEADER = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_NO_DATA = 3;

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Adapter position of a survey row → its index in data. Headers and no-data rows have no
     * entry.
     */
    public SparseIntArray mapItems = new SparseIntArray();
    public List<SurveyInformation> data = new ArrayList<>();

    private List<String> header = new ArrayList<>();
    private HashMap<String, String> numberOfNewSurvey = new HashMap<>();
    // Per adapter position: its row type, and for headers the group key and group index.
    private final ArrayList<Integer> types = new ArrayList<>();
    private final HashMap<Integer, String> groupKeys = new HashMap<>();
    private final HashMap<Integer, Integer> groupIndexes = new HashMap<>();

    public SurveyListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Opens the full list of one group (type public, private, quick or info).
     */
    public static void startSurveyList(Context context, String type, String title) {
        Intent intent = new Intent(context, PubPriSurveyActivity.class);
        intent.putExtra("surveyType", type);
        intent.putExtra("title", title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void setHeader(List<String> header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public void setNumberOfNewSurvey(HashMap<String, String> numberOfNewSurvey) {
        this.numberOfNewSurvey = numberOfNewSurvey;
        notifyDataSetChanged();
    }

    public void setData(LinkedHashMap<String, ArrayList<SurveyInformation>> items) {
        reset();
        int group = 0;
        for (Map.Entry<String, ArrayList<SurveyInformation>> entry : items.entrySet()) {
            groupKeys.put(types.size(), entry.getKey());
            groupIndexes.put(types.size(), group++);
            types.add(TYPE_GROUP_HEADER);
            ArrayList<SurveyInformation> surveys = entry.getValue();
            if (surveys == null || surveys.isEmpty()) {
                types.add(TYPE_NO_DATA);
                continue;
            }
            for (SurveyInformation survey : surveys) {
                mapItems.put(types.size(), data.size());
                data.add(survey);
                types.add(TYPE_ITEM);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Empties the list on screen.
     */
    public void clear() {
        reset();
        notifyDataSetChanged();
    }

    /**
     * Drops the position map and the rows, ready for the next setData.
     */
    public void reset() {
        mapItems = new SparseIntArray();
        data = new ArrayList<>();
        types.clear();
        groupKeys.clear();
        groupIndexes.clear();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_GROUP_HEADER:
                view = inflater.inflate(R.layout.item_group_header_see_more, parent, false);
                return new GroupHeaderHolder(view);
            case TYPE_NO_DATA:
                view = inflater.inflate(R.layout.item_no_data, parent, false);
                return new NoDataHolder(view);
            default:
                view = inflater.inflate(R.layout.item_survey_list, parent, false);
                return new ItemHolder(context, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_GROUP_HEADER:
                GroupHeaderHolder headerHolder = (GroupHeaderHolder) holder;
                final String key = groupKeys.get(position);
                int index = groupIndexes.get(position);
                final String title = index < header.size() ? header.get(index) : key;
                String count = numberOfNewSurvey == null ? null : numberOfNewSurvey.get(key);
                // The count of new surveys follows the title, e.g. "สาธารณะ (3)"; none shows no count.
                if (count != null && !count.equals("0")) {
                    headerHolder.title.setText(title + " (" + count + ")");
                } else {
                    headerHolder.title.setText(title);
                }
                headerHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSurveyList(context, key, title);
                    }
                });
                break;
            case TYPE_ITEM:
                SurveyListHelper.setDataToView((ItemHolder) holder, data.get(mapItems.get(position)));
                break;
            case TYPE_NO_DATA:
                ((NoDataHolder) holder).message.setText(context.getString(R.string.message_no_data));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }
}
