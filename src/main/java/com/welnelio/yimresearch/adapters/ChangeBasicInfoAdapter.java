/*
 * Shows a list of profile questions, each with its current answer. The question labels come from
 * the changeinfo_question string array, and the answers come from a map keyed by field name plus a
 * separate address string. The caller supplies both through one of the two setData overloads. The
 * adapter position does two jobs: it indexes the label array and, through the Keys position
 * constants, picks which map key to read. So the resource order, the Keys values and the map keys
 * must stay in step. One position, Keys.POS_BUTTON_CHILDREN, gets its own layout and is left
 * unbound.
 */
package com.welnelio.yimresearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.database.JsonKeyValue;
import com.welnelio.yimresearch.extras.Keys;
import com.welnelio.yimresearch.logging.L;

import java.util.HashMap;

public class ChangeBasicInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View type codes; getItemViewType returns TYPE_BUTTON for exactly one position and
     * TYPE_NORMAL for every other.
     */
    private final int TYPE_NORMAL = 0;
    private final int TYPE_BUTTON = 2;
    /**
     * Labels are indexed by adapter position, so the array needs an entry for every row that is
     * bound as TYPE_NORMAL.
     */
    private final String[] arrQuestion;
    /**
     * Starts as an empty map so getItemCount returns 0 before setData is first called.
     */
    private HashMap<String, JsonKeyValue> lstData = new HashMap<>();
    /**
     * Shown on the detail address row; while it is null, getItemCount keeps the list empty even if
     * answers exist.
     */
    private String address;
    private final LayoutInflater inflater;

    public ChangeBasicInfoAdapter(Context context)
    {
        this.arrQuestion = context.getResources().getStringArray(R.array.changeinfo_question);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces both the answers and the address, then rebinds every visible row.
     */
    public void setData(HashMap<String, JsonKeyValue> lstData, String address)
    {
        this.lstData = lstData;
        this.address = address;
        notifyDataSetChanged();
    }

    /**
     * Stores the new data but rebinds only the given position, so the caller should pass the row
     * whose answer changed; other rows keep their old text until they are bound again.
     */
    public void setData(HashMap<String, JsonKeyValue> lstData, String address, int position)
    {
        this.lstData = lstData;
        this.address = address;
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Both view types are wrapped in ItemHolder; for the button layout, binding never reads
        // the holder's text views.
        switch (viewType)
        {
            case TYPE_NORMAL:
                View viewItem = inflater.inflate(R.layout.item_info, parent, false);
                return new ItemHolder(viewItem);

            case TYPE_BUTTON:
                View viewIcon = inflater.inflate(R.layout.item_children_birthday, parent, false);
                return new ItemHolder(viewIcon);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The view type is recomputed from the position, so the switch below matches the layout
        // chosen in onCreateViewHolder.
        int viewType = getItemViewType(position);
        switch (viewType)
        {
            case TYPE_NORMAL:
                ItemHolder itemHolder = (ItemHolder) holder;
                L.m(Integer.toString(position));

                String question = arrQuestion[position];
                itemHolder.question.setText(question);

                // Defaults to empty, so a row whose key is missing shows blank text instead of
                // text left over from a recycled view.
                String value = "";
                // Each position reads a single map key and checks for null before calling
                // getValue; for example, the row at Keys.POS_CAREER shows the "career" entry, and
                // positions with no case stay empty.
                switch (position)
                {
                    case Keys.POS_MARRIED_STATUS:
                        if (lstData.get("married") != null)
                            value = lstData.get("married").getValue();
                        break;

                    case Keys.POS_POSITION:
                        if (lstData.get("duty") != null)
                            value = lstData.get("duty").getValue();
                        break;

                    case Keys.POS_CAREER:
                        if (lstData.get("career") != null)
                            value = lstData.get("career").getValue();
                        break;

                    case Keys.POS_PROVINCE:
                        if (lstData.get("province") != null)
                            value = lstData.get("province").getValue();
                        break;

                    case Keys.POS_DETAIL_ADDRESS:
                        // The address row reads the separate address field rather than the map.
                        value = address;
                        break;

                    case Keys.POS_CARD_PROVIDER:
                        if (lstData.get("cardProvider") != null)
                            value = lstData.get("cardProvider").getValue();
                        break;

                    case Keys.POS_NUMBER_CHILD:
                        if (lstData.get("isChild") != null)
                            value = lstData.get("isChild").getValue();
                        break;

                    case Keys.POS_NUMBER_FAMILY:
                        if (lstData.get("memberOfFamily") != null)
                            value = lstData.get("memberOfFamily").getValue();
                        break;

                    case Keys.POS_INDIVIDUAL_INCOME:
                        if (lstData.get("ownIncome") != null)
                            value = lstData.get("ownIncome").getValue();
                        break;

                    case Keys.POS_FAMILY_INCOME:
                        if (lstData.get("incomeOfFamily") != null)
                            value = lstData.get("incomeOfFamily").getValue();
                        break;
                }
                // Always set, even when empty, to clear recycled rows.
                itemHolder.answers.setText(value);
                break;

            case TYPE_BUTTON:
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        if(lstData.size() > 0 && address != null)//Nothing to show until the address is known
            return lstData.size() + 1 + 1; //Plus 1 for the address row and 1 for the children birthday button
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only this single position uses the button layout; every other position is a question
        // row.
        if (position == Keys.POS_BUTTON_CHILDREN)
            return TYPE_BUTTON;
        return TYPE_NORMAL;
    }

    /**
     * Holds the question label and the answer text of one row.
     */
    private class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView question, answers;

        ItemHolder(View itemView)
        {
            super(itemView);
            question = itemView.findViewById(R.id.question_title);
            answers = itemView.findViewById(R.id.answer);
        }
    }
}
