package com.welnelio.yimresearch.pojo;

import com.welnelio.yimresearch.R;

/**
 * A row of the invite screen. Its icon follows the row (InviteIndexFragment's cases): 0 friend
 * list, 1 e-mail, 2 copy link, 3 share.
 */
public class InviteItem {
    private static final int[] ICONS = {R.drawable.ic_invite_friends, R.drawable.ic_invite_mail,
            R.drawable.ic_invite_link, R.drawable.ic_invite_share};

    private String title;
    private int icon;
    private int order;
    private boolean hasNext;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The drawable of the row given to setIcon.
     */
    public int getIcon() {
        return ICONS[icon];
    }

    /**
     * @param row the row index, 0 to 3
     */
    public void setIcon(int row) {
        this.icon = row;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
