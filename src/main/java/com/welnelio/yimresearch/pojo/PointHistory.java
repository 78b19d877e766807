package com.welnelio.yimresearch.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the points history.
 */
public class PointHistory {
    private int id;
    private String title;
    private int point;
    private Date date;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The date as dd/MM/yyyy HH:mm, or "" when there is none.
     */
    public String getDateString() {
        return date == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }
}
