package com.telteren.interfaces;

/**
 * A relationship between two tables of a design.
 */
public interface Relationship
{
    /**
     * @return the relationship's id
     */
    public int getId();
    /**
     * @return the relationship's type; types 1, 3, 5 and 6 get columns
     */
    public int getRelationshipType();
    /**
     * @return the left table
     */
    public Table getLeftTable();
    /**
     * @return the right table
     */
    public Table getRightTable();
    /**
     * @return the left end's cardinality: {minimum, maximum}
     */
    public int[] getLeftCardinality();
    /**
     * @return the right end's cardinality: {minimum, maximum}
     */
    public int[] getRightCardinality();
}
