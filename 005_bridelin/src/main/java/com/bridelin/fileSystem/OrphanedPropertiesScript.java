package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.properties.DeadPropertyDefinition;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ApirunUtility;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class OrphanedPropertiesScript
{
    //----------------------------------------------------------------------------------------------
    // Listing of all operations that we allow. Each operation provided here will always
    // be identified with a unique action name.
    // addOptions() turns these values into a map of name, description pairs so that
    // the script can check the given action and list all values in its help.
    public static enum Operation
    {
        OP_FIND       ("find",                   "display a list of orphaned properties"),
        OP_DELETE  ("delete",             "display and then delete the orphaned properties.");

        Operation( String p_actionName, String p_description )
        {
             m_actionName = p_actionName;
             m_description = p_description;
        }

        /** @return Gets the action argument that identifies this operation. */
        String getActionName(){ return m_actionName; }

        /**
         * @return A short description of the action.
         * @see ApirunUtility#addActionOption
         */
        String getDescription(){ return m_description; }

        /**
         *  @param  p_actionName (non-null) - name that identifies this operation.
         *  @return Returns the operation value that corresponds to the given action name. If no operation can
         *          be found with the given name then <CODE>null</CODE> is returned.
         */
        public static Operation getOperationFromName( String p_actionName )
        {
            // Matching is exact and case sensitive against the action names, "find" and "delete".
            for (Operation l_operation : values())
            {
                if (l_operation.getActionName().equals(p_actionName))
                {
                    return l_operation;
                }
            }

            return null;
        }

        private String m_actionName = null;
        private String m_description = null;
    }

    public static void main(String[] p_args) {
        //Construct the ApirunUtility object.
        ApirunUtility l_script = new ApirunUtility("OrphanedProperties", 0, getUtilityUsage() );
        ApirunUtility.ScriptResult l_exitCode = ApirunUtility.ScriptResult.SUCCESS;

        try
        {
            // Define options used by this script. Help is automatically created from
            // the usage text and the defined options.
            addOptions( l_script );

            // Stop processing if parsing and some error checking reveals bad input.
            // This call validates all arguments based on how options were defined with the
            // ApirunUtility object so you don't need to check again below.
            l_script.parseCommandLine( p_args );

            Operation l_operation = null;
            String l_docStoreName = null;

            // If there were no invalid options, then retrieve the action and document store argument values
            if( l_script.areArgsOk() )
            {
                // Convert the action string to a Operation enumeration object. If the action was
                // not found in the enum list then getOperationFromName() returns null.
                // We already know 'action' is a valid value because ApirunUtility checked it.
                l_operation = Operation.getOperationFromName( l_script.getActionOptionStringValue() );

                l_docStoreName = l_script.getOptionDocumentStore();
            }

             // If the action is known, and an OrphanedPropertiesScript object can be created,
             // then proceed and process orphaned properties in the given document stores.
             if( l_script.areArgsOk() )
             {
                 // A valid action string value should always be able to be converted to
                 // an Operation value. Just to be safe, check the converted value.
                 // 'action' is a required arg so we can be sure it has one of the listed values.
                 switch( l_operation )
                 {
                     case OP_FIND:
                     case OP_DELETE:
                         break;
                     default:
                         //Since action was set to one of the required values, this shouldn't happen
                         // and only shows up where somebody adds an action badly
                         throw new com.bridelin.common.InternalException( "Unrecognized Operation: \"" + l_operation + "\"" );

                 }
             }

             if( l_script.areArgsOk() )
             {

                OrphanedPropertiesScript l_corruptedBlobs = new OrphanedPropertiesScript( l_operation, l_script, l_docStoreName );

                l_corruptedBlobs.proceed();
             }

             if( !l_script.areArgsOk() )
             {
                 l_script.printHelpAndError();
                 l_exitCode = ApirunUtility.ScriptResult.ARGUMENT_ERROR;
             }
        }
        catch( Exception l_e )
        {
            l_script.log( l_e );
            l_exitCode = ApirunUtility.ScriptResult.EXCEPTION;
        }
        finally
        {
            // finishScript gives back the process exit code, and it runs even when an exception
            // was thrown.
            System.exit( l_script.finishScript( l_exitCode ));
        }
    }

  // Get the list of orphaned property definitions ids.
  public static List<Integer> getOrphanedPropertyDefinitionIDs( String p_docstoreId ) throws BridelinException {
    // A blank ID is rejected here, before any context or connection is opened.
    if( StringUtils.isBlank( p_docstoreId ))
    {
      throw new InternalException( "Empty document store id." );
    }

    // Both ID lists are read in separate admin contexts that are rolled back, so a definition
    // created between the two reads can be reported as orphaned.
    List<Integer> l_docStorePropDefinitionsIds = getDocStorePropertyDefinitionIds( p_docstoreId );

    // Orphaned means an ID that appears in this document store's XYF_PROPERTIES rows but belongs
    // to no DeadPropertyDefinition among the global definitions. removeAll drops every occurrence,
    // and the list came from SELECT DISTINCT, so each ID is left at most once.
    l_docStorePropDefinitionsIds.removeAll( getGlobalPropertyDefinitionIds() );

    return l_docStorePropDefinitionsIds;
  }

    /**
    * Adds options with validations that this script will process from its arguments.
    *
    * @throws BridelinException when build error occurs
    */
    private static void addOptions(ApirunUtility p_script) throws BridelinException
    {
        // ACTION ----
        // Convert all Operation objects into a map of name, description pairs
        // so that new actions don't need to be remembered elsewhere when changing script.
        LinkedHashMap<String, String> l_actions = new LinkedHashMap<String, String>(Operation.values().length);
        // values() returns constants in declaration order, and the LinkedHashMap keeps that order
        // for the help listing.
        for (Operation l_operation : Operation.values())
        {
            l_actions.put( l_operation.getActionName(), l_operation.getDescription() );
        }

        p_script.addActionOption(l_actions);

        // Common Options ----
        p_script.addCommonOption(ApirunUtility.CommonOptions.DOCUMENT_STORE, ApirunUtility.Optionality.OPTIONAL, "Document store ID where the orphaned properties will be found.");
      p_script.addBridelinLogFileOption(ApirunUtility.Optionality.OPTIONAL);
      // An output file is required, because the report table is written to it.
      p_script.addCommonOption(ApirunUtility.CommonOptions.OUTPUT_FILE, ApirunUtility.Optionality.REQUIRED, null);
    }

    /**
     * @return Returns the string that describes how the script needs to be
     * used to display usage help.
     */
    private static String getUtilityUsage()
    {
        return
            "This utility finds or deletes orphaned properties."
            ;
    }

    /**
     * Alert the user about orphaned properties that were found and delete them if this script was configured to do so.
     *
     * @throws BridelinException
     */
    private void proceed() throws BridelinException
    {
      //Common processing for all operations
        //start server and log system information
        getScript().runServer();

        Context l_context = null;

        try
        {
            l_context = AdminUtil.getContextForAdmin( "OrphanedProperties:108" );

            String[] l_docStoreNames;
            // A blank document-store option means every document store is processed in turn.
            if( StringUtils.isNotBlank(getDocStoreName() ))
            {
                l_docStoreNames = new String[]{getDocStoreName()};
            }
            else
            {
                l_docStoreNames = DocumentStore.getAllDocumentStoreNames( l_context );
            }

            //loop through each document store and find orphaned properties
            for (String l_docStoreName : l_docStoreNames)
            {
                // The lookup goes by ID, so a name passed with the document-store option that
                // matches no store ends the whole run at this point.
                DocumentStore l_docStore = DocumentStore.findDocumentStore(l_docStoreName, l_context );
                if (l_docStore == null)
                {
                    getScript().invalidArgumentFound("Document store does not exist: " + l_docStoreName);

                    //if the document store did not exist then the rest of the document stores
                    //probably won't and saying so repeatedly is wordy, and a user is more
                    //likely to miss the first "does not exist"
                    return;
                }

                // write an informational point to the log to identify which document store is being processed at this time.
                getScript().log( ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT,
                                 "Processing document store: \"" + l_docStore.getDisplayName() +
                                 "\", document store ID: \"" + l_docStoreName + "\"" );

                // The constructor already limits the operation to these two values, so the default
                // branch never runs.
                switch( getOperation() )
                {
                    case OP_FIND:
                    case OP_DELETE:
                        processOrphanedProperties( l_docStoreName, getOperation() );
                    break;
                    default:
                }
                getScript().log("");
            }
        }
        finally
        {
            // This context is used only for lookups. Each query and delete opens and closes its
            // own context, so a rollback here discards nothing that was written.
            if( l_context != null ) l_context.rollbackContext();
        }
    }

    /**
    * @param  p_operation (non-null) - identifies whether or not find or delete operation is going to process property definitions.
    * @param  p_script (non-null) - object that will be used to log information.
    * @throws InternalException when an illegal code situation occurs, like when arguments are illegal
    */
    private OrphanedPropertiesScript( Operation p_operation, ApirunUtility p_script, String p_docStoreName ) throws InternalException
    {
        if( p_script == null )
        {
            throw new InternalException("ScriptUtility can not be null.");
        }

        switch( p_operation )
        {
            //valid values. Nothing to do at this point.
            case OP_FIND:
            case OP_DELETE:
                m_operation = p_operation;
                break;
            default:
                throw new InternalException("OrphanedProperties:306 \"" + p_operation + "\" is not a valid value for action." );
        }

        // Store the values that were set for document stores.
        m_docStoreName = p_docStoreName;
        m_script = p_script;
    }


    /**
    * Finds orphaned properties and deletes them depending on how we set up the operation.
    *
    * @param p_docStoreId docstore id
    * @throws BridelinException
    */
    private void processOrphanedProperties(String p_docStoreId, Operation p_operation) throws BridelinException
    {
      long l_totalCount = 0;
      String l_operation = null;
      // This only picks the wording for the report. An unknown operation leaves l_operation null,
      // and the messages would then print "null".
      switch( p_operation )
      {
          case OP_FIND:
              l_operation = "found";
              break;
          case OP_DELETE:
              l_operation = "found/deleted";
              break;
          default:
      }
      List<Integer> l_orphanedPropertyDefinitionIDs = getOrphanedPropertyDefinitionIDs( p_docStoreId );
      boolean l_headerOutput = false;
      // This default message is kept only while nothing is counted. With zero rows it reads "No
      // orphaned property was found" (or "found/deleted").
      String l_totalOrphanedPropsMessage = "No orphaned property was " + l_operation + " in document store \"" + p_docStoreId + "\"";

      // Rows are read one definition ID at a time, so memory holds only the rows of a single
      // definition. The header is printed lazily, so an empty result prints no table at all.
      for( int l_defId: l_orphanedPropertyDefinitionIDs )
        {
        List<OrphanedPropertyInfo> l_orphanedPropertyInfoList = getOrphanedPropertyInfo( p_docStoreId, l_defId );

        for (OrphanedPropertyInfo l_orphanedPropertyInfo : l_orphanedPropertyInfoList )
        {
          if( l_headerOutput == false )
          {
            // The insertion order of this LinkedHashMap fixes the column order, and it must match
            // the order of the values added to l_rec below. The integers are passed to
            // logTableHeader alongside each column name.
            LinkedHashMap<String, Integer> l_header = new LinkedHashMap<String, Integer>();
            l_header.put("PROPERTY_OWNER_TYPE", 1);
            l_header.put("PROPERTY_OWNER_ID", 5);
            l_header.put("VERSION_NUMBER", 3);
            l_header.put("PROPERTY_DEFINITION_ID", 5);
            l_header.put("VALUE_POSITION", 2);
            l_header.put("SHORT_STRING_VALUE", 10);
            l_header.put("NUMBER_VALUE", 10);
            l_header.put("DATE_VALUE", 10);
            l_header.put("STRING_VALUE", 10);
            l_header.put("VALUE_LANG", 10);
            l_header.put("SHORT_STRING_DISPLAY", 10);
            l_header.put("BIG_DECIMAL_VALUE", 10);
            l_header.put("IS_DERIVED", 1);

            getScript().logTableHeader(l_header);
            l_headerOutput = true;
          }

          // construct report output
          List<String> l_rec = new ArrayList<String>();
          l_rec.add(String.valueOf(l_orphanedPropertyInfo.getPropertyOwnerType()));
          l_rec.add(String.valueOf(l_orphanedPropertyInfo.getPropertyOwnerId()));
          l_rec.add(String.valueOf(l_orphanedPropertyInfo.getVersionNumber()));
          l_rec.add(String.valueOf(l_orphanedPropertyInfo.getPropertyDefinitionId()));
          l_rec.add(String.valueOf(l_orphanedPropertyInfo.getValuePosition()));
          l_rec.add(l_orphanedPropertyInfo.getShortStringValue());
          l_rec.add(l_orphanedPropertyInfo.getNumberValue());
          l_rec.add(l_orphanedPropertyInfo.getDateValue());
          l_rec.add(l_orphanedPropertyInfo.getStringValue());
          l_rec.add(l_orphanedPropertyInfo.getValueLang());
          l_rec.add(l_orphanedPropertyInfo.getShortStringDisplay());
          l_rec.add(l_orphanedPropertyInfo.getBigDecimalValue());
          l_rec.add(l_orphanedPropertyInfo.isDerived());

          // Each row is deleted and committed in its own context before it is logged. A failure
          // partway leaves earlier rows already deleted and stops the loop with the exception.
          if ( p_operation == Operation.OP_DELETE )
          {
            // delete property
            deleteOrphanedProperty( p_docStoreId, l_orphanedPropertyInfo );
          }
          // log
          getScript().logTableRow(l_rec);
          l_totalCount++;
        }
      }

      if( l_totalCount > 0 )
      {
        l_totalOrphanedPropsMessage = "The total number of " + l_operation + " orphaned properties in document store ID \"" + p_docStoreId + "\" is " + l_totalCount + ".";
      }
      getScript().log( ApirunUtility.LogTarget.FILE_AND_SYSTEM_OUT,
              l_totalOrphanedPropsMessage );
    }

  // Collect the ids of all globally defined property definitions.
  private static List<Integer> getGlobalPropertyDefinitionIds() throws BridelinException
  {
    Context l_context = null;

    List<Integer> l_definitionsIds = new ArrayList<Integer>();
    try
    {
      l_context = AdminUtil.getContextForAdmin( "OrphanedProperties:411" );

      //Get all property definitions.
      PropertyDefinition[] l_defs = PropertyDefinitionManager.searchForPropertyDefinitions(
          "*", "*", false, false, l_context );

      for (PropertyDefinition l_def: l_defs)
      {
        //The PROPERTY_DEFINITION_ID integer comes from the ID field of
        //the DeadPropertyDefinition object.
        if( l_def instanceof DeadPropertyDefinition )
        {
          l_definitionsIds.add( ((DeadPropertyDefinition) l_def).getID() );
        }
      }
    }
    finally
    {
        if( l_context != null )
        {
          try
          {
              // A failed rollback is logged rather than thrown, so it cannot mask an exception
              // from the search or discard the collected IDs.
              l_context.rollbackContext();
          }
          catch( BridelinException l_exNOP )
          {
            //we are just trying to make sure the connection is closed, so
            //if it fails for some reason we won't worry about it, but let's log it
            XSSLog.logException( 0, "somewhere", "Rollback failed", l_exNOP );
          }
        }
    }

    return l_definitionsIds;
  }

    /** Collect all property definitions ids defined for a document store in XYF_PROPERTIES table. */
  private static List<Integer> getDocStorePropertyDefinitionIds( String p_docStoreId ) throws BridelinException
  {
    Context l_context = null;
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;

    List<Integer> l_definitionsIds = new ArrayList<Integer>();

    try
    {
      l_context = AdminUtil.getContextForAdmin( "OrphanedProperties:426" );

      // The cast assumes that getContextForAdmin returns a ContextImpl. A different Context
      // implementation would fail here with ClassCastException.
      JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection( p_docStoreId );

      l_stmt = l_conn.prepareStatement( "SELECT DISTINCT PROPERTY_DEFINITION_ID FROM XYF_PROPERTIES" );

      l_rset = l_stmt.executeQuery();

      while (l_rset.next())
      {
        l_definitionsIds.add( l_rset.getInt( 1 ));
      }
    }
    catch( SQLException l_se )
    {
      throw new StorageServerException( "OrphanedProperties:435", l_se, l_context );
    }
    finally
    {
      if( l_rset != null )
      {
        try
        {
          l_rset.close();
          l_rset = null;
        }
        catch(SQLException l_exNOP){}
      }

      if( l_stmt != null )
      {
        try
        {
          l_stmt.close();
          l_stmt = null;
        }
        catch(SQLException l_exNOP){}
      }

      if( l_context != null )
      {
        l_context.rollbackContext();
      }
    }

    return l_definitionsIds;
  }

  // Get the properties that use the given property definition id.
  private List<OrphanedPropertyInfo> getOrphanedPropertyInfo( String p_documentStoreId, int p_propDefId ) throws BridelinException
  {
      Context l_context = null;
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;

      List<OrphanedPropertyInfo> l_orphanedPropertyInfoList = new ArrayList<OrphanedPropertyInfo>();

      // The context is obtained outside the try, so if getDBConnection throws, the finally block
      // never runs and nothing rolls this context back.
      l_context = AdminUtil.getContextForAdmin( "OrphanedProperties:431" );

      JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection( p_documentStoreId );

      try
      {
          l_stmt = l_conn.prepareStatement(
              "SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION,    " +
              "SHORT_STRING_VALUE, NUMBER_VALUE, DATE_VALUE, STRING_VALUE, VALUE_LANG, SHORT_STRING_DISPLAY, " +
              "BIG_DECIMAL_VALUE, IS_DERIVED FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ?" );

          l_stmt.setInt( 1, p_propDefId );

          l_rset = l_stmt.executeQuery();

          while (l_rset.next())
          {
            // These column indexes follow the SELECT list order. getLong returns 0 for a NULL
            // NUMBER_VALUE, so the report shows "0" for both a null and a zero value.
            l_orphanedPropertyInfoList.add( new OrphanedPropertyInfo( l_rset.getInt( 1 ),
                                                                      l_rset.getInt( 2 ),
                                                                      l_rset.getInt( 3 ),
                                                                      l_rset.getInt( 4 ),
                                                                      l_rset.getInt( 5 ),
                                                                      l_rset.getString( 6 ),
                                                                      l_rset.getLong( 7 ),
                                                                      l_rset.getTimestamp( 8 ),
                                                                      l_rset.getString( 9 ),
                                                                      l_rset.getString( 10 ),
                                                                      l_rset.getString( 11 ),
                                                                      l_rset.getBigDecimal( 12 ),
                                                                      l_rset.getString( 13 )
                                                                      ));
          }
      }
      catch( SQLException l_se )
      {
          throw new StorageServerException( "OrphanedProperties:435", l_se, l_context );
      }
      finally
      {
          if( l_rset != null )
          {
              try
              {
                  l_rset.close();
                  l_rset = null;
              }
              catch(SQLException l_exNOP){}
          }

          if( l_stmt != null )
          {
              try
              {
                  l_stmt.close();
                  l_stmt = null;
              }
              catch(SQLException l_exNOP){}
          }

          if( l_context != null )
          {
              l_context.rollbackContext();
          }
      }

      return l_orphanedPropertyInfoList;
  }

  // Delete orphaned property.
  private void deleteOrphanedProperty( String p_documentStoreId, OrphanedPropertyInfo p_propertyToDelete )
      throws BridelinException
  {
      Context l_context = null;
      PreparedStatement l_stmt = null;
      ResultSet l_rset = null;

      l_context = AdminUtil.getContextForAdmin( "OrphanedProperties:431" );

      JDBCConnection l_conn = ((ContextImpl) l_context).getDBConnection( p_documentStoreId );

      try
      {
          // These five columns are treated as the key of one property value, so each call removes
          // only the row that was read.
          l_stmt = l_conn.prepareStatement(
              "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? " +
              "AND VERSION_NUMBER = ? AND PROPERTY_DEFINITION_ID = ? AND VALUE_POSITION = ?" );

          l_stmt.setInt( 1, p_propertyToDelete.getPropertyOwnerType() );
          l_stmt.setInt( 2, p_propertyToDelete.getPropertyOwnerId() );
          l_stmt.setInt( 3, p_propertyToDelete.getVersionNumber() );
          l_stmt.setInt( 4, p_propertyToDelete.getPropertyDefinitionId() );
          l_stmt.setInt( 5, p_propertyToDelete.getValuePosition() );

          l_stmt.executeUpdate();

          // Committing each row makes every deletion permanent at once. The rollback in the
          // finally block then has nothing left to undo.
          l_context.commitContext();
      }
      catch( SQLException l_se )
      {
          throw new StorageServerException( "OrphanedProperties:452", l_se, l_context );
      }
      finally
      {
          if( l_rset != null )
          {
              try
              {
                  l_rset.close();
                  l_rset = null;
              }
              catch(SQLException l_exNOP){}
          }

          if( l_stmt != null )
          {
              try
              {
                  l_stmt.close();
                  l_stmt = null;
              }
              catch(SQLException l_exNOP){}
          }

          if( l_context != null )
          {
              l_context.rollbackContext();
          }
      }
  }

  private Operation getOperation() { return m_operation; }
    private ApirunUtility getScript() { return m_script; }
    private String getDocStoreName() { return m_docStoreName; }


      /** Identifies the operation that this object was constructed to work with. */
    private Operation m_operation = null;
    private ApirunUtility m_script;
    private String m_docStoreName;

  static
   {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/OrphanedPropertiesScript.java#10 $");
   }

  /**
   * This class holds one XYF_PROPERTIES row. The integer key columns are kept for the delete, and
   * the value columns are turned into display strings for the report.
   */
  private static class  OrphanedPropertyInfo {

    private int    m_propertyOwnerType;
    private int    m_propertyOwnerId;
    private int    m_versionNumber;
    private int    m_propertyDefinitionId;
    private int    m_valuePosition;
    private String m_shortStringValue;
    private String m_numberValue;
    private String m_dateValue;
    private String m_stringValue;
    private String m_valueLang;
    private String m_shortStringDisplay;
    private String m_bigDecimalValue;
    private String m_isDerived;

    public OrphanedPropertyInfo( int p_propertyOwnerType,
                                int p_propertyOwnerId,
                                int p_versionNumber,
                                int p_propertyDefinitionId,
                                int p_valuePosition,
                                String p_shortStringValue,
                                long p_numberValue,
                                Timestamp p_dateValue,
                                String p_stringValue,
                                String p_valueLang,
                                String p_shortStringDisplay,
                                BigDecimal p_bigDecimalValue,
                                String p_isDerived )
    {
      m_propertyOwnerType = p_propertyOwnerType;
      m_propertyOwnerId = p_propertyOwnerId;
      m_versionNumber = p_versionNumber;
      m_propertyDefinitionId = p_propertyDefinitionId;
      m_valuePosition = p_valuePosition;
      // Nullable columns become "" so that report cells never hold null. DATE_VALUE and
      // BIG_DECIMAL_VALUE are handled the same way, one line each.
      m_shortStringValue = StringUtils.defaultString(p_shortStringValue);
      m_numberValue = String.valueOf(p_numberValue);
      m_dateValue = p_dateValue == null ? "" : p_dateValue.toString();
      m_stringValue = StringUtils.defaultString(p_stringValue);
      m_valueLang = StringUtils.defaultString(p_valueLang);
      m_shortStringDisplay = StringUtils.defaultString(p_shortStringDisplay);
      m_bigDecimalValue = p_bigDecimalValue == null ? "" : String.valueOf(p_bigDecimalValue);
      m_isDerived = StringUtils.defaultString(p_isDerived);
    }

    public int getPropertyOwnerType() { return m_propertyOwnerType; }
    public int getPropertyOwnerId() { return m_propertyOwnerId; }
    public int getVersionNumber() { return m_versionNumber; }
    public int getPropertyDefinitionId() { return m_propertyDefinitionId; }
    public int getValuePosition() { return m_valuePosition; }
    public String getShortStringValue() { return m_shortStringValue; }
    public String getNumberValue() { return m_numberValue; }
    /**
     * m_dateValue is already a String and never null, so calling toString() returns it unchanged.
     */
    public String getDateValue() { return m_dateValue.toString(); }
    public String getStringValue() { return m_stringValue; }
    public String getValueLang() { return m_valueLang; }
    public String getShortStringDisplay() { return m_shortStringDisplay; }
    public String getBigDecimalValue() { return m_bigDecimalValue; }
    public String isDerived() { return m_isDerived; }

  }

}
