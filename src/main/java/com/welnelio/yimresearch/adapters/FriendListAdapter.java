/*
 * Shows a friend list in which each row has an avatar, a full name and an email. An empty list
 * becomes a single "no data" row. getItemCount and getItemViewType both key off data.size(), so
 * the two always agree on that placeholder case. setData replaces the list and redraws every row.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.NoDataHolder;
import com.welnelio.yimresearch.pojo.FriendList;
import com.welnelio.yimresearch.requestors.LoadImage;

import java.util.ArrayList;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Starts empty, so the placeholder row appears before setData is called.
     */
    private ArrayList<FriendList> data = new ArrayList<>();

    /**
     * View type codes that select between the friend layout and the no-data layout.
     */
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_NO_DATA = 3;


    private final LayoutInflater inflater;
    private final Context context;

    public FriendListAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<FriendList> friendList)
    {
        // Every row is redrawn, because both the count and the view types may change when the list
        // becomes empty or non-empty.
        this.data = friendList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        int viewType = getItemViewType(position);
        switch (viewType)
        {
            case TYPE_ITEM:
                ItemHolder itemHolder = (ItemHolder) holder;
                FriendList friendList = data.get(position);
                itemHolder.fullName.setText(friendList.getFullname());
                itemHolder.email.setText(friendList.getEmail());

                // A non-empty URL is loaded with the default drawable as a fallback; otherwise the
                // default is set directly, so a recycled row never keeps another friend's avatar.
                if(friendList.getUrlAvatar() != null && !friendList.getUrlAvatar().equals(""))
                    LoadImage.load(friendList.getUrlAvatar(), itemHolder.avatar, R.drawable.ic_vinaresearch);
                else
                    itemHolder.avatar.setImageResource(R.drawable.ic_vinaresearch);
                break;

            case TYPE_NO_DATA:
                NoDataHolder noDataHolder = (NoDataHolder) holder;
                // The placeholder text is set on every bind.
                noDataHolder.message.setText(context.getString(R.string.message_no_data));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case TYPE_ITEM:
                View view = inflater.inflate(R.layout.item_friend_list, parent, false);
                return new ItemHolder(view);

            case TYPE_NO_DATA:
                View noDataView = inflater.inflate(R.layout.item_no_data, parent, false);
                return new NoDataHolder(noDataView);

            default:
                return null;
        }
    }

    @Override
    public int getItemCount()
    {
        // For example, zero friends give one placeholder row, and five friends give five rows with
        // no placeholder.
        if(data.size() == 0)
            return 1;
        return data.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The type depends only on whether the list is empty, never on the position.
        if (data.size() == 0)
            return TYPE_NO_DATA;
        return TYPE_ITEM;
    }


    /**
     * Holds the avatar, name and email views of one friend row.
     */
    class ItemHolder extends RecyclerView.ViewHolder
    {
        CircularImageView avatar;
        TextView fullName, email;


        public ItemHolder(@NonNull View itemView)
        {
            super(itemView);
            avatar = itemView.findViewById(R.id.friend_avatar);
            fullName = itemView.findViewById(R.id.friend_fullname);
            email = itemView.findViewById(R.id.friend_email);
        }
    }
}
