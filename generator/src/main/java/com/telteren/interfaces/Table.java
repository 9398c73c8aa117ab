package com.telteren.interfaces;

import java.util.Vector;

/**
 * A table of a design.
 */
public interface Table
{
    /**
     * @return the table's id, unique within the design
     */
    public int getId();
    /**
     * @return the table's name, by which the tables are sorted
     */
    public String getName();
    /**
     * @return the name shown for the table, from which its database name is made
     */
    public String getDisplayName();
    /**
     * @return the table's type; only tables of type 0 and 3 are created
     */
    public int getTableType();
    /**
     * @param nonRelationship true for the columns that are not relationship columns
     * @return the table's columns (Column elements)
     */
    public Vector getColumns(boolean nonRelationship);
    /**
     * @param rel a relationship
     * @return true if this table is the relationship's left table
     */
    public boolean isLeftTableOf(Relationship rel);
    /**
     * @param rel a relationship
     * @return true if this table is the relationship's right table
     */
    public boolean isRightTableOf(Relationship rel);
}
