package com.welnelio.yimresearch.pojo;

/**
 * A news category of the home screen: its id, how many of the listed news items are its own and
 * its name.
 */
public class NewsCategory {
    private final int id;
    private final int size;
    private final String name;

    public NewsCategory(int id, int size, String name) {
        this.id = id;
        this.size = size;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }
}
