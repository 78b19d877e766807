package com.welnelio.yimresearch.database;

/**
 * Where each lookup list lives among the assets.
 */
public class DBJsonMapping {
    /**
     * The asset file of a list: "province" is in "province.json".
     */
    public static String getFilePath(String key) {
        return key + ".json";
    }
}
