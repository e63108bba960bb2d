/*
 * Wraps one adapter entry, holding either a database row or a transfer bundle; each constructor
 * sets only its own field, leaving the other null, and sets isFromDb to match.
 */
package com.eltarel.hitchernet;

public class AdapterDataItem {
    DbData dbData;
    HnBundle hnBundle;
    boolean isFromDb=false; //if false data from transfer
    public AdapterDataItem(DbData dbData)
    {
        this.dbData=dbData;
        isFromDb=true;
    }

    public AdapterDataItem(HnBundle hnBundle)
    {
        this.hnBundle=hnBundle;
        isFromDb=false;
    }
}
