package com.eltarel.hitchernet;

import java.util.HashMap;

/**
 * TableName as key and dbValue as value
 */
public class DbData {
    public HashMap<String,String> dbData;

    /**
     * A representation of a modified row. This is used to send db actions to other phones
     */
    DbData(HashMap<String, String> dbData) {
        // Stores the caller's map itself, so later changes to that map show here.
        this.dbData=dbData;
    }
}
