package com.telteren.database.generator;

import com.telteren.interfaces.Column;
import com.telteren.interfaces.Design;
import com.telteren.interfaces.Relationship;
import com.telteren.interfaces.Table;
import com.telteren.util.CollectionSorter;
import com.telteren.util.ProgressListener;
import com.telteren.util.ScriptTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * This is an abstract representation of a database generator.
 * For each supported database, there will be a sub-class of this
 * abstract class.
 */

public abstract class DatabaseGenerator extends Thread implements Cloneable
{
    /**
     * Determines if the generation script should be saved
     */
    private boolean saveScript;
    /** 
     * The path to use for saving an SQL script.
     */
    private String scriptSavePath;
    /**
     * The SQL INSERT statement template
     */
    protected static String insertTemplate = "INSERT INTO [[DBName]].[[TableName]] ([[Fields]]) VALUES ([[FieldValues]])\r\n";
    /**
     * Column template for a table creation
     */
    protected static String columnTemplate = "[[Name]] [[Type]] [[NotNull]] [[Constraints]]";
    /**
     * The standard NOT NULL clause
     */
    protected static String notNullText = "NOT NULL";
    /**
     * The standard PRIMARY KEY clause
     */
    protected static String primaryKeyText = "PRIMARY KEY";
    /**
     * The standard constraint template
     */
    protected static String constraintTemplate = "CONSTRAINT [[Name]]";
    /**
     * The DEFAULT column clause template
     */
    protected static String defaultTemplate = "DEFAULT [[Value]]";
    /**
     * The field separator string for SQL statements
     */
    protected static String fieldSeparator = ", ";
    /**
     * The unique constraint template for database generation
     */
    protected static String uniqueConstraintTemplate;
    /**
     * The foreign key constraint template for database generation
     */
    protected static String fkConstraintTemplate;
    /**
     * The template for all index creation scripts
     */
    protected static String fkIndexTemplate;
    /**
     * The template for creating tables
     */
    protected static String createTableTemplate;
    
    /**
     * The current project's design.
     */
    protected Design design;
    
    /**
     * The dialog to report progress to
     */
    private ProgressListener progressDialog;
    /**
     * List of generated names for tables
     */
    protected Hashtable tableNames = new Hashtable();
    /**
     * List of generated names for fields
     */
    protected Hashtable fieldNames = new Hashtable();
    /**
     * List of generated names for all constraints
     */
    protected Hashtable constraintNames = new Hashtable();
    /**
     * List of generated names for indices
     */
    protected Hashtable indexNames = new Hashtable();
        
    /* ------------------------------------------------------------ */
    /**
     * Returns the feature index of this database generator.
     * 
     * @return the feature index of this database generator.
     */
    public abstract int getFeatureIndex();
    /**
     * Used to retrieve a template for generating a unique constraint
     * 
     * @return The template for a unique constraint
     */
    public abstract String getUniqueConstraintTemplate();
    /**
     * Used to retrieve a template for generating a foreign key constraint
     * 
     * @return The template for a foreign key constraint
     */
    public abstract String getFKConstraintTemplate();
    /**
     * Used to retrieve a template for generating a foreign key index
     * 
     * @return The template for a foreign key index
     */
    public abstract String getFKIndexTemplate();
    /**
     * Retrieves the template for generating a table
     * 
     * @return The template for a table
     */
    public abstract String getCreateTableTemplate();
    /**
     * Used to retrieve the database script template.
     * 
     * @return the database script template.
     * @throws Exception
     */
    public abstract ScriptTemplate getScriptTemplate() throws Exception;
    /**
     * Used to retrieve the UI for this generator
     * 
     * @return the UI for this generator
     */
    public abstract JScrollPane getUI();
    /**
     * Validates the database generator input parameters
     * 
     * @return the validation result
     */
    public abstract String validate();
    /**
     * Retrieves the maximum name length for generated columns, tables, etc.
     * for the target database server.
     * 
     * @return the maximum name length for generated columns, tables, etc.
     * for the target database server.
     */
    public abstract int getMaxNameLength();
    /**
     * Does any special work to grant/deny access to the current database.
     * 
     * @throws Exception
     * @param template The file to append info to
     */
    public abstract void addPermissions(ScriptTemplate template) throws Exception;
    /**
     * Adds the database identification settings to the script.
     * 
     * @param template The script to add the settings to
     * @throws Exception
     */
    public abstract void addIdentification(ScriptTemplate template) throws Exception;
    /**
     * Allows for additional data types desired by the subclass to be inserted
     * @param template
     */
    public abstract void addMiscellaneous(ScriptTemplate template) throws Exception;
    /**
     * Executes the given script.
     * @param script The script to execute
     * @throws Exception
     */
    public abstract void executeScript(String script) throws Exception;
    /**
     * Retrieves the type of the column for a create table statement
     * @param c The column to retrieve the type for
     * @return The type of the column for a create table statement
     */
    public abstract String getColumnType(Column c);

    /**
     * Retrieves the name of the database containing the generated tables
     * @return Retrieves the name of the database containing the generated tables
     */
    public abstract String getCurrentDatabaseName();

    /**
	 * Returns the name of the DB server.
	 * @return String name of DB server.
	 */
	public abstract String getServerName();
    
	/**
     * Retrieves the name of the application user accessing the generated db.
     * @return String the name of the application user accessing the generated db
     */
    public abstract String getGenedAppUserName();
    
	/**
     * Retrieves the password used to access the generated db.
     * @return String the password for the db access user
     */
    public abstract String getGenedAppPassword();
    
	/**
     * Retrieves the DB connection String used for config files.
     * @return String the DB connection String used for config files.
     */
    public abstract String getDbConnectionString();
    /**
     * Retrieves the database connection class used for config files.
     * @return String the database connection class used for config files.
     */
    public abstract String getDbConnectionClass();
    /**
     * Retrieves the JDBC url for this type of database.
     * @return String the JDBC url for this type of database.
     */
    public abstract String getJDBCurl();
    
    /**
     * Returns the Tomcat server.xml configuration file template info
     * for this project and DB type.
     * @return the Tomcat server.xml configuration file template info
     * @throws Exception
     */
    public abstract ScriptTemplate getTomcatServerXMLTemplate() throws Exception;
    
    /**
     * Returns the JBoss datasource XML config file template info
     * for this project and DB type.
     * @return the JBoss datasource XML config file template info
     * @throws Exception
     */
    public abstract ScriptTemplate getJBossDatasourceXMLTemplate() throws Exception;
    
    /**
     * Returns the database product name of the 
     * data type passed in.
     * @param type int data type.
     * @return String database product name of the Data Type passed in.
     * @throws Exception
     */
    public abstract String getDataTypeName(int type) throws Exception;
	
	/* ------------------------------------------------------------ */
    /**
     * Constructs the objects.
     * @param des the design
     * 
     */
    public DatabaseGenerator(Design des)
    {
        design = des;
    }  

    /* ------------------------------------------------------------ */
    /**
     * Runs the generator.
     * 
     * @see java.lang.Thread#run()
     */
    public void run()
    {
        generateDB(false);
    }
    /* ------------------------------------------------------------ */
    /**
     * Generates the actual database (create tables, constraints, etc.).
     * @param quiet Should we make as little noise as possible (generate file gen)
     */
    public void generateDB(boolean quiet)
    {
        // Quiet mode suppresses progress messages and skips executing the script, but errors are
        // still shown in dialogs.
        if(!quiet)
            reportProgress(0, "Generating database.");
        
        ScriptTemplate script = null;
        //Retreive/setup the script template
        try 
        {
            script = getScriptTemplate();
        } catch (Exception e1) 
        {
             // Each step aborts generation on its first failure, so later placeholders in the
             // script are never filled.
             reportError(e1, quiet);
             return;
        } 
        
        //Identification info
        if(!quiet)
            reportProgress(3, "Setting up database identification settings.");
        try 
        {
            addIdentification(script);
        } catch (Exception e1) {
            reportError(e1, quiet);
            return;
        } 
        
        //Tables
        if(!quiet)
            reportProgress(10, "Generating table creation SQL statements.");
        try 
        {
            addTables(script);
        } catch (Exception e1) 
        {
             reportError(e1, quiet);
             return;
        } 
        
        //Unique Constraints
        if(!quiet)
            reportProgress(25, "Generating unique constraint creation statements.");
        try 
        {
            addUniqueConstraints(script);
        } catch (Exception e1) 
        {
             reportError(e1, quiet);
             return;
        } 
        
        //Foreign Key constraints
        if(!quiet)
            reportProgress(35, "Generating foreign key creation statements.");
        try 
        {
            addFKConstraints(script);
        } catch (Exception e1) 
        {
             reportError(e1, quiet);
             return;
        } 
        
        //Misc. Stuff
        if(!quiet)
            reportProgress(45, "Adding miscellaneous information.");
        try 
        {
            addMiscellaneous(script);
        } catch (Exception e1) 
        {
             reportError(e1, quiet);
             return;
        }
        
        //Permissions
        if(!quiet)
            reportProgress(60, "Adding generated application permissions and base users.");
        try 
        {
            addPermissions(script);
        } catch (Exception e1) 
        {
             reportError(e1, quiet);
             return;
        }
        
        // Saving reports progress even in quiet mode, so a progress dialog must be set whenever
        // saveScript is true.
        if(saveScript){
        		reportProgress(80, "Saving the database generation script.");
			// Paths of two characters or fewer are ignored without any message. A path of null
			// here would throw.
			if(scriptSavePath.length() > 2){
				try {
					saveScript(scriptSavePath, script.getText());
				} catch (Exception ex) {
					// A failed save lets the user choose whether to continue on to executing the
					// script.
					if(!askContinue(ex))
					    return;
				}
			}
		}
        
        //Only executed when not quiet
        if(!quiet)
        {
            reportProgress(85, "Executing database generation script.");
            try 
            {
                // The script runs only after it has been saved, so the saved file reflects the
                // statements that were executed.
                executeScript(script.getText());
            } catch (Exception e1) 
            {
                 reportError(e1, quiet);
                 return;
            } 
        }
              
        //Finished
        if(!quiet)
            reportProgress(100, "Database generation complete.");
        
    }
    /* ------------------------------------------------------------ */
    /**
     * Reports progress to the progress dialog.
     * @param percent
     * @param s
     */
    protected void reportProgress(int percent, String s) 
    {
        // This throws if no progress dialog has been set; setProgressDialog must be called before
        // run or generateDB.
        progressDialog.setProgress(percent, s);
    }
    /* ------------------------------------------------------------ */
    /**
     * Asks if the user wants to continue.
     * @param e The exception that occurred
     * @return true if the user chose to continue
     */
    protected boolean askContinue(Exception e) 
	{
	    e.printStackTrace();
		String message = e.getMessage() + "\n" +
								   "Continue generation?";
		int result = JOptionPane.showConfirmDialog(progressDialog, message, "Generation Warning", JOptionPane.YES_NO_OPTION);
		boolean ret = (result == JOptionPane.YES_OPTION);
		
		// Declining hides the progress dialog before generation stops.
		if(!ret)
		    progressDialog.setVisible(false);
		
		return ret;
    }
	/* ------------------------------------------------------------ */
    /**
     * Retrieves the identification columns automatically added to all tables.
     * 
     * @return the identification columns automatically added to all tables
     */
	protected String getIdentificationColumns() 
	{
	    StringBuffer ret = new StringBuffer();
	    //Set the identification clauses
	    
		try 
		{
		    // ID is the primary key that every foreign key template references as Field2. Types 1
		    // and 5 are resolved by the subclass's getDataTypeName.
		    ret.append("ID ");
		    ret.append(getDataTypeName(1));
		    ret.append(" NOT NULL PRIMARY KEY");
		    ret.append(fieldSeparator);
		    
		    ret.append("LockCount ");
		    ret.append(getDataTypeName(1));
		    ret.append(" NOT NULL");
		    ret.append(fieldSeparator);
		    
			ret.append("CreateDate ");
			ret.append(getDataTypeName(5));
			ret.append(fieldSeparator);
					
			ret.append("CreateUserID ");
			ret.append(getDataTypeName(1));
			ret.append(fieldSeparator);
		
			ret.append("UpdateDate "); 
			ret.append(getDataTypeName(5));
			ret.append(fieldSeparator);
			
			ret.append("UpdateUserID ");
			ret.append(getDataTypeName(1));
		} catch (Exception e1) 
		{
		} 
		

		// If a type lookup fails, the partial text built so far is returned, which can leave a
		// trailing separator.
		return ret.toString();
	}
    /* ------------------------------------------------------------ */
    /**
     * Reports an error to the progress dialog.
     * @param e
     */
    protected void reportError(Exception e, boolean quiet) 
    {
        e.printStackTrace();
        JOptionPane.showMessageDialog(progressDialog, e.getMessage(), "Generation Error", JOptionPane.ERROR_MESSAGE);
        // In quiet mode the dialog is left visible, but the error message is still shown.
        if(!quiet)
            progressDialog.setVisible(false);
    }
    /* ------------------------------------------------------------ */
	/**
	 * Saves the generated SQL script to the given filename.
	 * @param filename The name of the file to save to
	 * @param text The script to save
	 */
	public void saveScript(String filename, String text) throws Exception 
	{
		FileOutputStream fos = null;
		
		try
		{
   			// An empty filename writes nothing and reports no error.
   			if (filename.length() > 0)
   			{
				// Both backslash and forward slash are accepted, and whichever appears last is
				// used as the folder boundary.
				int lastSlash = (filename.lastIndexOf("\\") > filename.lastIndexOf("/")) ? filename.lastIndexOf("\\") : filename.lastIndexOf("/");
				
				// A separator at position 0 (a root path) creates no folder.
				if (lastSlash > 0)
				{
					String folderName = filename.substring(0, lastSlash);
					
					new File(folderName).mkdirs();
				}

				File file = new File(filename);
				if (file.isDirectory())
				    throw new Exception("Unable to save database creation script.  Path must specify a file.");
					
   				fos = new FileOutputStream(file);
   				// The text is written in the platform's default charset. A failed write closes the
   				// stream in the finally block.
   				fos.write(text.getBytes());
			
   				fos.close();
   			}
        }
        catch (FileNotFoundException  fnfe)
        {
			throw new Exception("Unable to save database creation script.  Path must specify a file.");
        }
        catch (IOException ioe)
        {
            throw new Exception("Unable to save database creation script.  File may be in use by another process.");
        }
        finally
        {
            if (fos != null)
                fos.close();
        }
	}
	
	/* ------------------------------------------------------------ */
	/**
	 * Default implementation does nothing
	 *
	 */
	public void reset() 
	{
	    //Do nothing
	}
	
	/* ------------------------------------------------------------ */
    /**
     * Adds the tables to the script for database generation.
     * 
     * @param script The script to add table creation statements
     * @throws Exception
     */
    protected void addTables(ScriptTemplate script) throws Exception 
    {
        // One column template is reused for every column, so each use must set all four
        // placeholders; otherwise a value left over from the previous column would leak into the
        // SQL text.
        ScriptTemplate columnTemp = new ScriptTemplate(columnTemplate);
        // The static template field is refreshed from the subclass on each run, so all instances
        // share whichever template the most recent generator wrote.
        createTableTemplate = getCreateTableTemplate();
   		ScriptTemplate template = new ScriptTemplate(createTableTemplate);
   		template.setValue("DBName", getCurrentDatabaseName());
   		
        Hashtable relationships = design.getRelationships();
        String addTables = new String();
        
        Vector tables = design.getTables();
        // Tables are sorted by name so the CREATE statements appear in a stable order. This also
        // fixes the order in which unique names are handed out, and therefore which duplicate gets
        // the numeric suffix.
        CollectionSorter.sort(tables, "getName");
        Enumeration tablesEnum = tables.elements();
        while (tablesEnum.hasMoreElements()) 
        {
            Table tbl = (Table) tablesEnum.nextElement();
            int tblType = tbl.getTableType();
            
            //Only table types 0 and 3 get created
            if(tblType != 0 && tblType != 3) continue;
            
            // Every created table starts with the fixed identification columns, including ID as
            // the primary key, which the foreign key constraints reference as "ID".
            String fields = getIdentificationColumns() + fieldSeparator;
            
            //Non-relationship columns
            Enumeration tblCols = tbl.getColumns(true).elements();
            while (tblCols.hasMoreElements()) 
            {
                Column col = (Column) tblCols.nextElement();

                //Skip placeholder columns
                if(!col.isPersisted()) continue;
                
                columnTemp.setValue("Name", getFieldName(tbl, col));
                columnTemp.setValue("Type", getColumnType(col));
                
                columnTemp.setValue("NotNull", getNotNullClause(col));
                
                columnTemp.setValue("Constraints", "");
                
                fields += columnTemp.getText() + fieldSeparator;
            }

            //Relationship columns

            Vector tblRels = design.getTableRelationships(tbl, relationships);
            Enumeration rels = tblRels.elements();
            while(rels.hasMoreElements()) 
            {
                Relationship rel = (Relationship) rels.nextElement();
                
                // Both the left and right checks run below, so a table on both ends of a
                // relationship can receive both columns.
                boolean isLeft = tbl.isLeftTableOf(rel);
                Table otherTbl = (isLeft) ? rel.getRightTable() : rel.getLeftTable();
                
                int otherTblType = otherTbl.getTableType();
                
                if(otherTblType != 0 && otherTblType != 3) continue;
                
                int relType = rel.getRelationshipType();
                
                //Only relationship types 1, 3, 5 and 6 get columns
                if(relType != 3 && relType != 1 && relType != 5 && relType != 6) continue;
                
                //Gracefully handle tricky ref. constraints by not applying them
                boolean notNull = false;
                // numTimes counts how many relationships with this id link this table to a table
                // whose type is not 2. When the count is two or more, the nullability rule below
                // is not applied.
                int numTimes = 0;
                Enumeration otherRels = design.getTableRelationshipsById(tbl, rel.getId(), relationships).elements(); 
	        	while (otherRels.hasMoreElements()) 
	        	{
		        	Relationship otherRel = (Relationship) otherRels.nextElement();
		        	
		        	Table otherLeft = otherRel.getLeftTable();
		            Table otherRight = otherRel.getRightTable();
                    if(( (otherLeft.getId() == tbl.getId()) && (otherRight.getTableType() != 2)) ||
                    	( (otherRight.getId() == tbl.getId()) && (otherLeft.getTableType() != 2)))
	        		{
	        			numTimes++;
	        		}
	        	}
	        	
                //Left column
                if(tbl.isRightTableOf(rel) && rel.getLeftCardinality()[1] <= 1)
                {
                    // NOT NULL is emitted only when the minimum left cardinality is exactly one
                    // and the pair is not repeated.
                    if(rel.getLeftCardinality()[0] == 1 && numTimes < 2) notNull = true;
                    columnTemp.setValue("NotNull", notNull ? notNullText : "");
                    
                    
                    columnTemp.setValue("Name", getFieldNameForFK(rel, tbl, 1));
                    columnTemp.setValue("Type", "INTEGER");
                    columnTemp.setValue("Constraints", "");
                    
                    fields += columnTemp.getText() + fieldSeparator;
                }
                //Right column
                if(tbl.isLeftTableOf(rel) && rel.getRightCardinality()[1] <= 1 && rel.getLeftCardinality()[1] != 1)
                {
                    // notNull is reassigned rather than reused here, so the left branch's result
                    // does not carry over into this column.
                    notNull = (rel.getRightCardinality()[0] == 1 && numTimes < 2);
                    columnTemp.setValue("NotNull", notNull ? notNullText : "");
                    
                    columnTemp.setValue("Name", getFieldNameForFK(rel, tbl, 2));
                    columnTemp.setValue("Type", "INTEGER");
                    columnTemp.setValue("Constraints", "");
                    
                    fields += columnTemp.getText() + fieldSeparator;
                }
            }
            
            // Every column is appended with a trailing separator, and the last one is stripped
            // here. A table with no extra columns still ends up with a valid list of its
            // identification columns.
            if(fields.endsWith(fieldSeparator))
                fields = fields.substring(0, fields.length() - fieldSeparator.length()); 

            //Add it to the strings
            template.setValue("TableName", getTableName(tbl));
            template.setValue("Fields", fields);
            
            addTables += template.getText(); 
        }
        
        //Marriage tables
        Enumeration marriageRels = relationships.elements();
        while(marriageRels.hasMoreElements()) 
        {
            Relationship rel = (Relationship) marriageRels.nextElement();
            int relType = rel.getRelationshipType();
            
            int leftCard = rel.getLeftCardinality()[1];
            int rightCard = rel.getRightCardinality()[1];
            
            // A separate marriage table is made only for type 5 relationships where both maximum
            // cardinalities exceed one, which matches the marriage branch in addFKConstraints.
            if(relType != 5 || leftCard <= 1 || rightCard <= 1) continue;
            
            Table left = rel.getLeftTable();
            Table right = rel.getRightTable();
            
            int leftTblType = left.getTableType();
            int rightTblType = right.getTableType();
            
            if((leftTblType != 0 && leftTblType != 3) ||
               (rightTblType != 0 && rightTblType != 3)) continue;
            
            //Create the Marriage Table
            String tblName = getSystemName(rel, true, false);            
            
            String fields;
            
            //Create the left column
            columnTemp.setValue("Name", getFieldNameForFK(rel, tblName, 1));
            columnTemp.setValue("Type", "INTEGER");
            columnTemp.setValue("NotNull", notNullText);
            columnTemp.setValue("Constraints", "");
            
            // Both marriage columns are NOT NULL integer references. The table has no
            // identification columns, so it has no ID primary key.
            fields = columnTemp.getText() + fieldSeparator;
            
            //Create the right column
            columnTemp.setValue("Name", getFieldNameForFK(rel, tblName, 2));
            columnTemp.setValue("Type", "INTEGER");
            columnTemp.setValue("NotNull", notNullText);
            columnTemp.setValue("Constraints", "");
            
            fields += columnTemp.getText();
            
            //Add it to the strings
            template.setValue("TableName", tblName);
            template.setValue("Fields", fields);
            
            addTables += template.getText();
        }
   		
        // The table statements are placed into the script only after every table is built. An
        // exception midway therefore leaves the AddTables placeholder unset.
        script.setValue("AddTables", addTables);
        
    }
    
    /* ------------------------------------------------------------ */
    /**
     * Adds unique constraints to the table creation script.
     * 
     * @param script The script to add unique constraint creation statements
     * strings for this table
     * @throws Exception
     */
    protected void addUniqueConstraints(ScriptTemplate script) throws Exception 
    {
        uniqueConstraintTemplate = getUniqueConstraintTemplate();
        String addUniqueConstraints = new String();
        ScriptTemplate uniqueTemplate = new ScriptTemplate(uniqueConstraintTemplate);
        uniqueTemplate.setValue("DBName", getCurrentDatabaseName());
        
        Vector tables = design.getTables();
        CollectionSorter.sort(tables, "getName");
        Enumeration tablesEnum = tables.elements();
        while (tablesEnum.hasMoreElements()) 
        {
            Table tbl = (Table) tablesEnum.nextElement();
            // The table name is looked up before the type check, so names are registered even for
            // table types that are skipped.
            uniqueTemplate.setValue("TableName", getTableName(tbl));
            
            int tblType = tbl.getTableType();
            
            //Table types 1, 2 and 4 get no unique constraints
            if(tblType == 1 || tblType == 4 || tblType == 2) continue;
            
            //Non-relationship columns
            Enumeration tblCols = tbl.getColumns(true).elements();
            while (tblCols.hasMoreElements()) 
            {
                Column col = (Column) tblCols.nextElement();
                
                // Only persisted, unique columns with action type 0 get a single-column unique
                // constraint.
                if(col.getActionType() == 0
                    && col.isPersisted() && col.isUnique())
                {
                    uniqueTemplate.setValue("Name", getUniqueConstraintName(tbl, col));
                    uniqueTemplate.setValue("Fields", getFieldName(tbl, col));
                    addUniqueConstraints += uniqueTemplate.getText();
                }
            }
        }
        
        script.setValue("AddUniqueConstraints", addUniqueConstraints);
    }
    
    /* ------------------------------------------------------------ */
    /**
     * Adds foreign key constraints and indices to the table creation script.
     * 
     * @param script The script to add foreign key constraint creation statements
     * strings for this table
     * @throws Exception
     */
    protected void addFKConstraints(ScriptTemplate script) throws Exception 
    {
        fkConstraintTemplate = getFKConstraintTemplate();
        fkIndexTemplate = getFKIndexTemplate();
        ScriptTemplate fkTemplate = new ScriptTemplate(fkConstraintTemplate);
        ScriptTemplate fkIndexTemp = new ScriptTemplate(fkIndexTemplate);
        String addFKConstraints = new String();
        fkTemplate.setValue("DBName", getCurrentDatabaseName());
        fkIndexTemp.setValue("DBName", getCurrentDatabaseName());
        
        Enumeration relationships = design.getRelationships().elements();
        while(relationships.hasMoreElements()) 
        {
            Relationship rel = (Relationship) relationships.nextElement();
            Table left = rel.getLeftTable();
            Table right = rel.getRightTable();
            
            int relType = rel.getRelationshipType();
            String constraintName;
            String tempTbl;
            
            //Counter of the constraints added for this relationship
            int constraintCount = 1;
            
            switch(relType)
            {
                case 1:
                case 3:
                    // Inside a switch that sits in a loop, continue skips to the next
                    // relationship, so a relationship touching a type 2 table emits nothing.
                    if(left.getTableType() == 2 ||
                       right.getTableType() == 2 ||
                       constraintCount > 1) continue;
                       
                    //Left table...Add FK constraint and index
                    constraintName = getFKConstraintName(rel, right, 1);
                    fkTemplate.setValue("TableName", getTableName(right));
                    fkTemplate.setValue("Name", constraintName);
                    fkTemplate.setValue("Field", getFieldNameForFK(rel, right, 1));
                    fkTemplate.setValue("Table2Name", getTableName(left));
                    fkTemplate.setValue("Field2", "ID");
                    addFKConstraints += fkTemplate.getText();
                    
                    constraintName = getFKIndexName(rel, right, 1);
                    fkIndexTemp.setValue("TableName", getTableName(right));
                    fkIndexTemp.setValue("Name", constraintName);
                    fkIndexTemp.setValue("Field", getFieldNameForFK(rel, right, 1));
                    addFKConstraints += fkIndexTemp.getText();
                    
                    constraintCount++;
                    
                    break;
                case 5:
                    if(right.getTableType() == 2 ||
                       left.getTableType() == 2) continue;
                    
                    // The branch order mirrors addTables: a left maximum of at most one puts the
                    // column on the right table, then a right maximum of at most one puts it on
                    // the left table, and otherwise the marriage table holds both columns.
                    if(rel.getLeftCardinality()[1] <= 1)
                    {
                        //Left table...Add FK constraint and index
                        constraintName = getFKConstraintName(rel, right, 1);
                        fkTemplate.setValue("TableName", getTableName(right));
                        fkTemplate.setValue("Name", constraintName);
                        fkTemplate.setValue("Field", getFieldNameForFK(rel, right, 1));
                        fkTemplate.setValue("Table2Name", getTableName(left));
                        fkTemplate.setValue("Field2", "ID");
                        addFKConstraints += fkTemplate.getText();
                        
                        constraintName = getFKIndexName(rel, right, 1);
                        fkIndexTemp.setValue("TableName", getTableName(right));
                        fkIndexTemp.setValue("Name", constraintName);
                        fkIndexTemp.setValue("Field", getFieldNameForFK(rel, right, 1));
                        addFKConstraints += fkIndexTemp.getText();
                    }                
                    else if(rel.getRightCardinality()[1] <= 1)
                    {
                        //Right table...Add FK constraint and index
                        constraintName = getFKConstraintName(rel, left, 2);
                        fkTemplate.setValue("TableName", getTableName(left));
                        fkTemplate.setValue("Name", constraintName);
                        fkTemplate.setValue("Field", getFieldNameForFK(rel, left, 2));
                        fkTemplate.setValue("Table2Name", getTableName(right));
                        fkTemplate.setValue("Field2", "ID");
                        addFKConstraints += fkTemplate.getText();
                        
                        constraintName = getFKIndexName(rel, left, 2);
                        fkIndexTemp.setValue("TableName", getTableName(left));
                        fkIndexTemp.setValue("Name", constraintName);
                        fkIndexTemp.setValue("Field", getFieldNameForFK(rel, left, 2));
                        addFKConstraints += fkIndexTemp.getText();
                    }
                    else
                    {
                        //Marriage table: Left table...Add FK constraint and index
                        tempTbl = getMarriageTableName(rel);
                        constraintName = getFKConstraintName(rel, tempTbl, 1);
                        fkTemplate.setValue("TableName", tempTbl);
                        fkTemplate.setValue("Name", constraintName);
                        fkTemplate.setValue("Field", getFieldNameForFK(rel, tempTbl, 1));
                        fkTemplate.setValue("Table2Name", getTableName(left));
                        fkTemplate.setValue("Field2", "ID");
                        addFKConstraints += fkTemplate.getText();
                        
                        constraintName = getFKConstraintName(rel, tempTbl, 2);
                        fkTemplate.setValue("TableName", tempTbl);
                        fkTemplate.setValue("Name", constraintName);
                        fkTemplate.setValue("Field", getFieldNameForFK(rel, tempTbl, 2));
                        fkTemplate.setValue("Table2Name", getTableName(right));
                        fkTemplate.setValue("Field2", "ID");
                        addFKConstraints += fkTemplate.getText();
                        
                        constraintName = getFKIndexName(rel, tempTbl, 2);
                        fkIndexTemp.setValue("TableName", tempTbl);
                        fkIndexTemp.setValue("Name", constraintName);
                        fkIndexTemp.setValue("Field", getFieldNameForFK(rel, tempTbl, 2));
                        addFKConstraints += fkIndexTemp.getText();
                        
                        constraintName = getFKIndexName(rel, tempTbl, 1);
                        fkIndexTemp.setValue("TableName", tempTbl);
                        fkIndexTemp.setValue("Name", constraintName);
                        fkIndexTemp.setValue("Field", getFieldNameForFK(rel, tempTbl, 1));
                        addFKConstraints += fkIndexTemp.getText();
                    }
                    
                    break;
                case 6:
                    if(right.getTableType() == 2 ||
                       left.getTableType() == 2) continue;
                           
                    
                    //Left table...Add FK constraint and index
                    constraintName = getFKConstraintName(rel, right, 1);
                    fkTemplate.setValue("TableName", getTableName(right));
                    fkTemplate.setValue("Name", constraintName);
                    fkTemplate.setValue("Field", getFieldNameForFK(rel, right, 1));
                    fkTemplate.setValue("Table2Name", getTableName(left));
                    fkTemplate.setValue("Field2", "ID");
                    addFKConstraints += fkTemplate.getText();
                    
                    constraintName = getFKIndexName(rel, right, 1);
                    fkIndexTemp.setValue("TableName", getTableName(right));
                    fkIndexTemp.setValue("Name", constraintName);
                    fkIndexTemp.setValue("Field", getFieldNameForFK(rel, right, 1));
                    addFKConstraints += fkIndexTemp.getText();
                    
                    break;                
                default:
                    break;
            }
        }
        
        script.setValue("AddFKConstraints", addFKConstraints);
        
    }

    /* ------------------------------------------------------------ */
    /**
     * Sets the dialog to report progress to. 
     * @param tempDialog The tempDialog to set.
     */
    public void setProgressDialog(ProgressListener tempDialog) 
    {
        progressDialog = tempDialog;
    }
    /**
     * Sets the design
     * @param design2 The design to set.
     */
    public void setDesign(Design design2)
    {
        design = design2;
    }
    /**
     * Sets the scriptSavePath
     * @param scriptSavePath The path to set. 
     */
    public void setScriptSavePath(String scriptSavePath) {
        this.scriptSavePath = scriptSavePath;
    }
    
     /**
     * Sets the saveScript
     * @param saveScript The saveScript to set.
     */
    public void setSaveScript(boolean saveScript) {
        this.saveScript = saveScript;
    }
    /**
     * Gets the design
     * @return Returns the design.
     */
    public Design getDesign() {
        return design;
    }
    
    /**
     * Returns the database name for this Design.
     * All spaces removed to be usable as DB name.
     * @return The database name for this Design
     */
    public String getDatabaseName() 
    {
        // Spaces are removed so the design name can be used as a database name, e.g. "My Shop"
        // becomes "MyShop".
        if (design != null)
            return design.getDesignName().replaceAll(" ", "");
        else
            return "";
    }
    /**
     * Validates a required text field.
     * Override this method to do specific validation of the proper
     * connection parameter for each generator.
     * @param fieldText The text to validate
     * @return Returns the error message if any from trying to validate.
     */
    public String validateRequiredField(String fieldText) {
        return "";
    }
	/** 
	 * Retrieves the NOT NULL clause for the column
	 * @param col The column to retrieve the NOT NULL clause for
	 * @return The NOT NULL clause for the column
	 */
	protected String getNotNullClause(Column col) 
	{
		return (col.isRequired()) ? notNullText : "";
	}
    /** 
     * Clears table, field, constraint, and index names
     */
    public void clearUniqueNameCaches() 
    {
        // The maps are replaced rather than cleared, which discards all registered names at once.
        tableNames = new Hashtable();
        fieldNames = new Hashtable();
        constraintNames = new Hashtable();
        indexNames = new Hashtable();
    }
    /**
     * Retrieves the database name of the table, registering a unique
     * name for it on first use.
     * 
     * @param tbl The table to get the name for.
     * @return the table's name for use in the database
     */
    public String getTableName(Table tbl) 
    {
        // Table names are keyed by table id, so renaming a table after the first call does not
        // change its generated name until the caches are cleared.
        Integer key = new Integer(tbl.getId());
        
        //Register the name if we must...
        putUniqueName(tableNames, key, tbl.getDisplayName());
        
        return (String) tableNames.get(key);
    }
    /**
     * Returns the marriage table name (tableName) for the N:N relationship
     * @param rel The relationship to get the name for.
     * @return the table name for use in the database
     */
    public String getMarriageTableName(Relationship rel) 
    {
        Table left = rel.getLeftTable();
        Table right = rel.getRightTable();
        
        // Ids are joined with "_", e.g. "1_23_4", so different id combinations never form the same
        // key string.
        StringBuffer key = new StringBuffer();
        
        key.append(rel.getId());
        key.append("_");
        key.append(left.getId());
        key.append("_");
        key.append(right.getId());
        
        // The displayed name is the left table's name followed by the right table's name. It is
        // registered in the same map as ordinary table names, so a clash with a real table gets a
        // numeric suffix.
        String name = new StringBuffer().
                        append(left.getDisplayName()).
                        append(right.getDisplayName()).toString();
        
        //Register the name if we must...
        putUniqueName(tableNames, key.toString(), name);
        
        return (String) tableNames.get(key.toString());
    }
     /**
     * Retrieves the database name of the column in the given table,
     * registering a unique name for it on first use.
     * 
     * @param tbl The table containing the column.
     * @param col The column to get the name for.
     * @return the field name for use in the database
     */
    public String getFieldName(Table tbl, Column col) 
    {
        return getFieldName(getTableName(tbl), col);
    }
    
    /**
     * Retrieves the database name of the column in the given table,
     * registering a unique name for it on first use.
     * 
     * @param tblName The database name of the table containing the column.
     * @param col The column to get the name for.
     * @return the field name for use in the database
     */
    public String getFieldName(String tblName, Column col) 
    {
        if(!fieldNames.containsKey(tblName))
        {
            fieldNames.put(tblName, new Hashtable());
        }
        
        Hashtable fields = (Hashtable) fieldNames.get(tblName);
        Integer key = new Integer(col.getId());
        
        //Register the name if we must...
        putUniqueName(fields, key, col.getDisplayName());
        
        return (String) fields.get(key);
    }
     /**
     * Retrieves the database name of the foreign key column for the
     * relationship, registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tbl The table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the field name for use in the database
     */
    public String getFieldNameForFK(Relationship rel, Table tbl, int index) 
    {
        return getFieldNameForFK(rel, getTableName(tbl), index);
    }
    /**
     * Retrieves the database name of the foreign key column for the
     * relationship, registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tblName The database name of the table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the field name for use in the database
     */
    public String getFieldNameForFK(Relationship rel, String tblName, int index) 
    {
        // Field names are cached per database table name, so the same relationship key can resolve
        // to different column names in different tables.
        if(!fieldNames.containsKey(tblName))
        {
            fieldNames.put(tblName, new Hashtable());
        }
        
        Hashtable fields = (Hashtable) fieldNames.get(tblName);
        // The column is named after the table at the chosen end of the relationship, not after
        // tblName. The column therefore lives in tblName's field map but is named for the
        // referenced table.
        Table tbl = (index == 1) ? rel.getLeftTable() : rel.getRightTable();
        // The key combines the relationship id, the table id on the chosen side and the side
        // index, e.g. "7_3_1". This keeps the two sides of a self-relationship apart even though
        // both use the same table id.
        String key = new StringBuffer().
                        append(rel.getId()).
                        append("_").
                        append(tbl.getId()).
                        append("_").
                        append(index).
                        toString();

        // Only a type 5 relationship whose left and right tables are equal gets the "2" suffix on
        // its right-side column. Without it both foreign key columns of a self-relationship would
        // ask for the same base name, e.g. "EmployeeID" and "EmployeeID2".
        boolean reflex2 = rel.getRelationshipType() == 5 && 
                          rel.getLeftTable().equals(rel.getRightTable()) &&
                          index == 2;
        
        putUniqueName(fields, key, new StringBuffer().
                							append(tbl.getDisplayName()).
                							append("ID").
                							append(reflex2 ? "2" : "").
                							toString());
    
        return (String) fields.get(key);
    }
    /**
     * Retrieves the database name of the unique constraint on the column,
     * registering a unique name for it on first use.
     * 
     * @param tbl The table containing the column.
     * @param col The column of the constraint.
     * @return the constraint name for use in the database
     */
    public String getUniqueConstraintName(Table tbl, Column col) 
    {
        return getUniqueConstraintName(getTableName(tbl), col);
    }
    /**
     * Retrieves the database name of the unique constraint on the column,
     * registering a unique name for it on first use.
     * 
     * @param tblName The database name of the table containing the column.
     * @param col The column of the constraint.
     * @return the constraint name for use in the database
     */
    public String getUniqueConstraintName(String tblName, Column col) 
    {
        if(!constraintNames.containsKey(tblName))
        {
            constraintNames.put(tblName, new Hashtable());
        }
        
        Hashtable names = (Hashtable) constraintNames.get(tblName);
        String key = new StringBuffer().
                          append("UC_").
                          append(tblName).
                          append("_").
                          append(getFieldName(tblName, col)).
                          toString();
        
        //Register the name if we must...
        putUniqueName(names, key, key);
                          
       
        return (String) names.get(key);
    }
    /**
     * Retrieves the database name of the foreign key constraint,
     * registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tbl The table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the constraint name for use in the database
     */
    public String getFKConstraintName(Relationship rel, Table tbl, int index) 
    {
        return getFKConstraintName(rel, getTableName(tbl), index);
    }
    /**
     * Retrieves the database name of the foreign key constraint,
     * registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tblName The database name of the table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the constraint name for use in the database
     */
    public String getFKConstraintName(Relationship rel, String tblName, int index) 
    {
        if(!constraintNames.containsKey(tblName))
        {
            constraintNames.put(tblName, new Hashtable());
        }
        
        Hashtable names = (Hashtable) constraintNames.get(tblName);
        // The key is itself the desired name, so two different keys in one table's map can never
        // want the same base name. Truncation in putUniqueName can still make them collide, and
        // then a numeric suffix is added.
        String key = new StringBuffer().
                          append("FK_").
                          append(tblName).
                          append("_").
                          append(getFieldNameForFK(rel, tblName, index)).
                          toString();
        
        //Register the name if we must...
        putUniqueName(names, key, key);
                          
       
        return (String) names.get(key);
    }
    /**
     * Retrieves the database name of the foreign key index,
     * registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tbl The table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the index name for use in the database
     */
    public String getFKIndexName(Relationship rel, Table tbl, int index) 
    {
        return getFKIndexName(rel, getTableName(tbl), index);
    }
    /**
     * Retrieves the database name of the foreign key index,
     * registering a unique name for it on first use.
     * 
     * @param rel The relationship of the foreign key.
     * @param tblName The database name of the table containing the foreign key column.
     * @param index 1 for the left table of the relationship, 2 for the right one.
     * @return the index name for use in the database
     */
    public String getFKIndexName(Relationship rel, String tblName, int index) 
    {
    	// Index names share one global map rather than a per-table map, so index names are unique
    	// across the whole script.
    	String key = new StringBuffer().
        	append("IX_").
        	append(tblName).
        	append("_").
        	append(getFieldNameForFK(rel, tblName, index)).
        	toString();
        
        //Register the name if we must...
		putUniqueName(indexNames, key, key);

		return (String) indexNames.get(key);
    }
    /**
     * Retrieves the system name for the given relationship.
     * This is the name that we always associate with the FK or
     * marriage table
     * 
     * @param  rel The relationship to retrieve the system name for
     * @param  table True if system name is the table name or foreign key, false if not table
     * @param  fullyQualify for marriage tables sys currently fully 
     * qualify's ID col
     * @return The system name for the given relationship
     */
    public String getSystemName(Relationship rel, boolean table, boolean fullyQualify) 
    {
        // Relationship types other than 1, 3, 5 and 6 return an empty string.
        String name = new String();
        
        Table left = rel.getLeftTable();
        Table right = rel.getRightTable();

        int relType = rel.getRelationshipType();
        
        switch(relType)
        {
        	case 1:
        	case 3:
	            
                if(table)
	                name = getTableName(right);
	            else
	                name = getFieldNameForFK(rel, right, 1);

	            break;
            case 5:
            case 6:
            
                    if(table)
                    {
                        // In table mode a right-side cardinality of at most one returns a foreign
                        // key column name, not a table name, for types 5 and 6.
                        if(rel.getRightCardinality()[1] <= 1)
                            name = getFieldNameForFK(rel, left, 2);
                        else if(rel.getLeftCardinality()[1] <= 1)
                            name = getTableName(right);
                        else
                        {
                            name = getMarriageTableName(rel);
                            // The qualified form is "MarriageTable.Column" and uses the left-side
                            // (index 1) foreign key column of the marriage table.
                            if(fullyQualify)
                                name = new StringBuffer().append(name).
                                    append(".").
                                    append(getFieldNameForFK(rel, name, 1)).
                                    toString();
                        }
                    }
                    else
                    {
                        if(rel.getLeftCardinality()[1] <= 1)
                            name = getFieldNameForFK(rel, right, 1);
                        else if(rel.getRightCardinality()[1] <= 1)
                            name = getTableName(left);
                        else
                        {
                            name = getMarriageTableName(rel);
                            // This branch qualifies with the right-side (index 2) column,
                            // mirroring the table-mode branch.
                            if(fullyQualify)
                                name = new StringBuffer().append(name).
                                    append(".").
                                    append(getFieldNameForFK(rel, name, 2)).
                                    toString();
                        }
                    }
                    
                    break;
            default:
                    break;
        }
        
        return name;
    }

    /**
     * Puts the unique name into the table.  If the name is not unique, the
     * first number from 2 upward that gives an unused name is appended.
     *                                                                               
     * @param names
     * @param key
     * @param name
     */
    private void putUniqueName(Hashtable names, Object key, String name) 
    {
        // Names are registered once per key and never replaced, so every later call for the same
        // key returns the same string even if the display name has since changed;
        // clearUniqueNameCaches is the only way to drop them.
        if(!names.containsKey(key))
        {
            int maxLength = getMaxNameLength();
            
            // Spaces are removed before truncation, so the length limit applies to the name as it
            // will appear in SQL. Example: "Order Line Item" with a limit of 10 becomes
            // "OrderLineI".
            String newName = name.replaceAll(" ", "");
            
            if (newName.length() > maxLength)
                newName = newName.substring(0, maxLength);

            //Unique?
            if(names.contains(newName))
            {
                //Make unique
                int i;
                // The loop tries suffixes 2, 3, 4 and so on, trimming the base so the base plus
                // suffix still fits within getMaxNameLength. Example: with a limit of 8, a taken
                // "CUSTOMER" is tried as "CUSTOME2"; at i = 10 the base is cut to 6 characters,
                // giving "CUSTOM10".
                for(i = 2; names.containsValue(new StringBuffer().
                                                    append(newName.substring(0, Math.min(maxLength - String.valueOf(i).length(), newName.length()))).
                                                    append(i).toString()); 
                                                    i++); 
                
                // The loop above stops at the first free candidate, and this rebuilds that same
                // candidate from the final value of i.
                newName = new StringBuffer().
                                          append(newName.substring(0, Math.min(maxLength - String.valueOf(i).length(), newName.length()))).
                                          append(i).
                                          toString();   
            }
                
            // Uniqueness holds only within the one Hashtable passed in, so the same name can
            // appear in different per-table field maps or in different name caches.
            names.put(key, newName);
        }
    }
    /**
     * Clones this object.
     * @return Object this cloned object.
     */
    public Object clone()
    {
    	try {
    		// Thread refuses super.clone(), so the copy is made with the Design constructor and is
    		// then given every field declared below Thread. This is a shallow copy, so the clone
    		// shares the design, the progress dialog and all name caches with the original.
    		Object copy = getClass().getConstructor(Design.class).newInstance(design);
    		for (Class cls = getClass(); cls != Thread.class; cls = cls.getSuperclass())
    		{
    			Field[] fields = cls.getDeclaredFields();
    			for (int i = 0; i < fields.length; i++)
    			{
    				if (Modifier.isStatic(fields[i].getModifiers()))
    					continue;
    				fields[i].setAccessible(true);
    				fields[i].set(copy, fields[i].get(this));
    			}
    		}
    		return copy;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
}
