/*
 * Supplies the MariaDB pieces of database generation: statement templates with backtick-quoted
 * names and [[...]] slots, the data type mapping, and the database creation and user grant parts
 * of the script. It also runs the finished script in a single JDBC call. The connection settings
 * exist only in the Swing fields of the cached settings panel. Every getter reads those fields at
 * call time, so validation, script text and the data source templates all use whatever is typed at
 * that moment.
 */
package com.telteren.database.generator;

import com.telteren.interfaces.Column;
import com.telteren.interfaces.Design;
import com.telteren.util.ScriptTemplate;

import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The database generator for MariaDB: makes the creation script in MariaDB's SQL and runs it on
 * the server over JDBC as the administrator given in its UI.
 */
public class MariaDBGenerator extends DatabaseGenerator
{
    /**
     * The feature number of this generator
     */
    public static final int FEATURE_INDEX = 1;
    /**
     * The whole script: each part is filled by the generator step of the same name
     */
    protected static String scriptTemplate =
        "[[AddIdentification]][[AddTables]][[AddUniqueConstraints]][[AddFKConstraints]][[AddPermissions]]";

    /**
     * The server field starts as localhost, and the database name field is filled by the
     * constructor; the administrator and application fields start empty, so validate rejects them
     * until they are typed.
     */
    protected JTextField txtServerName = new JTextField("localhost");
    protected JTextField txtDatabaseName = new JTextField();
    protected JTextField txtAdminUserName = new JTextField();
    protected JPasswordField txtAdminPassword = new JPasswordField();
    protected JTextField txtAppUserName = new JTextField();
    protected JPasswordField txtAppPassword = new JPasswordField();

    private JScrollPane ui = null;

    /* ------------------------------------------------------------ */
    /**
     * Constructs the generator for the design.
     * @param des the design
     */
    public MariaDBGenerator(Design des)
    {
        super(des);
        // Prefilled from the inherited getDatabaseName; any edit made in the UI is what the script
        // uses.
        txtDatabaseName.setText(getDatabaseName());
    }

    public int getFeatureIndex()
    {
        return FEATURE_INDEX;
    }

    public String getCreateTableTemplate()
    {
        // The trailing \r\n ends each statement line, because every statement joins one script
        // that executeScript sends at once.
        return "CREATE TABLE `[[DBName]]`.`[[TableName]]` ([[Fields]]);\r\n";
    }

    public String getUniqueConstraintTemplate()
    {
        return "ALTER TABLE `[[DBName]]`.`[[TableName]]` ADD CONSTRAINT `[[Name]]` UNIQUE ([[Fields]]);\r\n";
    }

    public String getFKConstraintTemplate()
    {
        // Both tables are qualified with the same database name, so foreign keys stay inside the
        // generated database.
        return "ALTER TABLE `[[DBName]]`.`[[TableName]]` ADD CONSTRAINT `[[Name]]` FOREIGN KEY ([[Field]]) "
            + "REFERENCES `[[DBName]]`.`[[Table2Name]]` ([[Field2]]);\r\n";
    }

    public String getFKIndexTemplate()
    {
        return "CREATE INDEX `[[Name]]` ON `[[DBName]]`.`[[TableName]]` ([[Field]]);\r\n";
    }

    public ScriptTemplate getScriptTemplate() throws Exception
    {
        // Returns a new template on each call, so values set for one script do not carry into
        // another.
        return new ScriptTemplate(scriptTemplate);
    }

    /**
     * Adds the creation of the database.
     * @param template The script to add it to
     */
    public void addIdentification(ScriptTemplate template) throws Exception
    {
        // Uses the name currently in the UI field, so an edited name is the one created and later
        // granted on.
        template.setValue("AddIdentification", "CREATE DATABASE `" + getCurrentDatabaseName() + "`;\r\n");
    }

    /**
     * Adds the application user and its grants on the database.
     * @param template The script to add them to
     */
    public void addPermissions(ScriptTemplate template) throws Exception
    {
        // The '%' host part in MariaDB account syntax lets the application user connect from any
        // host.
        String user = "'" + getGenedAppUserName() + "'@'%'";
        // Grants only row data access on every table of the new database, with no rights to change
        // its schema.
        template.setValue("AddPermissions",
            "CREATE USER " + user + " IDENTIFIED BY '" + getGenedAppPassword() + "';\r\n"
            + "GRANT SELECT, INSERT, UPDATE, DELETE ON `" + getCurrentDatabaseName() + "`.* TO " + user + ";\r\n");
    }

    /**
     * MariaDB needs nothing more.
     */
    public void addMiscellaneous(ScriptTemplate template) throws Exception
    {
    }

    /**
     * Runs the whole script on the server as the administrator.
     * @param script The script to execute
     */
    public void executeScript(String script) throws Exception
    {
        Connection conn = DriverManager.getConnection(getJDBCurl() + getServerName() + "/?allowMultiQueries=true",
            txtAdminUserName.getText(), new String(txtAdminPassword.getPassword()));
        try
        {
            Statement st = conn.createStatement();
            st.execute(script);
        }
        finally
        {
            // Closing the connection in finally also releases its statement, even when execute
            // throws.
            conn.close();
        }
    }

    public String getDataTypeName(int type) throws Exception
    {
        // Codes 0 to 6 map to MariaDB types, and any other code throws; for example, 7 gives
        // "Unknown data type: 7".
        switch(type)
        {
            case 0: return "VARCHAR(255)";
            case 1: return "INTEGER";
            case 2: return "DOUBLE";
            case 3: return "BOOLEAN";
            case 4: return "DATE";
            case 5: return "DATETIME";
            case 6: return "TEXT";
            default: throw new Exception("Unknown data type: " + type);
        }
    }

    public String getColumnType(Column c)
    {
        try
        {
            return getDataTypeName(c.getDataType());
        }
        catch (Exception e)
        {
            // Rethrown unchecked with the column added, e.g. "Unknown data type: 9 (column
            // Price)".
            throw new IllegalArgumentException(e.getMessage() + " (column " + c.getDisplayName() + ")");
        }
    }

    public int getMaxNameLength()
    {
        // MariaDB's limit on identifier length.
        return 64;
    }

    /**
     * The connection settings: server, database, administrator and application user.
     * @return the UI for this generator
     */
    public JScrollPane getUI()
    {
        // Built once and cached, so each reopening of the settings dialog shows the same fields
        // with the values already typed.
        if (ui == null)
        {
            // Zero rows lets the grid grow as needed; its two columns pair each label with its
            // field.
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.add(new JLabel("Server name:"));
            panel.add(txtServerName);
            panel.add(new JLabel("Database name:"));
            panel.add(txtDatabaseName);
            panel.add(new JLabel("Administrator user:"));
            panel.add(txtAdminUserName);
            panel.add(new JLabel("Administrator password:"));
            panel.add(txtAdminPassword);
            panel.add(new JLabel("Application user:"));
            panel.add(txtAppUserName);
            panel.add(new JLabel("Application password:"));
            panel.add(txtAppPassword);
            ui = new JScrollPane(panel);
        }
        return ui;
    }

    /**
     * @return "" when every field is filled, else a message naming the first empty one
     */
    public String validate()
    {
        // Checked in this order, and only the first blank field is reported; an empty
        // administrator user gives "Administrator user is required.".
        String[][] fields = {
            {"Server name", getServerName()},
            {"Database name", getCurrentDatabaseName()},
            {"Administrator user", txtAdminUserName.getText()},
            {"Administrator password", new String(txtAdminPassword.getPassword())},
            {"Application user", getGenedAppUserName()},
            {"Application password", getGenedAppPassword()}};
        for (int i = 0; i < fields.length; i++)
        {
            String error = validateRequiredField(fields[i][1]);
            if (error.length() > 0)
                return fields[i][0] + " " + error;
        }
        return "";
    }

    /**
     * @return "is required." for an empty field, else ""
     */
    public String validateRequiredField(String fieldText)
    {
        // Text made only of whitespace counts as empty.
        return (fieldText.trim().length() == 0) ? "is required." : "";
    }

    public String getServerName()
    {
        return txtServerName.getText();
    }

    public String getCurrentDatabaseName()
    {
        return txtDatabaseName.getText();
    }

    public String getGenedAppUserName()
    {
        return txtAppUserName.getText();
    }

    public String getGenedAppPassword()
    {
        return new String(txtAppPassword.getPassword());
    }

    public String getDbConnectionString()
    {
        return getJDBCurl() + getServerName() + "/" + getCurrentDatabaseName();
    }

    public String getDbConnectionClass()
    {
        return "org.mariadb.jdbc.Driver";
    }

    /**
     * @return the start of every MariaDB JDBC url
     */
    public String getJDBCurl()
    {
        return "jdbc:mariadb://";
    }

    public ScriptTemplate getTomcatServerXMLTemplate() throws Exception
    {
        // Filled with the application user rather than the administrator, so the data source
        // connects with only the granted rights.
        return fillDataSource(new ScriptTemplate(
            "<Resource name=\"jdbc/[[DBName]]\" auth=\"Container\" type=\"javax.sql.DataSource\"\r\n"
            + "          driverClassName=\"[[DriverClass]]\" url=\"[[URL]]\"\r\n"
            + "          username=\"[[User]]\" password=\"[[Password]]\"/>\r\n"));
    }

    public ScriptTemplate getJBossDatasourceXMLTemplate() throws Exception
    {
        return fillDataSource(new ScriptTemplate(
            "<datasources>\r\n"
            + "  <datasource jndi-name=\"java:/[[DBName]]\" pool-name=\"[[DBName]]\">\r\n"
            + "    <connection-url>[[URL]]</connection-url>\r\n"
            + "    <driver-class>[[DriverClass]]</driver-class>\r\n"
            + "    <security><user-name>[[User]]</user-name><password>[[Password]]</password></security>\r\n"
            + "  </datasource>\r\n"
            + "</datasources>\r\n"));
    }

    private ScriptTemplate fillDataSource(ScriptTemplate template)
    {
        // Both server formats get the same five slots; DBName also names the JNDI resource.
        template.setValue("DBName", getCurrentDatabaseName());
        template.setValue("DriverClass", getDbConnectionClass());
        template.setValue("URL", getDbConnectionString());
        template.setValue("User", getGenedAppUserName());
        template.setValue("Password", getGenedAppPassword());
        return template;
    }
}
