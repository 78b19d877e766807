/*
 * Mutable holder for an int id and its String value; they stay 0 and null until their setters run.
 */
package com.welnelio.yimresearch.database;

/**
 * One id/value entry of a lookup list.
 */
public class JsonKeyValue {
    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
