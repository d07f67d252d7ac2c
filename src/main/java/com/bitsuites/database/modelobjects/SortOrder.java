package com.bitsuites.database.modelobjects;

/**
 * One ORDER BY term: a column and its direction.
 */
public class SortOrder {

    public String column;
    public boolean ascending;

    public SortOrder(String column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }
}
