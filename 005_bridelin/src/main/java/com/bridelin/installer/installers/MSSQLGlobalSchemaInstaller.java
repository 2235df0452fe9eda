package com.bridelin.installer.installers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.MSSQLGlobalSchemaInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.GlobalSchemaInstaller;

import java.util.Hashtable;

//////////////////////////////////////////////////////////////////////////////////
/**
 * MSSQLGlobalSchemaInstaller CLASS (extends GlobalSchemaInstaller)
 * 
 *  This class implements the GlobalSchemaInstaller specifically for the
 *  MS SQL database.
 * 
 */
public class MSSQLGlobalSchemaInstaller extends GlobalSchemaInstaller
{

	/**
	 * Registers this file's revision header with ClassVersionCache when the class loads.
	 */
	static
	{
	ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/installers/MSSQLGlobalSchemaInstaller.java,v 51.2 2006/08/03 01:17:09 dev2 Exp $");
	}
    
    //////////////////////////////////////////////////////////
    /**
     * Constructor for the MSSQLGlobalSchemaInstaller
     */
    public MSSQLGlobalSchemaInstaller(MSSQLGlobalSchemaInfoImpl p_dbInfo, ProgressAnnouncer p_announcer)
		{
		super(p_dbInfo, p_announcer);
		}
	    
    /**
     * All of the Bridelin database SQL statements that create something go into the hashtables via this method.  (All SQL that are added to the hashtables must be added in this method.)
     */
    protected void createBridelinHashtables()
	{
	// The superclass entries are built first; the tables below are then replaced with empty ones,
	// so MSSQL installs none of the inherited constraints, tables, indexes or packages.
	super.createBridelinHashtables();
	
	m_createBridelinConstraints	= new Hashtable<String,String>();
	m_createBridelinTables		= new Hashtable<String,String>();
	m_createBridelinIndexes		= new Hashtable<String,String>();
	
	m_dropBridelinPackageHeaders		= new Hashtable<String,String>();	// Not used in mssql
	m_dropBridelinPackageBodies		= new Hashtable<String,String>();
	m_createBridelinPackageHeaders	= new Hashtable<String,String>();	// Not used in mssql
	m_createBridelinPackageBodies		= new Hashtable<String,String>();

	}
    	
       
    /**
     * This returns the insert SQL for a language.
     *
     * @param l_locale the String for the locale
     * @return a String containing the appropriate insert string for <code>l_locale</code>.
     */	
    protected String getLangInsertSql(String l_locale)
		{
		// The locale is inserted unescaped, and CREATION_DATE is always the fixed literal
		// '2000-01-01'.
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

		// Built-in zones leave RAW_OFFSET and USES_DST out of the insert.
		if(p_javaBuiltIn)
			{
			l_insertString = new StringBuffer()
							.append("INSERT INTO XY_TIMEZONES  (TIMEZONE_ID, CREATION_DATE, ")
			  				.append(" JAVA_BUILT_IN, JAVA_VERSION) ")
			  				.append("VALUES ('").append(p_timezone).append("',  '2000-01-01', ")
			  				.append("'Y', '").append(p_javaVersion).append("')").toString(); 			
			}
		else
			{
			// p_rawOffset must already be a numeric literal because it goes in without quotes.
			l_insertString = new StringBuffer()
				.append("INSERT INTO XY_TIMEZONES (TIMEZONE_ID, CREATION_DATE, ")
				.append(" RAW_OFFSET, JAVA_BUILT_IN, ")
				.append("JAVA_VERSION, ")
				.append(" USES_DST) VALUES ('")
				.append(p_timezone).append("',  '2000-01-01', ")
				.append(p_rawOffset)
				.append(", 'N', '").append(p_javaVersion).append("', '")
				.append(p_usesDST ? "Y" : "N")
				.append("')").toString(); 
			}
 		// Keying by the zone id means a second call for the same zone overwrites the first insert.
 		m_insertBridelinRows.put(new StringBuffer().append("XY_TIMEZONES/").append(p_timezone).toString(), l_insertString);
		
		}

}
//////////////////////////////////////////////////////////////////////////////////
