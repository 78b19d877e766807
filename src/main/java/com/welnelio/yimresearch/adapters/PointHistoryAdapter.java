/*
 * Lists the user's point history in two sections, points from surveys and then from other sources,
 * under a top row that shows the user's avatar, points and name and opens point exchange. setData
 * joins both lists into data, survey entries first. getItemCount lays out the rows and records the
 * header and no-data positions, and getItemViewType calls it each time, so those positions are
 * current before any row is typed. Each section shows its entries or a single no-data row, and a
 * loading row always closes the list. The top row's holder requests the user's points when it is
 * created.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.GroupHeaderHolder;
import com.welnelio.yimresearch.extras.NoDataHolder;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.PointExchangeFragment;
import com.welnelio.yimresearch.pojo.PointHistory;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoadImage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type codes; TYPE_LOADING marks the final row.
     */
    private final int TYPE_TOP = 0;
    private final int TYPE_GROUP_HEADER = 1;
    private final int TYPE_ITEM = 2;
    private final int TYPE_NO_DATA = 3;
    private final int TYPE_LOADING = 4;

    Context context;
    FragmentManager fragmentManager;
    LayoutInflater inflater;
    /**
     * Positions of the two section headers and of any no-data rows, rebuilt by each getItemCount
     * call.
     */
    ArrayList<Integer> groupPosition;
    ArrayList<Integer> noDataPos;
    /**
     * Section titles, indexed by a header's place in groupPosition.
     */
    String[] arrGroupHeader;

    ArrayList<PointHistory> fromSurvey = new ArrayList<>();
    ArrayList<PointHistory> fromGame = new ArrayList<>();
    ArrayList<PointHistory> data = new ArrayList<>();

    public PointHistoryAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        arrGroupHeader = new String[]{context.getString(R.string.header_fromSurvey), context.getString(R.string.header_fromOthers)};
        inflater = LayoutInflater.from(context);
    }

    /**
     * Survey entries come first in data, which is the order the index formula in onBindViewHolder
     * relies on; data is a new list, while the two section fields keep the caller's lists.
     */
    public void setData(ArrayList<PointHistory> fromSurvey, ArrayList<PointHistory> fromGame) {
        this.fromSurvey = fromSurvey;
        this.fromGame = fromGame;
        data = new ArrayList<>(fromSurvey);
        data.addAll(fromGame);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_GROUP_HEADER:
                view = inflater.inflate(R.layout.item_group_header_see_more, parent, false);
                viewHolder = new GroupHeaderHolder(view);
                break;
            case TYPE_ITEM:
                view = inflater.inflate(R.layout.item_point_history, parent, false);
                viewHolder = new ItemHolder(view);
                break;
            case TYPE_NO_DATA:
                view = inflater.inflate(R.layout.item_no_data, parent, false);
                viewHolder = new NoDataHolder(view);
                break;
            case TYPE_TOP:
                view = inflater.inflate(R.layout.item_point_index_topnav, parent, false);
                viewHolder = new TopNavHolder(view);
                break;
            case TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                viewHolder = new LoadingViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        Resources resources = context.getResources();
        String point_title = resources.getString(R.string.title_point);
        String no_data_message = resources.getString(R.string.message_no_data);

        switch (viewType) {
            case TYPE_GROUP_HEADER:
                GroupHeaderHolder groupHolder = (GroupHeaderHolder) holder;
                // The header at position 1 gets the survey title and the second header gets the
                // other title.
                int group_position = groupPosition.indexOf(position);
                groupHolder.title.setText(arrGroupHeader[group_position]);
                // The see-more button of the shared header layout is hidden in this screen.
                groupHolder.btnMore.setVisibility(View.GONE);
                break;
            case TYPE_ITEM:
                ItemHolder itemHolder = (ItemHolder) holder;

                // Survey rows start at 2 and game rows follow the second header, so the data index
                // comes from the position itself, whatever order rows are bound in.
                PointHistory obj = data.get(position < groupPosition.get(1) ? position - 2 : fromSurvey.size() + position - groupPosition.get(1) - 1);
                itemHolder.title.setText(obj.getTitle());
                itemHolder.date.setText(obj.getDateString());
                // The point text is the number followed directly by the title_point string, with
                // no space between them.
                String point = obj.getPoint() + point_title;
                itemHolder.point.setText(point);
                break;
            case TYPE_NO_DATA:
                NoDataHolder noDataHolder = (NoDataHolder) holder;
                noDataHolder.message.setText(no_data_message);
                break;
            // The top row loads its content when its holder is created, and the loading row only
            // shows a progress bar, so neither needs binding.
            case TYPE_TOP:
                break;
            case TYPE_LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counting rebuilds the position lists from the current section sizes.
        groupPosition = new ArrayList<>();
        noDataPos = new ArrayList<>();
        groupPosition.add(1);

        int count;
        // An empty survey section takes one no-data row at 2; otherwise count ends on the last
        // survey row.
        if (fromSurvey.size() == 0) {
            count = 2;
            noDataPos.add(count);
        } else {
            count = fromSurvey.size() + 1;
        }
        // The second header goes on the row right after the survey section.
        groupPosition.add(++count);

        if (fromGame.size() == 0) {
            // An empty game section likewise gets one no-data row after its header.
            noDataPos.add(++count);
        } else {
            count += fromGame.size();
        }
        // count moves to the loading row, and the total is one more than that position. Example: 3
        // survey and 2 game entries give top 0, header 1, rows 2 to 4, header 5, rows 6 and 7,
        // loading 8, so 9 rows; with both sections empty there are 6.
        count++;
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Calling getItemCount here both finds the last position and refreshes the header and
        // no-data lists checked below.
        int lastItem = getItemCount() - 1;
        if (position == 0)
            return TYPE_TOP;
        else if(position == lastItem)
            return TYPE_LOADING;
        else {
            if (noDataPos.contains(position))
                return TYPE_NO_DATA;

            else if (groupPosition.contains(position)) {
                return TYPE_GROUP_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }
    }

    /**
     * Holder for the top row; it wires the exchange button and sends the points request as soon as
     * it is made.
     */
    class TopNavHolder extends RecyclerView.ViewHolder {
        Button btnExchange, btnCancelExchange;

        public TopNavHolder(@NonNull View itemView) {
            super(itemView);

            btnExchange = itemView.findViewById(R.id.point_exchange);
            btnCancelExchange = itemView.findViewById(R.id.point_cancel_exchange);

            btnExchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the outer container with the exchange fragment and records the step
                    // on the back stack, so Back returns here with the reverse slide.
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_fade_in_right, 0, 0, R.anim.slide_fade_out_right)
                            .addToBackStack(null)
                            .replace(R.id.fragment_outer, PointExchangeFragment.newInstance())
                            .commit();
                }
            });
            // The cancel-exchange button is hidden in this screen, and its click only writes a log
            // line.
            btnCancelExchange.setVisibility(View.GONE);
            btnCancelExchange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("TAG", "onClick: Blick");
                }
            });
            // Each new top-row holder sends its own request, so recreating the row fetches the
            // points again.
            getPointVisualizeData();
        }

        private void getPointVisualizeData() {

            MyApplication.checkGetUserPoint(context, new JsonRequestCallback() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // The views are looked up when the reply arrives; the point and name views
                        // are updated only if found.
                        CircularImageView imageAvatar = itemView.findViewById(R.id.point_avatar);
                        TextView point = itemView.findViewById(R.id.point_point);
                        TextView name = itemView.findViewById(R.id.point_name);

                        // Missing fields fall back to 0 points and an empty name.
                        int pointInt = Utils.contains(response, "Point") ? response.getInt("Point") : 0;
                        String fullName = Utils.contains(response, "FullName") ? response.getString("FullName") : "";
                        // The avatar comes from local storage, not from the reply, and is loaded
                        // only when one is stored.
                        String avatar = Utils.getAvatarFromLocal();
                        if(avatar != null) {
                            LoadImage.load(avatar, imageAvatar, R.drawable.no_image);
                        }
                        if(point != null){
                            point.setText(String.valueOf(pointInt));
                        }
                        if(name!=null){
                            name.setText(fullName);
                        }

                    } catch (JSONException e) {
                        // A JSON failure is raised before any view is updated, so the row keeps
                        // what it showed; the error is printed and sent to Crashlytics.
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                // A failed request leaves the top row as it was inflated.
                @Override
                public void onError(VolleyError error) {
                }
            });
        }
    }

    /**
     * Holder for one history entry, with its title, date and point text.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        TextView title, date, point;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.history_title);
            date = itemView.findViewById(R.id.history_date);
            point = itemView.findViewById(R.id.history_point);
        }
    }

    /**
     * Holder for the closing loading row; it only looks up its progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
