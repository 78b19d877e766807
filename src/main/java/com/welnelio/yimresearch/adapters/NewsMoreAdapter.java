/*
 * Shows a flat list of news, one row per entry, with its title, its date as day/month/year, and an
 * image loaded through LoadImage with ic_vinaresearch passed as the default drawable.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.pojo.News;
import com.welnelio.yimresearch.requestors.LoadImage;

import java.util.ArrayList;

public class NewsMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<News> data = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;

    public NewsMoreAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself and redraws every row, so later edits to that list show only
     * after another notify.
     */
    public void setData(ArrayList<News> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_news, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder)holder;
        // Positions map straight to list indexes, since there are no header or footer rows.
        News obj = data.get(position);
        itemHolder.title.setText(obj.getTitle());

        itemHolder.date.setText(obj.getDateString("dd/MM/yyyy"));
        LoadImage.load(obj.getImage(),itemHolder.image , R.drawable.ic_vinaresearch);
    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows at all.
        return data.size();
    }

    /**
     * Holder that looks up its three views once, when an item_news row is inflated.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        TextView title, date;
        ImageView image;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.news_title);
            date = itemView.findViewById(R.id.news_date);
            image = itemView.findViewById(R.id.news_image);
        }
    }
}
