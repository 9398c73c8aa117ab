package com.telteren.interfaces;

/**
 * A column of a design's table.
 */
public interface Column
{
    /**
     * @return the column's id, unique within its table
     */
    public int getId();
    /**
     * @return the name shown for the column, from which its database name is made
     */
    public String getDisplayName();
    /**
     * @return the column's data type code, which each generator maps to its own type
     */
    public int getDataType();
    /**
     * @return the column's action type; only columns of action type 0 get unique constraints
     */
    public int getActionType();
    /**
     * @return false for a placeholder column that gets no database column
     */
    public boolean isPersisted();
    /**
     * @return true if the column must hold a value (NOT NULL)
     */
    public boolean isRequired();
    /**
     * @return true if the column's values must be unique
     */
    public boolean isUnique();
}
