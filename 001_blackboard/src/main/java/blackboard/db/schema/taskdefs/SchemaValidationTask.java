package blackboard.db.schema.taskdefs;

import blackboard.db.DbType;
import blackboard.db.DbTypeFactory;
import blackboard.db.file.PhysicalFileEntry;
import blackboard.db.logging.DbSchemaStringLogger;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.SchemaCommentParser;
import blackboard.db.schema.SchemaCommentParser.CommentWarning;
import blackboard.db.schema.SchemaDefinition;
import blackboard.db.schema.SchemaElementDefinition;
import blackboard.db.schema.SchemaElementDefinition.ElementType;
import blackboard.db.schema.SchemaXmlParser;
import blackboard.db.schema.TableDefinition;
import blackboard.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.xml.sax.SAXException;

public class SchemaValidationTask extends AbstractFilesetTask
{
  private File    _output = null;
  private boolean _flagMissing = false;
  private boolean _verbose = false;
  private boolean _failOnWarnings = false;
  
  
  /* (non-Javadoc)
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() throws BuildException
  {
    List<File> schemaFiles = getFiles();
    
    DbSchemaStringLogger logger = new DbSchemaStringLogger(true);
    PrintWriter writer = getFileWriter(_output);
    try
    {
      printHeader(writer);

      int totalWarnings = 0;
      SchemaXmlParser parser = new SchemaXmlParser(logger);
      for(File schemaFile : schemaFiles)
      {
        // validate the file using the schema parser
        validateSchema(parser, schemaFile);
        // Warnings are read right after this file is parsed, so they belong to this schema file
        // only.
        List<CommentWarning> warnings = SchemaCommentParser.getInstance().getWarnings(_flagMissing);
        if(!warnings.isEmpty())
        {
          totalWarnings += warnings.size();
          logWarningsFor(schemaFile, warnings, writer);
        }
        // The comment parser is a shared instance that collects warnings across parses, so it is
        // cleared after each file to keep counts per file.
        SchemaCommentParser.getInstance().clearWarnings();
      }

      if(totalWarnings > 0)
      {
        // Pads the count to five characters, so 42 is logged as "   42".
        String numWarnings = String.format("%5d", totalWarnings);
        log("Found " + numWarnings + " total warnings.");
        if(null != _output) log("Detailed output can be found in " + _output);
        if(_failOnWarnings) throw new BuildException("Database schemas are not fully documented!");
      }
    }
    catch(Exception e)
    {
      // BuildExceptions raised for undocumented or unlisted elements pass through as they are;
      // every other failure is logged and wrapped.
      if(e instanceof BuildException) throw (BuildException)e;
      log(e, Project.MSG_ERR);
      e.printStackTrace();
      throw new BuildException("Error parsing schema dirs", e);
    }
    finally
    {
      if(null != writer) writer.close();
      try { logger.close(); }
      catch(IOException e) { e.printStackTrace(); }
    }
  }

  
  /**
   * Parses the schema file and validates its columns and schema elements.
   */
  private void validateSchema(SchemaXmlParser parser, File schemaFile) throws ParserConfigurationException, SAXException, IOException
  {
    SchemaDefinition schema = parser.parse(new PhysicalFileEntry(schemaFile));
    for(TableDefinition table : schema.getTableDefinitions())
    {
      for(ColumnDefinition column : table.getColumnDefinitions())
        validateColumn(schemaFile, table, column);
    }
    
    // Ensure all schema elements exist for each type
    validateSchemaElement(schemaFile, ElementType.PreUpdateSQL, schema.getPreUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.PostSchemaUpdateSQL, schema.getPostSchemaUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.PostUpdateSQL, schema.getPostUpdateSQL());
    validateSchemaElement(schemaFile, ElementType.StoredProcedure, schema.getStoredProcedures());
    validateSchemaElement(schemaFile, ElementType.Function, schema.getFunctions());
    validateSchemaElement(schemaFile, ElementType.Trigger, schema.getTriggers());
    validateSchemaElement(schemaFile, ElementType.Type, schema.getTypes());
    validateSchemaElement(schemaFile, ElementType.Package, schema.getPackages());
    validateSchemaElement(schemaFile, ElementType.View, schema.getViews());
  }
  
  
  private void validateSchemaElement(File schemaFile, ElementType type, List<SchemaElementDefinition> elements)
  {
    // A null list is treated as empty, so stray files in the element directories still fail the
    // build.
    List<SchemaElementDefinition> se = null != elements ? elements : Collections.<SchemaElementDefinition>emptyList();
    
    // ensure that each element listed in the schema file exists
    for(SchemaElementDefinition element : se) validateSchemaElement(type, schemaFile, element);
    
    // check the directory containing the schema.xml file
    File dir = new File(schemaFile.getParentFile(), type.getDirName());
    validateSchemaElement(schemaFile, type, se, dir);
    
    // check directories for specific database types
    for(DbType dbType : DbTypeFactory.values())
    {
      // check /<element_type>-<db>/ directories
      dir = new File(schemaFile.getParentFile(), type.getDirName() + DbSchemaUpdaterFactory.getFileSuffix(dbType));
      validateSchemaElement(schemaFile, type, se, dir);
    }
  }
  
  
  private void validateSchemaElement(File schemaFile, ElementType type, List<SchemaElementDefinition> elements, File dir)
  {
    // ensure that each file in the element-specific directory is listed in the schema.xml file
    if(!dir.exists()) return;
    // Every file here must match an element in the schema; the first unmatched file fails the
    // build.
    for(File file : dir.listFiles())
    {
      // ignore the creation order file
      String name = file.getName();
      // The creation order file sits beside the element files but is never an element, so it is
      // skipped rather than failing the lookup.
      if("creation-order.txt".equals(name)) continue;
      
      // check the schema file(s)
      SchemaElementDefinition element = containsElement(elements, name);
      if(null == element)
        throw new BuildException(String.format("%s file not listed in %s: %s", type, schemaFile, name));
      
      // ensure that elements that aren't available for a given database type
      // aren't written for that database type
      for(DbType dbType : DbTypeFactory.values())
      {
        String suffix = DbSchemaUpdaterFactory.getFileSuffix(dbType);
        // A file is treated as database-specific when either its directory or its own name carries
        // that database's suffix, and it must then be marked available for that database.
        if((dir.getName().endsWith(suffix) || name.endsWith(suffix))
           && !element.isAvailable(dbType))
          throw new BuildException(String.format("%s file for %s not listed in %s: %s", type, dbType.getTypeName(), schemaFile, file));
      }
    }
  }
  
  
  /**
   * Returns null when no element matches; a name matches either exactly or as the element name
   * plus the suffix of a database it is available for.
   */
  private SchemaElementDefinition containsElement(List<SchemaElementDefinition> elements, String name)
  {
    for(SchemaElementDefinition element : elements)
    {
      // check all defined fragments
      for(DbType dbType : DbTypeFactory.values())
        if(matchesElement(name, element, dbType, DbSchemaUpdaterFactory.getFileSuffix(dbType)))
          return(element);
      
      // check the element name itself
      if(element.getName().equals(name)) 
        return(element);
    }
    return(null);
  }
  
  
  private boolean matchesElement(String name, SchemaElementDefinition element, DbType type, String dbSuffix)
  {
    if(element.isAvailable(type) && name.endsWith(dbSuffix))
    {
      // Strips the suffix so that, for example, a name "foo" plus suffix ".ora" giving "foo.ora"
      // maps back to "foo".
      String subName = name.substring(0, name.length() - dbSuffix.length());
      if(element.getName().equals(subName)) 
        return(true);
    }
    return(false);
  }
  
  
  private void validateSchemaElement(ElementType type, File schemaFile, SchemaElementDefinition element)
  {
    // ensure that files exist for each element
    File dir = new File(schemaFile.getParentFile(), type.getDirName());
    File file = new File(dir, element.getName());
    // When the plain file is missing, each database the element is available for must supply its
    // own variant; an element available nowhere is an error.
    if(!file.exists())
    {
      // see if the element exists as a fragment for any database type
      boolean available = false;
      for(DbType dbType : DbTypeFactory.values())
      {
        if(element.isAvailable(dbType))
        {
          available = true;
          checkElementAvailable(dir, element, DbSchemaUpdaterFactory.getFileSuffix(dbType));
        }
      }
      
      // if we reached this point and no file exists it's an error
      if(!available)
        throw new BuildException("Schema element " + file + " does not exist!");
    }
  }
  
  
  private void checkElementAvailable(File dir, SchemaElementDefinition element, String dbSuffix)
  {
    // ensure the file or directory exists for this database type
    File file = new File(dir, element.getName() + dbSuffix);
    // A database variant may be a suffixed file in the shared directory or the plain name inside
    // the suffixed directory.
    if(!file.exists()) file = new File(dir + dbSuffix, element.getName());
    if(!file.exists())
      throw new BuildException("Schema element " + file + " does not exist!");
  }
  
  
  /**
   * Ensures that columns ending with "_pk", "_pk1" or "_pk2" are of data type 'id'
   */
  private void validateColumn(File schemaFile, TableDefinition table, ColumnDefinition column)
  {
    // The name is lowercased before the suffix check, so "USER_PK1" is caught too, and the message
    // reports it lowercased.
    String name = column.getColumnName().toLowerCase();
    if((name.endsWith("_pk") || name.endsWith("_pk1") || name.endsWith("_pk2")) && !StringUtil.isEqual("id", column.getDataType()))
    {
      String msg = "Column %s.%s should have data-type \"id\" in %s";
      throw new BuildException(String.format(msg, table.getTableName(), name, schemaFile));
    }
  }

  
  private void logWarningsFor(File schemaFile, List<CommentWarning> warnings, PrintWriter writer)
  {
    if(_verbose)
      for(CommentWarning warning : warnings)
        log(warning.getElement() + " " + warning.getType().getMessage());
    
    String numWarnings = String.format("%5d", warnings.size());
    log("Found " + numWarnings + " warnings for " + schemaFile);
    
    // Without an output file the writer is null and only the log summary is produced.
    if(null != writer)
    {
      for(CommentWarning warning : warnings)
      {
        StringBuilder sb = new StringBuilder(getCsvSafe(getRelativeFilename(schemaFile)));
        sb.append(",");
        sb.append(getCsvSafe(warning.getType().toString()));
        sb.append(",");
        sb.append(getCsvSafe(warning.getElement()));
        sb.append(",");
        sb.append(getCsvSafe(warning.getFullElement()));
        sb.append(",");
        sb.append(getCsvSafe(warning.getType().getMessage()));
        writer.println(sb.toString());
      }
    }
  }
  
  
  private String getRelativeFilename(File file)
  {
    // Assumes the schema file lies under the root directory; the extra character drops the
    // separator after the root path.
    return(file.toString().substring(_rootDir.toString().length() + 1));
  }
  
  
  private String getCsvSafe(String str)
  {
    // Wraps the value in quotes and doubles inner quotes, so a value like a"b becomes "a""b".
    return "\"" + str.replace("\"", "\"\"") + "\"";
  }
  
  
  private void printHeader(PrintWriter writer)
  {
    if(null != writer)
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Schema File");
      sb.append(",");
      sb.append("Warning Type");
      sb.append(",");
      sb.append("Schema Element");
      sb.append(",");
      sb.append("Full Declaration");
      sb.append(",");
      sb.append("Warning Message");

      writer.println(sb.toString());
    }
  }
  
  
  /**
   * Controls whether the build will fail if warnings are found. Default is <code>false</code>.
   * 
   * @param failOnWarnings
   */
  public void setFailOnWarnings(boolean failOnWarnings)
  {
    _failOnWarnings = failOnWarnings;
  }
  
  
  /**
   * Indicates whether <em>all</em> comments should be present, or simply 
   * present. That is, if <code>flag == false</code> (the default) then
   * only those that are present will be validated.
   * 
   * @param flagMissing
   */
  public void setFlagMissing(boolean flagMissing)
  {
    _flagMissing = flagMissing;
  }

  
  public void setOutput(String output)
  {
    _output = new File(output);
  }

  
  /**
   * Indicates that validation information should be printed as it is discovered
   * @param verbose
   */
  public void setVerbose(boolean verbose)
  {
    _verbose = verbose;
  }
}
