package com.telteren.interfaces;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A database design: its tables and the relationships between them.
 * The design is handed in by the host program.
 */
public interface Design
{
    /**
     * @return the design's name, from which the database name is made
     */
    public String getDesignName();
    /**
     * @return the design's tables (Table elements)
     */
    public Vector getTables();
    /**
     * @return the design's relationships (Relationship values)
     */
    public Hashtable getRelationships();
    /**
     * @param tbl the table
     * @param relationships the relationships to search
     * @return the relationships of relationships that the table is on either end of
     */
    public Vector getTableRelationships(Table tbl, Hashtable relationships);
    /**
     * @param tbl the table
     * @param id the relationship id
     * @param relationships the relationships to search
     * @return the relationships of relationships with the given id that the table is on either end of
     */
    public Vector getTableRelationshipsById(Table tbl, int id, Hashtable relationships);
}
