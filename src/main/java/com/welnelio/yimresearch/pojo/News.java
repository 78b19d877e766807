package com.welnelio.yimresearch.pojo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A news item: title, picture, page address and the day it was published.
 */
public class News {
    private int id;
    private String title;
    private String image;
    private String url;
    private Calendar date;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    /**
     * encode true escapes the spaces of the address, so it can be requested as given.
     */
    public void setImage(String image, boolean encode) {
        this.image = encode ? encodeSpaces(image) : image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url, boolean encode) {
        this.url = encode ? encodeSpaces(url) : url;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    /**
     * The date in the given SimpleDateFormat pattern, or "" when there is none.
     */
    public String getDateString(String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date.getTime());
    }

    static String encodeSpaces(String address) {
        return address == null ? null : address.replace(" ", "%20");
    }
}
