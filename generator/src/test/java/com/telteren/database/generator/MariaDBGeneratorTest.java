/*
 * Checks the MariaDB generator end to end and by its naming, cloning, validation and type rules,
 * using small in-memory Column, Table, Relationship and Design classes in place of a real design.
 * The main test drops any leftover schema and application user, generates the database on the
 * local server, then reads information_schema to compare tables, columns, keys, foreign keys and
 * grants with the expected layout. The other tests call generator methods directly and need no
 * server. fill gives every generator the same server and account settings, so validate() passes
 * unless a test clears a field.
 */
package com.telteren.database.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.telteren.interfaces.Column;
import com.telteren.interfaces.Design;
import com.telteren.interfaces.Relationship;
import com.telteren.interfaces.Table;
import com.telteren.util.ProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Runs the MariaDB generator on a design of the test's own against the MariaDB server on
 * localhost, as the administrator account that .ci/run and the README create.
 */
public class MariaDBGeneratorTest
{
    static final String SERVER = "localhost:3306", ADMIN = "gen_admin", ADMIN_PASSWORD = "gen_admin_pw";
    /**
     * Used as the upper bound of a cardinality pair, so {0, MANY} is zero to unbounded.
     */
    static final int MANY = Integer.MAX_VALUE;

    static class TestColumn implements Column
    {
        int id, dataType; String name; boolean persisted, required, unique;
        TestColumn(int id, String name, int dataType, boolean persisted, boolean required, boolean unique)
        {
            this.id = id; this.name = name; this.dataType = dataType;
            this.persisted = persisted; this.required = required; this.unique = unique;
        }
        public int getId() { return id; }
        public String getDisplayName() { return name; }
        public int getDataType() { return dataType; }
        /**
         * Every test column reports action type 0.
         */
        public int getActionType() { return 0; }
        public boolean isPersisted() { return persisted; }
        public boolean isRequired() { return required; }
        public boolean isUnique() { return unique; }
    }

    static class TestTable implements Table
    {
        int id, type; String name; Vector columns = new Vector();
        TestTable(int id, String name, int type, Column[] cols)
        {
            this.id = id; this.name = name; this.type = type;
            for (int i = 0; i < cols.length; i++) columns.add(cols[i]);
        }
        public int getId() { return id; }
        public String getName() { return name; }
        public String getDisplayName() { return name; }
        public int getTableType() { return type; }
        /**
         * The flag is ignored: the same vector is returned for either value, and the caller gets
         * the live list rather than a copy.
         */
        public Vector getColumns(boolean nonRelationship) { return columns; }
        /**
         * Compares by identity, so a table only counts as a side of a relationship built with that
         * very object.
         */
        public boolean isLeftTableOf(Relationship rel) { return rel.getLeftTable() == this; }
        public boolean isRightTableOf(Relationship rel) { return rel.getRightTable() == this; }
    }

    static class TestRelationship implements Relationship
    {
        int id, type; Table left, right; int[] leftCard, rightCard;
        TestRelationship(int id, int type, Table left, int[] leftCard, Table right, int[] rightCard)
        {
            this.id = id; this.type = type; this.left = left; this.right = right;
            this.leftCard = leftCard; this.rightCard = rightCard;
        }
        public int getId() { return id; }
        public int getRelationshipType() { return type; }
        public Table getLeftTable() { return left; }
        public Table getRightTable() { return right; }
        public int[] getLeftCardinality() { return leftCard; }
        public int[] getRightCardinality() { return rightCard; }
    }

    static class TestDesign implements Design
    {
        String name; Vector tables = new Vector(); Hashtable relationships = new Hashtable();
        TestDesign(String name) { this.name = name; }
        public String getDesignName() { return name; }
        public Vector getTables() { return tables; }
        public Hashtable getRelationships() { return relationships; }
        public Vector getTableRelationships(Table tbl, Hashtable rels) { return getTableRelationshipsById(tbl, -1, rels); }
        /**
         * An id of -1 matches every relationship; otherwise only the one with that id, and only if
         * the table is on its left or right side. The order follows the Hashtable's enumeration,
         * which is unspecified.
         */
        public Vector getTableRelationshipsById(Table tbl, int id, Hashtable rels)
        {
            Vector found = new Vector();
            for (Enumeration e = rels.elements(); e.hasMoreElements();)
            {
                Relationship rel = (Relationship) e.nextElement();
                if ((id == -1 || rel.getId() == id) && (tbl.isLeftTableOf(rel) || tbl.isRightTableOf(rel)))
                    found.add(rel);
            }
            return found;
        }
        /**
         * Keyed by id, so adding a second relationship with the same id replaces the first.
         */
        void add(Relationship rel) { relationships.put(Integer.valueOf(rel.getId()), rel); }
    }

    /**
     * Sets the generator's package-visible text fields directly, as a user would fill the dialog.
     */
    static MariaDBGenerator fill(MariaDBGenerator gen)
    {
        gen.txtServerName.setText(SERVER);
        gen.txtAdminUserName.setText(ADMIN);
        gen.txtAdminPassword.setText(ADMIN_PASSWORD);
        gen.txtAppUserName.setText("gen_test_app");
        gen.txtAppPassword.setText("app_pw");
        return gen;
    }

    /**
     * Binds each parameter as a string at positions 1, 2 and so on, and returns the first column
     * of every row in result order.
     */
    static Vector<String> query(Connection conn, String sql, String... params) throws Exception
    {
        PreparedStatement st = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            st.setString(i + 1, params[i]);
        ResultSet rs = st.executeQuery();
        Vector<String> rows = new Vector<String>();
        while (rs.next())
            rows.add(rs.getString(1));
        return rows;
    }

    /**
     * The timeout is in milliseconds, so two minutes for connecting, generating and querying.
     */
    @Test(timeout = 120000)
    public void generatesTheDatabaseOnTheServer() throws Exception
    {
        TestDesign design = new TestDesign("Generator Test");
        TestTable customer = new TestTable(1, "Customer", 0, new Column[] {
            new TestColumn(1, "Name", 0, true, true, false),
            new TestColumn(2, "Email", 0, true, false, true),
            new TestColumn(3, "Notes", 6, false, false, false)});
        // Order is the only table here with type 3. The test expects it to be created like the
        // type 0 tables.
        TestTable order = new TestTable(2, "Order", 3, new Column[] {new TestColumn(1, "Placed", 5, true, false, false)});
        TestTable product = new TestTable(3, "Product", 0, new Column[] {new TestColumn(1, "Title", 0, true, false, false)});
        // Archive, type 2, is missing from the expected table list, and its relationship 3 yields
        // no foreign key.
        TestTable archive = new TestTable(4, "Archive", 2, new Column[] {new TestColumn(1, "Kept", 4, true, false, false)});
        // The insertion order here does not matter to the assertions, because every query sorts
        // its rows.
        design.tables.add(product); design.tables.add(order); design.tables.add(customer); design.tables.add(archive);
        design.add(new TestRelationship(1, 1, customer, new int[] {1, 1}, order, new int[] {0, MANY}));
        // This type 5 relationship between Order and Product is expected to give the OrderProduct
        // table, with OrderID and ProductID both referencing their tables.
        design.add(new TestRelationship(2, 5, order, new int[] {0, MANY}, product, new int[] {0, MANY}));
        design.add(new TestRelationship(3, 1, customer, new int[] {1, 1}, archive, new int[] {0, MANY}));

        Connection conn = DriverManager.getConnection("jdbc:mariadb://" + SERVER + "/", ADMIN, ADMIN_PASSWORD);
        // Dropping the schema and the application user first means a rerun starts from nothing, so
        // a leftover table or grant cannot make the assertions pass.
        conn.createStatement().execute("DROP DATABASE IF EXISTS GeneratorTest");
        conn.createStatement().execute("DROP USER IF EXISTS 'gen_test_app'@'%'");

        // One-element arrays let the anonymous classes below store values, which they could not do
        // by assigning to a captured local.
        final String[] executed = new String[1];
        final int[] progress = new int[1];
        MariaDBGenerator gen = fill(new MariaDBGenerator(design)
        {
            public void executeScript(String script) throws Exception
            {
                executed[0] = script;
                // Calling super keeps the real execution; the override only records the last
                // script passed in.
                super.executeScript(script);
            }
        });
        gen.setProgressDialog(new ProgressListener(null, "Generating")
        {
            public void setProgress(int percent, String message)
            {
                // Only the last percent is kept, so the later assertion checks that the final
                // report was 100.
                progress[0] = percent;
            }
        });
        File scriptFile = new File("target/generated/GeneratorTest.sql");
        gen.setSaveScript(true);
        gen.setScriptSavePath(scriptFile.getPath());
        gen.generateDB(false);

        assertEquals(100, progress[0]);
        // The saved file must match the executed script byte for byte, read back as text with the
        // platform charset.
        assertEquals(executed[0], new String(Files.readAllBytes(scriptFile.toPath())));
        // The expected schema name is the design name with its space removed.
        String schema = "GeneratorTest";
        assertEquals("[Customer, Order, OrderProduct, Product]", query(conn,
            "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME", schema).toString());
        // The first six positions are checked by name only; from the seventh on, each name is
        // paired with IS_NULLABLE. Name, which is required, must be NO, and Email must be YES.
        // Notes, built with persisted false, must not appear at all.
        assertEquals("[ID, LockCount, CreateDate, CreateUserID, UpdateDate, UpdateUserID, Name:NO, Email:YES]", query(conn,
            "SELECT IF(ORDINAL_POSITION > 6, CONCAT(COLUMN_NAME, ':', IS_NULLABLE), COLUMN_NAME) FROM information_schema.COLUMNS"
            + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", schema, "Customer").toString());
        // Email was built with unique true and must carry a UNIQUE constraint. ID must be the
        // primary key.
        assertEquals("[Email UNIQUE, ID PRIMARY KEY]", query(conn,
            "SELECT CONCAT(k.COLUMN_NAME, ' ', c.CONSTRAINT_TYPE) FROM information_schema.TABLE_CONSTRAINTS c"
            + " JOIN information_schema.KEY_COLUMN_USAGE k USING (CONSTRAINT_SCHEMA, TABLE_NAME, CONSTRAINT_NAME)"
            + " WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ? ORDER BY k.COLUMN_NAME", schema, "Customer").toString());
        // Rows are sorted on the built string. Each relationship that is kept gives one foreign
        // key per side it links.
        assertEquals("[Order.CustomerID -> Customer.ID, OrderProduct.OrderID -> Order.ID, OrderProduct.ProductID -> Product.ID]",
            query(conn, "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' -> ', REFERENCED_TABLE_NAME, '.', REFERENCED_COLUMN_NAME)"
            + " FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = ? AND REFERENCED_TABLE_NAME IS NOT NULL"
            + " ORDER BY 1", schema).toString());
        // All three foreign key columns must be NOT NULL, including both columns of the
        // OrderProduct table.
        assertEquals("[CustomerID:NO, OrderID:NO, ProductID:NO]", query(conn,
            "SELECT CONCAT(COLUMN_NAME, ':', IS_NULLABLE) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = ?"
            + " AND COLUMN_NAME IN ('CustomerID', 'OrderID', 'ProductID') ORDER BY 1", schema).toString());
        // The grantee is matched in the quoted 'user'@'host' form used by information_schema.
        assertEquals("[DELETE, INSERT, SELECT, UPDATE]", query(conn,
            "SELECT PRIVILEGE_TYPE FROM information_schema.SCHEMA_PRIVILEGES WHERE GRANTEE = ? AND TABLE_SCHEMA = ?"
            + " ORDER BY 1", "'gen_test_app'@'%'", schema).toString());
        conn.close();
    }

    @Test(timeout = 60000)
    public void namingRules()
    {
        // Worked example: without its spaces the name is "TableName" plus sixty x's, 69
        // characters, cut to 64. That drops the trailing A and B, so both tables would get the
        // same name.
        String longName = "Table Name " + "x".repeat(60);
        TestTable first = new TestTable(1, longName + "A", 0, new Column[0]);
        TestTable second = new TestTable(2, longName + "B", 0, new Column[0]);
        MariaDBGenerator gen = fill(new MariaDBGenerator(new TestDesign("Naming")));
        String base = ("TableName" + "x".repeat(60)).substring(0, 64);
        assertEquals(base, gen.getTableName(first));
        // The clash is resolved by replacing the 64th character with "2", which keeps the name at
        // 64 characters.
        assertEquals(base.substring(0, 63) + "2", gen.getTableName(second));

        // the ids 1, 1, 12 and 11, 1, 2 must not give one marriage table
        TestTable order = new TestTable(1, "Order", 0, new Column[0]);
        TestTable item = new TestTable(12, "Item", 0, new Column[0]), line = new TestTable(2, "Line", 0, new Column[0]);
        // The expected name is the left table's name followed by the right table's name. The
        // relationship and table ids play no part.
        assertEquals("OrderItem", gen.getMarriageTableName(new TestRelationship(1, 5, order, null, item, null)));
        assertEquals("OrderLine", gen.getMarriageTableName(new TestRelationship(11, 5, order, null, line, null)));
    }

    @Test(timeout = 60000)
    public void cloneIsACopyWithTheSameSettings()
    {
        MariaDBGenerator gen = fill(new MariaDBGenerator(new TestDesign("Clone")));
        MariaDBGenerator copy = (MariaDBGenerator) gen.clone();
        assertNotSame(gen, copy);
        // An empty validate() result on the copy shows that the server and account fields were
        // carried over.
        assertEquals("", copy.validate());
    }

    @Test(timeout = 60000)
    public void validateNamesTheFirstEmptyField()
    {
        MariaDBGenerator gen = fill(new MariaDBGenerator(new TestDesign("Validate")));
        assertEquals("", gen.validate());
        gen.txtAdminUserName.setText("");
        gen.txtAppPassword.setText("");
        // Two fields are emptied, and only the administrator user is reported. That fixes the
        // checking order: the administrator user comes before the application password.
        assertEquals("Administrator user is required.", gen.validate());
    }

    @Test(timeout = 60000)
    public void unknownDataTypeIsRefused()
    {
        MariaDBGenerator gen = fill(new MariaDBGenerator(new TestDesign("Types")));
        // 99 matches no data type handled by getColumnType, which must throw rather than return a
        // default type.
        assertThrows(IllegalArgumentException.class, () -> gen.getColumnType(new TestColumn(1, "Odd", 99, true, false, false)));
    }
}
