/*
 * Runs the licensing and generation flow from a bare main frame. The modal activation dialog comes
 * first. A settings loop follows, repeating until the generator's validation passes or the user
 * cancels, and then generation starts with a progress dialog and the script saved to a file. The
 * nested classes provide a fixed three-table shop design through the design interfaces: tables
 * keep their columns in a Vector, relationships sit in a Hashtable keyed by id, and a table finds
 * its relationships by comparing itself by identity with each end.
 */
package com.telteren.example;

import com.telteren.clm.ActivationScreen;
import com.telteren.clm.ClientLicenseManager;
import com.telteren.database.generator.MariaDBGenerator;
import com.telteren.interfaces.Column;
import com.telteren.interfaces.Design;
import com.telteren.interfaces.Relationship;
import com.telteren.interfaces.Table;
import com.telteren.util.ProgressListener;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The example host: plays the part of the program's main window. It opens the activation
 * dialog, then generates a small shop design of its own on a MariaDB server.
 */
public class Example
{
    /**
     * @param args the licence server's URL (default https://localhost:8443/activate) and the
     * path to save the script to (default ExampleShop.sql)
     */
    public static void main(String[] args) throws Exception
    {
        // With no arguments both defaults apply; a single argument replaces only the server URL.
        URL serverURL = new URL(args.length > 0 ? args[0] : "https://localhost:8443/activate");
        String scriptPath = args.length > 1 ? args[1] : "ExampleShop.sql";

        JFrame frame = new JFrame("Back end example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 300);
        frame.setVisible(true);

        // modal: returns once the dialog is closed
        new ActivationScreen(new ClientLicenseManager("example-product", "1.0.0", serverURL), frame).setVisible(true);

        MariaDBGenerator generator = new MariaDBGenerator(new ShopDesign());
        // Starts empty so the first pass shows no warning; the loop ends only when validate
        // returns "".
        String error = "";
        do
        {
            if (error.length() > 0)
                JOptionPane.showMessageDialog(frame, error, "Database settings", JOptionPane.WARNING_MESSAGE);
            // Cancel or closing the dialog ends the program. Otherwise the settings are validated,
            // and on failure the warning is shown and the same cached UI reopens with the entered
            // values still in its fields.
            if (JOptionPane.showConfirmDialog(frame, generator.getUI(), "Database settings",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
                System.exit(0);
            error = generator.validate();
        } while (error.length() > 0);

        // The progress dialog and the save settings are all handed over before start(), so
        // generation begins with them in place.
        ProgressListener progress = new ProgressListener(frame, "Generating the database");
        progress.setVisible(true);
        generator.setProgressDialog(progress);
        generator.setSaveScript(true);
        generator.setScriptSavePath(scriptPath);
        generator.start();
    }

    /** Customers, their orders and the products ordered. */
    static class ShopDesign implements Design
    {
        /**
         * Insertion order is Customer, Orders, Product.
         */
        private final Vector tables = new Vector();
        private final Hashtable relationships = new Hashtable();

        ShopDesign()
        {
            // Column arguments are id, name, data type code, required and unique; in the MariaDB
            // mapping, 0 is VARCHAR(255), 2 is DOUBLE and 5 is DATETIME.
            ShopTable customer = new ShopTable(1, "Customer", new ShopColumn[] {
                new ShopColumn(1, "Name", 0, true, false), new ShopColumn(2, "Email", 0, false, true)});
            ShopTable order = new ShopTable(2, "Orders", new ShopColumn[] {new ShopColumn(1, "Placed", 5, true, false)});
            ShopTable product = new ShopTable(3, "Product", new ShopColumn[] {
                new ShopColumn(1, "Title", 0, true, true), new ShopColumn(2, "Price", 2, true, false)});
            tables.add(customer);
            tables.add(order);
            tables.add(product);
            // one customer has many orders; many orders hold many products
            relationships.put(Integer.valueOf(1), new ShopRelationship(1, 1, customer, 1, order, Integer.MAX_VALUE));
            // Arguments are id, type, left table, left maximum, right table and right maximum;
            // with these maxima, ShopRelationship gives the customer end {1, 1} and every many end
            // {0, Integer.MAX_VALUE}.
            relationships.put(Integer.valueOf(2), new ShopRelationship(2, 5, order, Integer.MAX_VALUE, product, Integer.MAX_VALUE));
        }

        public String getDesignName() { return "Example Shop"; }
        public Vector getTables() { return tables; }
        public Hashtable getRelationships() { return relationships; }

        /**
         * A relationship whose two ends are the same table is added once, because both checks are
         * joined in one condition.
         */
        public Vector getTableRelationships(Table tbl, Hashtable rels)
        {
            Vector found = new Vector();
            for (Enumeration e = rels.elements(); e.hasMoreElements();)
            {
                Relationship rel = (Relationship) e.nextElement();
                if (tbl.isLeftTableOf(rel) || tbl.isRightTableOf(rel))
                    found.add(rel);
            }
            return found;
        }

        public Vector getTableRelationshipsById(Table tbl, int id, Hashtable rels)
        {
            Vector found = getTableRelationships(tbl, rels);
            // Walks backwards so that removing index i does not shift the indexes still to be
            // visited.
            for (int i = found.size() - 1; i >= 0; i--)
                if (((Relationship) found.get(i)).getId() != id)
                    found.remove(i);
            return found;
        }
    }

    static class ShopTable implements Table
    {
        private final int id;
        private final String name;
        private final Vector columns = new Vector();

        ShopTable(int id, String name, ShopColumn[] cols)
        {
            this.id = id;
            this.name = name;
            for (int i = 0; i < cols.length; i++)
                columns.add(cols[i]);
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getDisplayName() { return name; }
        public int getTableType() { return 0; }
        /**
         * The flag is ignored; the same full column list is returned for true and false.
         */
        public Vector getColumns(boolean nonRelationship) { return columns; }
        /**
         * Compared by identity, so the relationship must hold this very instance, not an equal
         * copy.
         */
        public boolean isLeftTableOf(Relationship rel) { return rel.getLeftTable() == this; }
        public boolean isRightTableOf(Relationship rel) { return rel.getRightTable() == this; }
    }

    static class ShopColumn implements Column
    {
        private final int id, dataType;
        private final String name;
        private final boolean required, unique;

        ShopColumn(int id, String name, int dataType, boolean required, boolean unique)
        {
            this.id = id;
            this.name = name;
            this.dataType = dataType;
            this.required = required;
            this.unique = unique;
        }

        public int getId() { return id; }
        public String getDisplayName() { return name; }
        public int getDataType() { return dataType; }
        public int getActionType() { return 0; }
        public boolean isPersisted() { return true; }
        public boolean isRequired() { return required; }
        public boolean isUnique() { return unique; }
    }

    static class ShopRelationship implements Relationship
    {
        private final int id, type, leftMax, rightMax;
        private final Table left, right;

        ShopRelationship(int id, int type, Table left, int leftMax, Table right, int rightMax)
        {
            this.id = id;
            this.type = type;
            this.left = left;
            this.leftMax = leftMax;
            this.right = right;
            this.rightMax = rightMax;
        }

        public int getId() { return id; }
        public int getRelationshipType() { return type; }
        public Table getLeftTable() { return left; }
        public Table getRightTable() { return right; }
        // an end that holds one is required; an end that holds many may hold none
        public int[] getLeftCardinality() { return new int[] {leftMax == 1 ? 1 : 0, leftMax}; }
        /**
         * Worked example: rightMax 1 gives {1, 1}, and Integer.MAX_VALUE gives {0,
         * Integer.MAX_VALUE}.
         */
        public int[] getRightCardinality() { return new int[] {rightMax == 1 ? 1 : 0, rightMax}; }
    }
}
