/*
 * Adds one property definition row to the repository tables during a schema upgrade. step hands
 * the stored settings to addPropertyDefinition, which asks the namespace-name overload of
 * getAddPropertyDefinitionSQL for an INSERT statement and then runs it through the Upgrader. The
 * name overload turns the namespace into an ID, from a fixed mapping or a lookup in XY_NAMESPACES,
 * and passes it on to the ID overload. That overload takes the next ID from the
 * xy_property_definitions row of XY_SEQUENCES and advances that row by one. It then builds an
 * INSERT ... SELECT that adds the row only when no definition with the same namespace ID and name
 * exists.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Upgrade step that holds every setting of one property definition, from construction until step
 * is called.
 */
public class AddPropertyDefinitionUpgradeStepPre7_2_40 extends UpgradeStep
	{
	
		private String m_propertyName = null;
		private String m_propertyNamespace = null;
		/**
		 * Stays -1 until the constructor runs; the value is written unchanged into the DATATYPE
		 * column.
		 */
		private int m_dataType = -1;
		private String m_description = null;
	  private String m_validator = null;
		/**
		 * Each flag defaults to FALSE. The SQL writes 'Y' only for the TRUE constant, so any other
		 * value, null included, becomes 'N'.
		 */
		private AddPropertyDefinitionUpgradeStep.Versioned m_isVersioned = AddPropertyDefinitionUpgradeStep.Versioned.FALSE;
		private AddPropertyDefinitionUpgradeStep.CaseSensitive m_caseSensitive = AddPropertyDefinitionUpgradeStep.CaseSensitive.FALSE;
		private AddPropertyDefinitionUpgradeStep.Readable m_isReadable = AddPropertyDefinitionUpgradeStep.Readable.FALSE;
		private AddPropertyDefinitionUpgradeStep.Writeable m_isWriteable = AddPropertyDefinitionUpgradeStep.Writeable.FALSE;
		private AddPropertyDefinitionUpgradeStep.Protected m_isProtected = AddPropertyDefinitionUpgradeStep.Protected.FALSE;
		private AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED m_fullTextIndexed = AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED.FALSE;


		public AddPropertyDefinitionUpgradeStepPre7_2_40(int p_majorVersion, int p_minorVersion, int p_subVersion, 
			String p_strPropertyName, String p_strPropertyNamespaceName, int p_iDataType,
			String p_strDescription, String p_strValidator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensitive, 
			AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected,
			AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED p_fullTextIndexed, String p_stepID)
			{
			// Only the property name is passed up as the step's argument, together with the
			// version triple, the operation label and the step ID.
			super(p_majorVersion, p_minorVersion, p_subVersion,"CREATE_PROPERTY_DEFINITION", new String[] { p_strPropertyName }, p_stepID);
	
			m_propertyName = p_strPropertyName;
			m_propertyNamespace = p_strPropertyNamespaceName;
			m_dataType = p_iDataType;
			m_description = p_strDescription;
			m_validator = p_strValidator;
			m_isVersioned = p_isVersioned;
			m_caseSensitive = p_caseSensitive;
			m_isReadable = p_readable;
			m_isWriteable = p_writeable;
			m_isProtected = p_protected;
			m_fullTextIndexed = p_fullTextIndexed;
			}

    /**
    * This specifies the step that should be performed when an AddPropertyDefinitionUpgradeStep
    * is processed.  
    *
    * @param p_upgrade Upgrader representing the database.
    * @throws InstallModelException Problem accessing database.
    * @throws NoValueException
    */
  	public void step(Upgrader p_upgrade) throws InstallModelException, NoValueException
	    {
      // The step keeps no state of its own beyond the constructor arguments, so each call issues a
      // fresh build and insert with the same settings.
      addPropertyDefinition(p_upgrade, m_propertyName, m_propertyNamespace, m_dataType, m_description, m_validator,m_isVersioned, m_caseSensitive,
              m_isReadable, m_isWriteable, m_isProtected, m_fullTextIndexed);
	    }


		public static void addPropertyDefinition(Upgrader p_upgrade, String p_propertyName, String p_propertyNamespaceName, int p_dataType, 
		  String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensetive, 
		  AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected,
			AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED p_fullTextIndexed ) throws InstallModelException, NoValueException
		  {
			try
				{

				DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
				// Building the SQL already reads the ID sequence and advances it. An ID is
				// therefore used up even when the insert adds nothing because the definition
				// exists.
				String l_insertSql = getAddPropertyDefinitionSQL(p_upgrade.getConnection(), l_dbInfo, p_propertyName, p_propertyNamespaceName, p_dataType, 
		  					p_description, p_validator, p_isVersioned, p_caseSensetive, p_readable, p_writeable, p_protected, p_fullTextIndexed );

				// The statement text has every value inlined, so it is prepared and executed with
				// no parameters bound.
				PreparedStatement l_stmtInsert = p_upgrade.getPreparedStatement(l_insertSql);
				l_stmtInsert.execute();
				l_stmtInsert.close();
				
				return;
					
				}
			catch (SQLException l_se)
			  {
			  // Any SQLException, whether from building or running the insert, reaches the caller
			  // as an InstallModelException that keeps the cause.
			  throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165","Error adding property definition",l_se);
			  }

		  }


		public static String getAddPropertyDefinitionSQL(Connection p_conn,DatabaseInfoImpl p_dbInfo, String p_propertyName, String p_propertyNamespaceName, int p_dataType, 
		  String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensitive, 
		  AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected,
			AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED p_fullTextIndexed ) throws InstallModelException, NoValueException
		{
			try
				{

				// built-in namespaces have fixed IDs; others are looked up
				int l_namespaceID = -1;
				// Three fixed namespace names map straight to -1, 0 and -4 with no query. The
				// match is exact and case-sensitive, and a null name throws NullPointerException
				// here.
				if(p_propertyNamespaceName.equals("http://www.bridelin.com/namespaces/StorageServer"))
					l_namespaceID = -1;
				else if(p_propertyNamespaceName.equals("DAV:"))
					l_namespaceID = 0;
				else if (p_propertyNamespaceName.equals("http://www.bridelin.com/namespaces/custom/"))			
					l_namespaceID = -4;
				else
				  {
					PreparedStatement l_stmtSelNamespace = null;
					ResultSet l_setNamespace = null;
					try
					{
					// Any other namespace must already have a row in XY_NAMESPACES. The first
					// matching row's ID is used.
					l_stmtSelNamespace = p_conn.prepareStatement ("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ? ");
					p_dbInfo.setUTF8String(l_stmtSelNamespace, 1, p_propertyNamespaceName);
					l_setNamespace = l_stmtSelNamespace.executeQuery();
					// With no match an IllegalArgumentException is thrown. Only SQLException is
					// caught below, so it reaches the caller unwrapped.
					if(l_setNamespace.next())
						l_namespaceID = l_setNamespace.getInt(1);
					else 
						throw new IllegalArgumentException("AddPropertyDefinitionUpgradeStep:202 Invalid namespace: " + p_propertyNamespaceName);
					} 
					finally
					{
					// The result set is closed before its statement, and both are closed even when
					// the lookup throws.
					if(l_setNamespace!=null)
						l_setNamespace.close();
					if(l_stmtSelNamespace!=null)	
						l_stmtSelNamespace.close();
					}

				  }
	
				// Hands the resolved ID to the overload that does the sequence update and the SQL
				// building.
				return getAddPropertyDefinitionSQL(p_conn,p_dbInfo,p_propertyName,l_namespaceID,p_dataType,p_description, p_validator,
				 			p_isVersioned,p_caseSensitive, p_readable,p_writeable,p_protected, p_fullTextIndexed );
					
				}

			catch (SQLException l_se)
			  {
			  throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165","Error adding property definition",l_se);
			  }
		}

		/**
		 * Takes the namespace ID as given and never checks it against XY_NAMESPACES.
		 */
		public static String getAddPropertyDefinitionSQL(Connection p_conn,DatabaseInfoImpl p_dbInfo, String p_propertyName, int p_propertyNamespaceID, int p_dataType, 
		  String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensetive, 
		  AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected,
			AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED p_fullTextIndexed ) throws InstallModelException, NoValueException
	    {

			PreparedStatement l_stmtSelSeq = null;
			PreparedStatement l_stmtUpSeq = null;
			ResultSet l_rsetNextID = null;

			int l_propDefID = -1;
			try
				{
				try
					{
					// NEXT_VALUE is the ID the new definition row receives.
					l_stmtSelSeq = p_conn.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'");
					l_rsetNextID = l_stmtSelSeq.executeQuery();
	
					l_rsetNextID.next();
					l_propDefID = l_rsetNextID.getInt(1);
	
					l_stmtUpSeq = p_conn.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_property_definitions'");
	
					// Example: NEXT_VALUE 57 gives the new row ID 57 and stores 58 for the next
					// caller.
					int l_nextSequenceValue = l_propDefID + 1;
					l_stmtUpSeq.setInt(1,l_nextSequenceValue);
					l_stmtUpSeq.execute();

					}
				finally
					{
					// The result set and both statements are closed even when the read or the
					// update fails; the failure then becomes an InstallModelException.
					if(l_rsetNextID!=null)
						l_rsetNextID.close();

					if(l_stmtSelSeq!=null)
						l_stmtSelSeq.close();

					if(l_stmtUpSeq!=null)
						l_stmtUpSeq.close();

					}	
				}
			catch (SQLException l_se)
			  {
			  throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165","Error adding property definition",l_se);
			  }


			// Built only after the sequence step has succeeded, since a failure there leaves the
			// method by exception.
			StringBuffer l_insert = new StringBuffer();
			l_insert.append("INSERT INTO XY_PROPERTY_DEFINITIONS ( ");
			l_insert.append("ID, NAMESPACE_ID, ");
			l_insert.append("PROPERTY_NAME, DATATYPE, ");
			l_insert.append("IS_VERSIONED, IS_READABLE, ");
			l_insert.append("IS_WRITEABLE, CASE_SENSITIVE, ");
			l_insert.append("IS_INDEXED, IS_PROTECTED, IS_FULL_TEXT_INDEXED, ");
			l_insert.append("DESCRIPTION, VALIDATOR_CLASS ) ");
			// INSERT ... SELECT from BRIDELIN_DUAL lets the row be built from literals while still
			// applying the WHERE NOT EXISTS filter below.
			l_insert.append("SELECT  ");
			l_insert.append(l_propDefID);	l_insert.append(", ");
			l_insert.append(p_propertyNamespaceID);	l_insert.append(", ");
			// The name goes into the SQL as the literal text returned by bindUTF8String, not as a
			// bound parameter.
			l_insert.append(p_dbInfo.bindUTF8String(p_propertyName));	l_insert.append(", ");
			l_insert.append(p_dataType);	l_insert.append(", ");
			// Boolean columns hold 'Y' or 'N' characters, chosen by comparing each enum value with
			// its TRUE constant.
			l_insert.append((p_isVersioned==AddPropertyDefinitionUpgradeStep.Versioned.TRUE) ? "'Y'" : "'N'");	l_insert.append(", ");
			l_insert.append((p_readable==AddPropertyDefinitionUpgradeStep.Readable.TRUE) ? "'Y'" : "'N'");	l_insert.append(", ");
			l_insert.append((p_writeable==AddPropertyDefinitionUpgradeStep.Writeable.TRUE) ? "'Y'" : "'N'");	l_insert.append(", ");
			l_insert.append((p_caseSensetive==AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE) ? "'Y'" : "'N'");	l_insert.append(",'N',");   // we dont' index property definitions
			l_insert.append((p_protected==AddPropertyDefinitionUpgradeStep.Protected.TRUE) ? "'Y'" : "'N'");	l_insert.append(", ");
			l_insert.append((p_fullTextIndexed==AddPropertyDefinitionUpgradeStep.FULL_TEXT_INDEXED.TRUE) ? "'Y'" : "'N'");	l_insert.append(", ");
			// A null description becomes a typed NULL, so the SELECT column keeps a character
			// type.
			l_insert.append((p_description == null) ? "CAST(NULL AS VARCHAR(10))" : p_dbInfo.bindUTF8String(p_description));	l_insert.append(", ");
			// A validator class name is quoted inline with each single quote doubled, so a'b is
			// written as 'a''b'.
			l_insert.append((p_validator == null) ? "CAST(NULL AS VARCHAR(10))" : "'" + p_validator.replace("'", "''") + "'");	l_insert.append(" ");
			l_insert.append("FROM BRIDELIN_DUAL ");
			l_insert.append("WHERE NOT EXISTS (SELECT ID FROM XY_PROPERTY_DEFINITIONS ");
			// The check uses the same namespace ID and name literal as the row itself. When the
			// step is run again, the SELECT returns no rows and nothing is inserted.
			l_insert.append("WHERE NAMESPACE_ID = " + p_propertyNamespaceID + " AND PROPERTY_NAME = " + p_dbInfo.bindUTF8String(p_propertyName) +  ") ");

			// The caller gets finished SQL text with no placeholders left.
			return l_insert.toString();

		  }





	/**
	 * Registers this class's version string with ClassVersionCache once, when the class is loaded.
	 */
	static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddPropertyDefinitionUpgradeStepPre7_2_40.java#6 $");
    }
   }
