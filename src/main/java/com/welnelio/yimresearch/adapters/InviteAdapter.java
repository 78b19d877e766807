/*
 * Shows a fixed list of invite options that the constructor builds once from the invite_items
 * string array. Each item takes its array index as both its icon value and its order. Only the
 * first item is marked to show the trailing arrow. Binding copies the icon, title and arrow
 * visibility of each item into its row.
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
import com.welnelio.yimresearch.pojo.InviteItem;

import java.util.ArrayList;

public class InviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Filled once in the constructor; the row count always equals the array length.
     */
    public ArrayList<InviteItem> inviteItems = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;
    public InviteAdapter(Context context)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        String[] arrInvite = context.getResources().getStringArray(R.array.invite_items);
        // The loop index sets the icon and the order, and hasNext is set only for index 0.
        for(int i = 0; i < arrInvite.length; i++)
        {
            InviteItem inviteItem = new InviteItem();
            inviteItem.setTitle(arrInvite[i]);
            inviteItem.setIcon(i);
            inviteItem.setOrder(i);
            if(i == 0)
                inviteItem.setHasNext(true);
            inviteItems.add(inviteItem);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        ItemHolder itemHolder = (ItemHolder) holder;
        InviteItem inviteItem = inviteItems.get(position);
        // The stored icon value is passed straight to setImageResource as a resource id.
        itemHolder.icon.setImageResource(inviteItem.getIcon());
        itemHolder.title.setText(inviteItem.getTitle());
        // A recycled row may have shown the arrow, so it is hidden again for rows without it.
        if(inviteItem.isHasNext())
            itemHolder.next.setVisibility(View.VISIBLE);
        else
            itemHolder.next.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // All rows share one layout, so viewType is ignored.
        View view = inflater.inflate(R.layout.item_invite, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return inviteItems.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView title;
        ImageView icon, next;

        ItemHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.invite_title);
            icon = view.findViewById(R.id.invite_icon);
            next = view.findViewById(R.id.invite_next);
        }
    }
}
