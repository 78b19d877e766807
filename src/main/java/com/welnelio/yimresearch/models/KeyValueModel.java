package com.welnelio.yimresearch.models;

/**
 * An id with its text, as Parser.parseKeyValue reads them.
 */
public class KeyValueModel {
    private final int id;
    private final String value;

    public KeyValueModel(int id, String value) {
        this.id = id;
        this.value = value;
    }
}
