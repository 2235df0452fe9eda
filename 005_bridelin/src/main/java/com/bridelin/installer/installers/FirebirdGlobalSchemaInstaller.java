package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.FirebirdGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;

import java.util.Hashtable;

//////////////////////////////////////////////////////////////////////////////////
/**
 * FirebirdGlobalSchemaInstaller CLASS (extends GlobalSchemaInstaller)
 * 
 *  This class implements the GlobalSchemaInstaller specifically for the
 *  Firebird database.
 * 
 */
public class FirebirdGlobalSchemaInstaller extends GlobalSchemaInstaller
{

	/**
	 * Registers this file's revision header with ClassVersionCache when the class loads.
	 */
	static
	{
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/FirebirdGlobalSchemaInstaller.java,v 51.3 2006/12/13 14:31:52 dev1 Exp $");
	}
    
    
    //////////////////////////////////////////////////////////
    /**
     * Constructor for the FirebirdGlobalSchemaInstaller
     */
    public FirebirdGlobalSchemaInstaller(FirebirdGlobalSchemaInfoImpl p_dbInfo, ProgressAnnouncer p_announcer)
		{
		// Unlike the docstore installer, this constructor does not call createBridelinHashtables
		// itself.
		super(p_dbInfo, p_announcer);
		}
	
	
    /**
     * All of the Bridelin database SQL statements that create something go into the hashtables via this method.  (All SQL that are added to the hashtables must be added in this method.)
     */
    protected void createBridelinHashtables()
	{
	// The superclass entries are built first; the constraint, table, index and package tables
	// below are then replaced with empty ones, so only the sequence entries added here remain in
	// them.
	super.createBridelinHashtables();
	
	m_createBridelinConstraints	= new Hashtable<String,String>();
	m_createBridelinTables		= new Hashtable<String,String>();
	m_createBridelinIndexes		= new Hashtable<String,String>();
	
	m_dropBridelinPackageHeaders		= new Hashtable<String,String>();	// Not used in firebird
	m_dropBridelinPackageBodies		= new Hashtable<String,String>();
	m_createBridelinPackageHeaders	= new Hashtable<String,String>();	// Not used in firebird
	m_createBridelinPackageBodies		= new Hashtable<String,String>();

	// Sequence HIBERNATE_SEQUENCE
	m_dropBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "DROP SEQUENCE HIBERNATE_SEQUENCE");
	// The sequence sits under the package-body key with a "SEQUENCE/" prefix, so it is created and
	// dropped through the same path as the procedures.
	m_createBridelinPackageBodies.put("SEQUENCE/HIBERNATE_SEQUENCE", "CREATE SEQUENCE HIBERNATE_SEQUENCE");
	
	// Drop the obsolete V500 principal sequence
	m_dropBridelinOld.put("SEQUENCE/V500_XYPRINCIPALSEQ", "DROP SEQUENCE V500_XYPRINCIPALSEQ");

	}
    
	
    /**
     * This returns the insert SQL for a language.
     *
     * @param l_locale the String for the locale
     * @return a String containing the appropriate insert string for <code>l_locale</code>.
     */	
    protected String getLangInsertSql(String l_locale)
		{
		// The locale is concatenated into the SQL without escaping, so a value containing a quote
		// would break the statement. CREATION_DATE is always the fixed literal '2000-01-01'.
		return new StringBuffer().append("INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE) VALUES ('")
			.append(l_locale).append("','2000-01-01')").toString();
		}
    
    
    /**
     * This adds a timezone.
     *
     * @param p_timezone <code>String</code>
     * @param p_javaBuiltIn <code>boolean</code>
     * @param p_rawOffset <code>String</code>
     * @param p_usesDST <code>boolean</code>
     * @param p_javaVersion <code>String</code>
     */	
    protected void addTimezone(String p_timezone, boolean p_javaBuiltIn, String p_rawOffset, boolean p_usesDST, String p_javaVersion)
		{
		String l_insertString = null;

		// Built-in zones store only the Java version; RAW_OFFSET and USES_DST are left out and
		// take their column defaults.
		if(p_javaBuiltIn)
			{
			l_insertString = new StringBuffer()
							.append("INSERT INTO XY_TIMEZONES  (TIMEZONE_ID, CREATION_DATE, ")
			  				.append("  JAVA_BUILT_IN, JAVA_VERSION) ")
			  				.append("VALUES ('").append(p_timezone).append("',  '2000-01-01', ")
			  				.append("'Y', '").append(p_javaVersion).append("')").toString(); 			
			}
		else
			{
			// p_rawOffset goes in unquoted, so it must already be a numeric literal; for example
			// "-18000000" yields "..., -18000000, 'N', ...".
			l_insertString = new StringBuffer()
				.append("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, ")
				.append("  RAW_OFFSET, JAVA_BUILT_IN, ")
				.append("JAVA_VERSION, ")
				.append(" USES_DST) VALUES ('")
				.append(p_timezone).append("',  '2000-01-01', ")
				.append(p_rawOffset)
				.append(", 'N', '").append(p_javaVersion).append("', '")
				.append(p_usesDST ? "Y" : "N")
				.append("')").toString(); 
			}

		// The key is "XY_TIMEZONES/" plus the zone id, so adding the same zone again replaces the
		// earlier insert instead of adding a duplicate row.
		m_insertBridelinRows.put(new StringBuffer().append("XY_TIMEZONES/").append(p_timezone).toString(), l_insertString);
		}
}
//////////////////////////////////////////////////////////////////////////////////
