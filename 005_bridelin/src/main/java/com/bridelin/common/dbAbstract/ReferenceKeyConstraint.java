/*
 * Describes a foreign-key constraint. It holds the constrained columns, the referenced table,
 * optionally the referenced columns, a cascade-on-delete flag, a create flag, a name and a
 * DbVersion. The two single-column constructors wrap their columns in one-element arrays. The
 * first of them stores no referenced columns, so getReferencedColumn returns null. Only the array
 * constructor can set cascade; the others leave it false. Names are checked against the same
 * 30-character limit that Index uses.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class ReferenceKeyConstraint
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/ReferenceKeyConstraint.java#17 $" );
    }
    public ReferenceKeyConstraint( Column p_constrainedColumn, SqlTable p_referencedTable,
     boolean p_create, DbVersion p_version )
	{
	m_constrainedColumn = new Column[] { p_constrainedColumn };
	m_referencedTable = p_referencedTable;
	m_referencedColumn = null;
	m_version = p_version;
	m_create = p_create;
	}
	
    public ReferenceKeyConstraint( Column p_constrainedColumn, SqlTable p_referencedTable,
     Column p_referencedColumn, boolean p_create, DbVersion p_version )
	{
	m_constrainedColumn = new Column[] { p_constrainedColumn };
	m_referencedTable = p_referencedTable;
	m_referencedColumn = new Column[] { p_referencedColumn };
	m_version = p_version;
	m_create = p_create;
	}
        
    public ReferenceKeyConstraint( Column[] p_constrainedColumn, SqlTable p_referencedTable,
     Column[] p_referencedColumn, boolean p_deleteCascade, boolean p_create, DbVersion p_version )
	{
	m_constrainedColumn = p_constrainedColumn;
	m_referencedTable = p_referencedTable;
	m_referencedColumn = p_referencedColumn;
	m_onDeleteCascade = p_deleteCascade;
	m_create = p_create;
	m_version = p_version;
	}
	
    public String getConstrainedColumn()
	{
	// Starts from element 0, so an empty array throws ArrayIndexOutOfBoundsException; columns
	// named A and B give "A, B".
	StringBuffer l_return = new StringBuffer( m_constrainedColumn[0].getName() );
	for ( int i = 1;  i < m_constrainedColumn.length;  i++ )
	    {
	    l_return.append( ", " );
	    l_return.append( m_constrainedColumn[i].getName() );
	    }
	return l_return.toString();
	}
    
    public String getReferencedColumn()
	{
	// Null means no referenced columns were named.
	if ( m_referencedColumn == null )
	    return null;
	StringBuffer l_return = new StringBuffer( m_referencedColumn[0].getName() );
	for ( int i = 1;  i < m_referencedColumn.length;  i++ )
	    {
	    l_return.append( ", " );
	    l_return.append( m_referencedColumn[i].getName() );
	    }
	return l_return.toString();
	}
	
    public String getReferencedTable()
	{
	// Reads the name from the stored table, so a non-null table must have been supplied.
	return m_referencedTable.getName();
	}

    public boolean isOnDeleteCascade()
	{
	return m_onDeleteCascade;
	}
    
    public boolean isCreate()
        {
        return m_create;
        }
    
    public String getName()
	{
	return m_name;
	}
    
    public void setName( String p_name )
	{
	m_name = p_name;
	
	//one of the few places to be Oracle specific
	if( m_name.length() > Index.MAX_ORACLE_INDEX_NAME_LENGTH )
	    throw new Error( "Index:94 Ref Key Name name to long for Oracle" );
	}
   
    public DbVersion getVersion()
	{
	return m_version;
	}
    
    private String m_name;
    
    private Column[] m_constrainedColumn;
    
    private Column[] m_referencedColumn;
    
    private SqlTable m_referencedTable;
    
    private boolean m_onDeleteCascade = false;
    
    /**
     * Every constructor assigns this, so the default of false is always replaced.
     */
    private boolean m_create = false;
    
    private DbVersion m_version;
    }
