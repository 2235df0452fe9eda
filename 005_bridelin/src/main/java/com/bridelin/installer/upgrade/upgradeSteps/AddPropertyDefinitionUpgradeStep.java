/*
 * Holds the settings of one property definition as an upgrade step and, when run, inserts a
 * matching row into XY_PROPERTY_DEFINITIONS. step passes the stored fields to
 * addPropertyDefinition. That method builds the statement through the name-based
 * getAddPropertyDefinitionSQL, which resolves the namespace name to a numeric ID and hands off to
 * the ID-based overload. That overload takes the next ID from the xy_property_definitions row of
 * XY_SEQUENCES and advances it before returning the INSERT text, so an insert later skipped as a
 * duplicate still uses up an ID. The static methods can also be called without an instance.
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
  Adds a new property definition to the database
**/

public class AddPropertyDefinitionUpgradeStep extends UpgradeStep
{
	
	/**
	 * Each flag is a two-valued enum rather than a boolean; in the generated SQL TRUE becomes 'Y'
	 * and any other value, null included, becomes 'N'.
	 */
	public enum CaseSensitive { TRUE, FALSE };
	public enum Versioned { TRUE, FALSE };
	public enum Readable { TRUE, FALSE };
	public enum Writeable { TRUE, FALSE };
	public enum Protected { TRUE, FALSE };
	public enum FULL_TEXT_INDEXED { TRUE, FALSE };
public enum Derived { TRUE, FALSE };
	
	
	public AddPropertyDefinitionUpgradeStep(int p_majorVersion, 
	                                        int p_minorVersion, 
	                                        int p_subVersion, 
	                                        String p_strPropertyName, 
	                                        String p_strPropertyNamespaceName, 
	                                        int p_iDataType, 
	                                        String p_strDescription, 
	                                        String p_strValidator, 
	                                        Versioned p_isVersioned, 
	                                        CaseSensitive p_caseSensitive, 
	                                        Readable p_readable, 
	                                        Writeable p_writeable, 
	                                        Protected p_protected, 
										                             FULL_TEXT_INDEXED p_fullTextIndexed, 
										                             Derived p_derived, 
	                                        String p_stepID)
	{
		// The superclass receives the version triple, the fixed kind CREATE_PROPERTY_DEFINITION, a
		// one-element array holding the property name, and the step ID.
		super(p_majorVersion, p_minorVersion, p_subVersion, 
		      "CREATE_PROPERTY_DEFINITION", new String[] { p_strPropertyName }, 
		      p_stepID);
		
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
		m_fullTextIndexed      = p_fullTextIndexed;
		m_isDerived			   = p_derived;
	}
	
	@Override
	public void step(Upgrader p_upgrade) 
		throws InstallModelException, NoValueException
	{
		// The fields keep their constructor values, so running the step twice builds the same
		// statement; the NOT EXISTS guard then inserts no second row, though a second sequence
		// value is still taken.
		addPropertyDefinition(p_upgrade, m_propertyName, m_propertyNamespace, 
		                      m_dataType, m_description, m_validator, 
		                      m_isVersioned, m_caseSensitive, m_isReadable, 
		                      m_isWriteable, m_isProtected, m_fullTextIndexed, m_isDerived);
	}
	
	/**
		This method creates a new property defintion in the XY_PROPERTY_DEFINITIONS table.
	
	**/
	
	public static void addPropertyDefinition(Upgrader p_upgrade, String p_propertyName, String p_propertyNamespaceName, int p_dataType, String p_description, String p_validator, Versioned p_isVersioned, CaseSensitive p_caseSensetive, Readable p_readable, Writeable p_writeable, Protected p_protected, FULL_TEXT_INDEXED p_fullTextIndexed, Derived p_derived)
		throws InstallModelException, NoValueException
	{
		// Only SQLException is wrapped here; an IllegalArgumentException for an unknown namespace
		// and any InstallModelException from the builder pass through unchanged.
		try
		{
			DatabaseInfoImpl l_dbInfo = p_upgrade.getDatabaseInfo();
			String l_insertSql = getAddPropertyDefinitionSQL(p_upgrade.getConnection(), l_dbInfo, p_propertyName, p_propertyNamespaceName, p_dataType, p_description, p_validator, p_isVersioned, p_caseSensetive, p_readable, p_writeable, p_protected, p_fullTextIndexed, p_derived);

			// The insert statement comes from the Upgrader, while the builder reads namespaces and
			// the sequence through p_upgrade.getConnection(); the SQL already carries every value,
			// so nothing is bound before execute.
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
	 * Three fixed namespace names map to -1, 0 and -4 without a query, and any other name is
	 * looked up in XY_NAMESPACES; a null name throws NullPointerException from the first equals
	 * call.
	 */
	public static String getAddPropertyDefinitionSQL(Connection p_conn, DatabaseInfoImpl p_dbInfo, String p_propertyName, String p_propertyNamespaceName, int p_dataType, String p_description, String p_validator, Versioned p_isVersioned, CaseSensitive p_caseSensitive, Readable p_readable, Writeable p_writeable, Protected p_protected, FULL_TEXT_INDEXED p_fullTextIndexed, Derived p_derived)
		throws InstallModelException, NoValueException
	{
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
				PreparedStatement l_stmtSelNamespace = null;
				ResultSet l_setNamespace = null;
				
				try
				{

					// there should only be one namespace in the database

					l_stmtSelNamespace = p_conn.prepareStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ? ");
					p_dbInfo.setUTF8String(l_stmtSelNamespace, 1, p_propertyNamespaceName);

					l_setNamespace = l_stmtSelNamespace.executeQuery();

					// An unknown name raises IllegalArgumentException, which neither this method
					// nor addPropertyDefinition catches; the finally block still closes the result
					// set and statement. If several rows match, the first row's ID is used.
					if(l_setNamespace.next() == false)
					{
						throw new IllegalArgumentException("AddPropertyDefinitionUpgradeStep:202 Invalid namespace: " + p_propertyNamespaceName);
					}

					l_namespaceID = l_setNamespace.getInt(1);

				}
				finally
				{
					if(l_setNamespace != null)
					{
						l_setNamespace.close();
					}
					if(l_stmtSelNamespace != null)
					{
						l_stmtSelNamespace.close();
					}
				}

			}

			// Every branch reaches this call with a numeric ID, so the ID-based overload never
			// sees the namespace name.
			return getAddPropertyDefinitionSQL(p_conn, p_dbInfo, p_propertyName, l_namespaceID, p_dataType, p_description, p_validator, p_isVersioned, p_caseSensitive, p_readable, p_writeable, p_protected, p_fullTextIndexed, p_derived);
		}
		catch(SQLException l_se)
		{
			throw new InstallModelException("AddPropertyDefinitionUpgradeStep:165", "Error adding property definition", l_se);
		}
	}

	/**
	 * Reserves an ID by reading NEXT_VALUE and writing NEXT_VALUE + 1, then returns INSERT text
	 * with all values inlined; nothing is inserted here, so the caller must execute the result.
	 * For example, NEXT_VALUE 500 gives the new row ID 500 and leaves 501 in XY_SEQUENCES.
	 */
	public static String getAddPropertyDefinitionSQL(Connection p_conn, DatabaseInfoImpl p_dbInfo, String p_propertyName, int p_propertyNamespaceID, int p_dataType, String p_description, String p_validator, Versioned p_isVersioned, CaseSensitive p_caseSensetive, Readable p_readable, Writeable p_writeable, Protected p_protected, FULL_TEXT_INDEXED p_fullTextIndexed, Derived p_derived)
		throws InstallModelException, NoValueException
	{
		int l_propDefID;
		
		// first get a new property definition ID
		
		{
			
			PreparedStatement l_stmtSelSeq = null;
			PreparedStatement l_stmtUpSeq = null;
			ResultSet l_rsetNextID = null;
			int l_nextSequenceValue;
			
			try
			{
				try
				{
					l_stmtSelSeq = p_conn.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = 'xy_property_definitions'");
					
					l_rsetNextID = l_stmtSelSeq.executeQuery();
					
					l_rsetNextID.next();
					
					// The value read from the xy_property_definitions sequence row becomes this
					// definition's ID.
					l_propDefID = l_rsetNextID.getInt(1);
					
					l_stmtUpSeq = p_conn.prepareStatement("UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = 'xy_property_definitions'");
					
					l_nextSequenceValue = l_propDefID + 1;
					
					l_stmtUpSeq.setInt(1, l_nextSequenceValue);
					
					// The sequence is advanced before the INSERT is built or run, so the ID is
					// spent even when the NOT EXISTS check later skips the row or the insert
					// fails.
					l_stmtUpSeq.execute();
				}
				finally
				{
					// Each close is guarded by a null check because an earlier failure can leave
					// later objects unassigned.
					if(l_rsetNextID != null)
					{
						l_rsetNextID.close();
					}
					if(l_stmtSelSeq != null)
					{
						l_stmtSelSeq.close();
					}
					if(l_stmtUpSeq != null)
					{
						l_stmtUpSeq.close();
					}
						
				}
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
		l_insert.append("IS_INDEXED, IS_PROTECTED, IS_FULL_TEXT_INDEXED, ");
		l_insert.append("IS_DERIVED, ");
		l_insert.append("DESCRIPTION, VALIDATOR_CLASS ) ");
		// INSERT ... SELECT from the one-row BRIDELIN_DUAL table lets the trailing WHERE NOT
		// EXISTS decide whether zero or one row goes in.
		l_insert.append("SELECT  ");
		l_insert.append(l_propDefID);
		l_insert.append(", ");
		l_insert.append(p_propertyNamespaceID);
		l_insert.append(", ");

		// Strings pass through bindUTF8String, whose returned text is placed directly in the SQL;
		// the ID, namespace ID and data type are appended as plain numbers.
		l_insert.append(p_dbInfo.bindUTF8String(p_propertyName));
		l_insert.append(", ");
		l_insert.append(p_dataType);
		l_insert.append(", ");
		
		// Values must follow the column list above in order: versioned, readable, writeable,
		// case-sensitive, indexed, protected, full-text indexed, derived.
		l_insert.append((p_isVersioned == Versioned.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_readable == Readable.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_writeable == Writeable.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_caseSensetive == CaseSensitive.TRUE) ? "'Y'" : "'N'");
		l_insert.append(",");
		// IS_INDEXED is always 'N'
		l_insert.append("'N',");
		l_insert.append((p_protected == Protected.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_fullTextIndexed == FULL_TEXT_INDEXED.TRUE) ? "'Y'" : "'N'");
		l_insert.append(", ");
		l_insert.append((p_derived== Derived.TRUE) ? "'Y'" : "'N'");
		
		l_insert.append(", ");
		// The null is cast so that SELECT ... FROM BRIDELIN_DUAL has a typed column, not a bare
		// NULL.
		l_insert.append(((p_description == null) ? "CAST(NULL AS VARCHAR(10))" : p_dbInfo.bindUTF8String(p_description)));
		l_insert.append(", ");
		// A non-null validator class name is wrapped in plain single quotes, unlike the
		// description, which goes through bindUTF8String.
		l_insert.append(((p_validator == null) ? "CAST(NULL AS VARCHAR(10))" : "'" + p_validator + "'"));
		l_insert.append(" ");
		
		// Do not allow duplicate property definitions based on namespace id and property name
		l_insert.append("FROM BRIDELIN_DUAL ");
		l_insert.append("WHERE NOT EXISTS (SELECT ID FROM XY_PROPERTY_DEFINITIONS ");
		// A duplicate is the same namespace ID plus the same bound property name; for an existing
		// property the statement inserts nothing and raises no error.
		l_insert.append("WHERE NAMESPACE_ID = " + p_propertyNamespaceID + " AND PROPERTY_NAME = " + p_dbInfo.bindUTF8String(p_propertyName) + ") ");
		
		return l_insert.toString();
	}

	/**
	 * The constructor assigns every field, so these defaults, including m_dataType's -1, never
	 * reach the SQL through step.
	 */
	private String m_propertyName = null;
	private String m_propertyNamespace = null;
	private int m_dataType = -1;
	private String m_description = null;
	private String m_validator = null;
	private Versioned m_isVersioned = Versioned.FALSE;
	private CaseSensitive m_caseSensitive = CaseSensitive.FALSE;
	private Readable m_isReadable = Readable.FALSE;
	private Writeable m_isWriteable = Writeable.FALSE;
	private Protected m_isProtected = Protected.FALSE;
	private FULL_TEXT_INDEXED m_fullTextIndexed = FULL_TEXT_INDEXED.FALSE;
private Derived m_isDerived = Derived.FALSE;
	
	static
	{
		// Registers this class's version-control identifier with ClassVersionCache when the class
		// loads.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/upgrade/upgradeSteps/AddPropertyDefinitionUpgradeStep.java#12 $");
	}

}
