/*
 * Describes a database index: an ordered array of columns plus uniqueness, clustering, optional
 * include columns, a name and the DbVersion span it belongs to. Every constructor ends in the
 * array-plus-uniqueness constructor, and the ones that take a clustered flag or include columns
 * set those fields afterwards. If those constructors are not used, clustering stays NON_CLUSTERED
 * and include columns stay null. Column names are joined with ", " when a list is requested, and
 * setName enforces a 30-character name limit.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;

public class Index
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/Index.java#32 $" );
    }

    public static final Uniqueness UNIQUE = Uniqueness.UNIQUE;
    
    public static final Uniqueness NOT_UNIQUE = Uniqueness.NOT_UNIQUE;
    
    public static final boolean CLUSTERED = true;
    
    public static final boolean NON_CLUSTERED = false;

    public static final int MAX_ORACLE_INDEX_NAME_LENGTH = 30;
    
    public Index( Column[] p_columnArray, Uniqueness p_unique, DbVersion p_version )
	{
	m_version = p_version;
	m_columnArray = p_columnArray;
	// Only the UNIQUE constant counts; NOT_UNIQUE or null leaves the index non-unique, overriding
	// the field's default of true.
	m_unique = p_unique == UNIQUE;
	}
      
    public Index( Column p_column1, Column p_column2, Column p_column3, Uniqueness p_unique, 
     DbVersion p_version )
	{
	this( new Column[] { p_column1, p_column2, p_column3 }, p_unique, p_version );
	}
      
    public Index( Column p_column1, Column p_column2, Uniqueness p_unique, DbVersion p_version )
	{
	this( new Column[] { p_column1, p_column2 }, p_unique, p_version );
	}
      
    public Index( Column p_column, Uniqueness p_unique, DbVersion p_version )
	{
	this( new Column[] { p_column }, p_unique, p_version );
	}

    public Index(Column[] p_columnArray, IndexIncludeColumns p_includeColumns, Uniqueness p_unique, DbVersion p_version)
	{
	    this(p_columnArray, p_unique, p_version);
	    m_includeColumns = p_includeColumns;
	}

    public Index(Column[] p_columnArray, IndexIncludeColumns p_includeColumns, Uniqueness p_unique, boolean p_clustered, DbVersion p_version)
	{
	    this(p_columnArray, p_unique, p_version);
	    m_includeColumns = p_includeColumns;
	    m_clustered = p_clustered;
	}
	
    public Index( Column p_column, Uniqueness p_unique, boolean p_clustered, DbVersion p_version )
	{
	this( new Column[] { p_column }, p_unique, p_version );
	m_clustered = p_clustered;
	}

    public Index( Column[] p_column, Uniqueness p_unique, boolean p_clustered, DbVersion p_version )
	{
	this( p_column, p_unique, p_version );
	m_clustered = p_clustered;
	}
    
    public Column[] getColumns()
	{
	// Returns the stored array itself, so changes the caller makes to it show up in this index.
	return m_columnArray;
	}
    
    public String getColumnList()
	{
	return getColumnListAsString( getColumns() );
	}
    
    public String getName()
	{
	return m_name;
	}
    
    public void setName( String p_name )
	{
	m_name = p_name;
	
	//one of the few places to be Oracle specific
	if( m_name.length() > MAX_ORACLE_INDEX_NAME_LENGTH )
	    throw new Error( "Index:94 Index name to long for Oracle" );
	}
      
    public boolean isUnique()
	{
	return m_unique;
	}

    public boolean isClustered()
	{
	return m_clustered;
	}

    public IndexIncludeColumns getIncludeColumns()
	{
	return m_includeColumns;
	}

    /**
      * Checks that include columns are set and give a non-empty column list.
      *
      * @return boolean
      */
    public boolean hasIncludeColumns()
	{
	// Each call to getColumnList rebuilds the string from the column names.
	return (
	 (getIncludeColumns() != null) &&
	 (getIncludeColumns().getColumnList() != null) &&
	 (getIncludeColumns().getColumnList().length() > 0)
	 );
	}

    public DbVersion getVersion()
	{
	return m_version;
	}

    private static String getColumnListAsString( Column[] p_columnArray )
	{
	Column[] l_versionColumns = p_columnArray;
	String[] l_names = new String[l_versionColumns.length];
	// A null element in the array fails here with NullPointerException.
	for( int i = 0; i < l_versionColumns.length; i++ )
	    {
	    l_names[i] = l_versionColumns[i].getName();
	    }
	return StringUtil.stringArrayToString( l_names, ", " );
	}
    private String m_name;
    
    private boolean m_unique = true;
    
    private Column[] m_columnArray;

    private com.bridelin.common.dbAbstract.IndexIncludeColumns m_includeColumns;
	    
    private DbVersion m_version;

    /**
     * Stays unchanged unless a constructor that takes a clustered flag is used.
     */
    private boolean m_clustered = NON_CLUSTERED;
    }
