/*
 * Builds fixed, in-memory option lists of labels, wrapping each label in a JsonKeyValue whose id
 * comes from its position, and looks entries up by id. Each public call builds a new list, so a
 * caller that changes what it gets does not affect later calls.
 */
package com.welnelio.yimresearch.database;

import java.util.ArrayList;

public class DBUtils {
    public static ArrayList<JsonKeyValue> NUM_CHILD() {
        String[] data = new String[]{"ไม่มีบุตร", "1 คน", "2 คน", "3 คน", "4 คน", "5 คนหรือมากกว่า"};
        return generateKeyValueData(data);
    }

    public static ArrayList<JsonKeyValue> NUM_FAMILY() {
        String[] data = new String[]{"อยู่คนเดียว", "2 คน", "3 คน", "4 คน", "5 คน", "6 คน", "7 คน", "8 คน", "9 คน", "10 คนหรือมากกว่า"};
        ArrayList<JsonKeyValue> result = new ArrayList<>();
        // Family size ids start at 1 instead of 0
        for (JsonKeyValue jsonKeyValue : generateKeyValueData(data)) {
            // After this shift the family labels carry ids 1 to 10, while the child labels keep
            // ids 0 to 5.
            jsonKeyValue.setId(jsonKeyValue.getId() + 1);
            result.add(jsonKeyValue);
        }
        return result;
    }

    /**
     * Child ids run from 0 to 5, so getNumChildById(0) gives the first label and any id of 6 or
     * more gives null.
     */
    public static JsonKeyValue getNumChildById(int id) {
        return getValue(NUM_CHILD(), id);
    }

    public static JsonKeyValue getNumFamilyById(int id) {
        return getValue(NUM_FAMILY(), id);
    }

    /**
     * Ids follow array order: the label at index 0 gets id 0, the one at index 1 gets id 1, and so
     * on.
     */
    private static ArrayList<JsonKeyValue> generateKeyValueData(String[] data) {
        ArrayList<JsonKeyValue> result = new ArrayList<>();

        for (int index = 0; index < data.length; index++) {

            JsonKeyValue keyValue = new JsonKeyValue();
            keyValue.setId(index);
            keyValue.setValue(data[index]);

            result.add(keyValue);
        }

        return result;
    }

    /**
     * Linear scan that returns the first entry with a matching id, or null when none matches; for
     * example, getNumFamilyById(0) is null because family ids start at 1.
     */
    private static JsonKeyValue getValue(ArrayList<JsonKeyValue> data, int id) {
        for (int index = 0; index < data.size(); index++) {
            JsonKeyValue keyValue = data.get(index);

            if (keyValue.getId() == id) {
                return keyValue;
            }
        }

        return null;
    }
}
