/*
 * Adds one property definition to XY_PROPERTY_DEFINITIONS in the same way as
 * AddPropertyDefinitionUpgradeStep and reuses that class's flag enums. The INSERT it builds has no
 * IS_FULL_TEXT_INDEXED or IS_DERIVED column. step passes the stored fields to
 * addPropertyDefinition7_2_24, which gets SQL from the name-based builder; that builder resolves
 * the namespace ID and hands off to the ID-based builder, which reserves a sequence value and
 * returns the INSERT text. Namespace and sequence statements come from the Upgrader's
 * getGlobalSchemaPreparedStatement rather than from a Connection.
 */
package com.bridelin.installer.upgrade.upgradeSteps;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
  Adds a new property definition to the database
**/

public class AddPropertyDefinitionUpgradeStepPre7_2_24 extends UpgradeStep
{
	
	/**
	 * Takes the same arguments as the newer step except the full-text and derived flags.
	 */
	public AddPropertyDefinitionUpgradeStepPre7_2_24(int p_majorVersion, int p_minorVersion, int p_subVersion, String p_strPropertyName, String p_strPropertyNamespaceName, int p_iDataType, String p_strDescription, String p_strValidator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensitive, AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, 
AddPropertyDefinitionUpgradeStep.Protected p_protected, String p_stepID)
	{
		super(p_majorVersion, p_minorVersion, p_subVersion, "CREATE_PROPERTY_DEFINITION", new String[] { p_strPropertyName }, p_stepID);
		
		m_propertyName         = p_strPropertyName;
		m_propertyNamespace    = p_strPropertyNamespaceName;
		m_dataType             = p_iDataType;
		m_description          = p_strDescription;
		m_validator            = p_strValidator;
		m_isVersioned          = p_isVersioned;
		m_caseSensitive        = p_caseSensitive;
		m_isReadable           = p_readable;
		m_isWriteable          = p_writeable;
		m_isProtected          = p_protected;
	}
	
	@Override
	public void step(Upgrader p_upgrade) 
		throws InstallModelException, NoValueException
	{
		// Running the step twice reserves a second ID but inserts no second row, because of the
		// NOT EXISTS guard in the built SQL.
		addPropertyDefinition7_2_24(p_upgrade, m_propertyName, m_propertyNamespace, 
		                      m_dataType, m_description, m_validator, 
		                      m_isVersioned, m_caseSensitive, m_isReadable, 
		                      m_isWriteable, m_isProtected);
	}
	
	/**
		This method creates a new property defintion in the XY_PROPERTY_DEFINITIONS table.
	
	**/
	
	public static void addPropertyDefinition7_2_24(Upgrader p_upgrade, String p_propertyName, String p_propertyNamespaceName, int p_dataType, String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensetive, 
AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected)
		throws InstallModelException, NoValueException
	{
		// Only SQLException is wrapped, with the same source tag and message as the newer step, so
		// errors from the two steps read alike.
		try
		{
			DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
			String l_insertSql = getAddPropertyDefinitionSQL7_2_24(p_upgrade, l_dbInfo, p_propertyName, p_propertyNamespaceName, p_dataType, p_description, p_validator, p_isVersioned, p_caseSensetive, p_readable, p_writeable, p_protected);

			// The insert runs through getPreparedStatement, while the builder's lookups use
			// getGlobalSchemaPreparedStatement; all values are already in the text, so nothing is
			// bound.
			PreparedStatement l_stmtInsert = p_upgrade.getPreparedStatement(l_insertSql);
			l_stmtInsert.execute();	

			l_stmtInsert.close();
		}
		catch(SQLException l_se)
		{
			throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165", "Error adding property definition", l_se);
		}
	}

	/**
	 * The same three fixed namespace names map to -1, 0 and -4; any other name is looked up in
	 * XY_NAMESPACES, and a null name throws NullPointerException from equals.
	 */
	public static String getAddPropertyDefinitionSQL7_2_24(Upgrader p_upgrade, DatabaseInfoImpl p_dbInfo, String p_propertyName, 
String p_propertyNamespaceName, int p_dataType, String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensitive, AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected)
		throws InstallModelException, NoValueException
	{
		PreparedStatement l_stmtSelNamespace = null;
		try
		{
			int l_namespaceID;
			if(p_propertyNamespaceName.equals("http://www.bridelin.com/namespaces/StorageServer"))
			{
				l_namespaceID = -1;
			}
            else if(p_propertyNamespaceName.equals("DAV:"))
			{
				l_namespaceID = 0;
			}
			else if(p_propertyNamespaceName.equals("http://www.bridelin.com/namespaces/custom/"))
			{
				l_namespaceID = -4;
			}
			else
			{

				// The lookup statement comes from the Upgrader's global-schema statements rather
				// than from a Connection argument.
				l_stmtSelNamespace = p_upgrade.getGlobalSchemaPreparedStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ? ");
				p_dbInfo.setUTF8String(l_stmtSelNamespace, 1, p_propertyNamespaceName);

				ResultSet l_setNamespace = l_stmtSelNamespace.executeQuery();

				// An unknown namespace raises IllegalArgumentException, which escapes both this
				// method's catch and addPropertyDefinition7_2_24. When several rows match, the
				// first row's ID is used.
				if(l_setNamespace.next() == false)
				{
					throw new IllegalArgumentException("AddPropertyDefinitionUpgradeStep:202 Invalid namespace: " + p_propertyNamespaceName);
				}

				l_namespaceID = l_setNamespace.getInt(1);
				l_setNamespace.close();
			}

			// Every branch reaches this call with a numeric ID.
			return getAddPropertyDefinitionSQL7_2_24(p_upgrade, p_dbInfo, p_propertyName, l_namespaceID, p_dataType, p_description, p_validator, p_isVersioned, p_caseSensitive, p_readable, p_writeable, p_protected);

		}
		catch(SQLException l_se)
		{
			throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165", "Error adding property definition", l_se);
		}
	}

	/**
	 * Reserves the next ID from XY_SEQUENCES and returns the INSERT text without running it; for
	 * example, NEXT_VALUE 42 gives ID 42 and leaves 43 in the table.
	 */
	public static String getAddPropertyDefinitionSQL7_2_24(Upgrader p_upgrade, DatabaseInfoImpl p_dbInfo, String p_propertyName, int p_propertyNamespaceID, int p_dataType, String p_description, String p_validator, AddPropertyDefinitionUpgradeStep.Versioned p_isVersioned, AddPropertyDefinitionUpgradeStep.CaseSensitive p_caseSensetive, AddPropertyDefinitionUpgradeStep.Readable p_readable, AddPropertyDefinitionUpgradeStep.Writeable p_writeable, AddPropertyDefinitionUpgradeStep.Protected p_protected)
		throws InstallModelException, NoValueException
	{
		int l_propDefID;
		
		// first get a new property definition ID
		
		{
			
			PreparedStatement l_stmtSelSeq = null;
			PreparedStatement l_stmtUpSeq = null;
			
			try
			{
				l_stmtSelSeq = p_upgrade.getGlobalSchemaPreparedStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'");
				
				ResultSet l_rsetNextID = l_stmtSelSeq.executeQuery();
				
				l_rsetNextID.next();
				
				l_propDefID = l_rsetNextID.getInt(1);
				// The result set is closed as soon as the ID is read, before the UPDATE is
				// prepared.
				l_rsetNextID.close();
				
				l_stmtUpSeq = p_upgrade.getGlobalSchemaPreparedStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_property_definitions'");
				
				int l_nextSequenceValue = l_propDefID + 1;
				
				l_stmtUpSeq.setInt(1, l_nextSequenceValue);
				
				// The sequence moves on before the insert exists, so a skipped or failed insert
				// still leaves this ID consumed.
				l_stmtUpSeq.execute();
				
				l_stmtSelSeq.close();
			    l_stmtUpSeq.close();
			}
			catch(SQLException l_se)
			{
				throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165", "Error adding property definition", l_se);
			}

		
		}
		
		StringBuffer l_insert = new StringBuffer();
		
		// insert new property in to definitions table
		l_insert.append("INSERT INTO XY_PROPERTY_DEFINITIONS ( ");
		l_insert.append("ID, NAMESPACE_ID, ");
		l_insert.append("PROPERTY_NAME, DATATYPE, ");
		l_insert.append("IS_VERSIONED, IS_READABLE, ");
		l_insert.append("IS_WRITEABLE, CASE_SENSITIVE, ");
		// The column list has twelve entries, ending with description and validator; the appended
		// values below must keep the same order.
		l_insert.append("IS_INDEXED, IS_PROTECTED, ");
		l_insert.append("DESCRIPTION, VALIDATOR_CLASS ) ");
		// Selecting from the one-row BRIDELIN_DUAL table lets the WHERE NOT EXISTS clause decide
		// whether one row or none is inserted.
		l_insert.append("SELECT  ");
		l_insert.append(l_propDefID);
		l_insert.append(", ");
		l_insert.append(p_propertyNamespaceID);
		l_insert.append(", ");

		l_insert.append(p_dbInfo.bindUTF8String(p_propertyName));
		l_insert.append(", ");
		l_insert.append(p_dataType);
		l_insert.append(", ");
		
		// Each flag is compared with the newer class's TRUE constant, so FALSE or null both give
		// 'N'.
		l_insert.append((p_isVersioned == AddPropertyDefinitionUpgradeStep.Versioned.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_readable == AddPropertyDefinitionUpgradeStep.Readable.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_writeable == AddPropertyDefinitionUpgradeStep.Writeable.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_caseSensetive == AddPropertyDefinitionUpgradeStep.CaseSensitive.TRUE) ? "'Y'" : "'N'");
		l_insert.append(",");
		// IS_INDEXED is always 'N'
		l_insert.append("'N',");
		l_insert.append((p_protected == AddPropertyDefinitionUpgradeStep.Protected.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		// A null description or validator becomes CAST(NULL AS VARCHAR(10)), giving the SELECT
		// column a type; a non-null validator is wrapped in single quotes as it is.
		l_insert.append(((p_description == null) ? "CAST(NULL AS VARCHAR(10))" : p_dbInfo.bindUTF8String(p_description)));
		l_insert.append(", ");
		l_insert.append(((p_validator == null) ? "CAST(NULL AS VARCHAR(10))" : "'" + p_validator + "'"));
		l_insert.append(" ");
		
		// Do not allow duplicate property definitions based on namespace id and property name
		l_insert.append("FROM BRIDELIN_DUAL ");
		l_insert.append("WHERE NOT EXISTS (SELECT ID FROM XY_PROPERTY_DEFINITIONS ");
		// A duplicate is the same namespace ID and the same bound property name; the statement
		// then inserts nothing and reports no error.
		l_insert.append("WHERE NAMESPACE_ID = " + p_propertyNamespaceID + " AND PROPERTY_NAME = " + p_dbInfo.bindUTF8String(p_propertyName) + ") ");
		
		return l_insert.toString();
	}

	/**
	 * The constructor assigns every field, so these defaults never reach the SQL through step.
	 */
	private String m_propertyName = null;
	private String m_propertyNamespace = null;
	private int m_dataType = -1;
	private String m_description = null;
	private String m_validator = null;
	private AddPropertyDefinitionUpgradeStep.Versioned m_isVersioned = AddPropertyDefinitionUpgradeStep.Versioned.FALSE;
	private AddPropertyDefinitionUpgradeStep.CaseSensitive m_caseSensitive = AddPropertyDefinitionUpgradeStep.CaseSensitive.FALSE;
	private AddPropertyDefinitionUpgradeStep.Readable m_isReadable = AddPropertyDefinitionUpgradeStep.Readable.FALSE;
	private AddPropertyDefinitionUpgradeStep.Writeable m_isWriteable = AddPropertyDefinitionUpgradeStep.Writeable.FALSE;
	private AddPropertyDefinitionUpgradeStep.Protected m_isProtected = AddPropertyDefinitionUpgradeStep.Protected.FALSE;
	
	static
	{
		// Registers this class's version-control identifier with ClassVersionCache when the class
		// loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddPropertyDefinitionUpgradeStepPre7_2_24.java#8 $");
	}

}
