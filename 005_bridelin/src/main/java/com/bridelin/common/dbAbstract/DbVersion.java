/*
 * Describes the version span in which a schema object exists. It holds a create triple and an
 * optional remove triple, each compared part by part like major.minor.patch. The three-argument
 * constructor sets the remove triple to -1,-1,-1, which removeVersionExists treats as no removal.
 * The six-argument constructor requires the removal to come strictly later. existsInVersion then
 * reports whether a queried triple falls from create up to, but not including, remove.
 */
package com.bridelin.common.dbAbstract;

import com.bridelin.common.api.ClassVersionCache;

public class DbVersion
    {
    static
    {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbAbstract/DbVersion.java#14 $" );
    }


    private int m_v1_in;
    
    private int m_v2_in;
    
    private int m_v3_in;
    
    /**
     * Remove triple; when all three parts are -1, no remove version was given.
     */
    private int m_v1_out;
    
    private int m_v2_out;
    
    private int m_v3_out;
    
    public DbVersion( int p_v1, int p_v2, int p_v3 )
	{
	m_v1_in = p_v1;
	m_v2_in = p_v2;
	m_v3_in = p_v3;
	m_v1_out = -1;
	m_v2_out = -1;
	m_v3_out = -1;
	}
    
    public DbVersion( int p_v1_in, int p_v2_in, int p_v3_in, int p_v1_out, int p_v2_out, int p_v3_out )
	{
	// Rejects a remove triple that equals or precedes the create triple; for example, create 1.2.0
	// with remove 1.1.5 throws.
	if ( !equal( p_v1_in, p_v2_in, p_v3_in, p_v1_out, p_v2_out, p_v3_out ) && !isBefore( p_v1_out, p_v2_out,
	 p_v3_out, p_v1_in, p_v2_in, p_v3_in ) )
	    {
	    m_v1_in = p_v1_in;
	    m_v2_in = p_v2_in;
	    m_v3_in = p_v3_in;
	    m_v1_out = p_v1_out;
	    m_v2_out = p_v2_out;
	    m_v3_out = p_v3_out;
	    }
	else
	    {
	    throw new RuntimeException( "DbVersion:40 Programming Error Remove Version must be greater than Create Version." );
	    }
	}
    
    public boolean existsInVersion( int p_v1, int p_v2, int p_v3 )
	{
	if ( equal( m_v1_in, m_v2_in, m_v3_in, p_v1, p_v2, p_v3 ))
	    {
	    return true;
	    }
	else if ( removeVersionExists() && !isBefore( p_v1, p_v2, p_v3, m_v1_out, m_v2_out,
	 m_v3_out ) )
	    {
	    return false;
	    }
	else
	    {
	    return isBefore( m_v1_in, m_v2_in, m_v3_in, p_v1, p_v2, p_v3 );
	    }
	}
    
    private boolean isBefore( int first_v1, int first_v2, int first_v3, int second_v1, int second_v2,
     int second_v3 )
	{
	// A strict ordering: 1.2.3 compared with 1.2.3 gives false.
	if ( first_v1 == second_v1 )
	    {
	    if ( first_v2 == second_v2 )
		{
		if ( first_v3 < second_v3 )
		    return true;
		}
	    else if ( first_v2 < second_v2 )
		return true;
	    }
	else if ( first_v1 < second_v1 )
	    {
	    return true;
	    }
	    
	return false;
	}
    
    private boolean equal( int first_v1, int first_v2, int first_v3, int second_v1, int second_v2,
     int second_v3 )
	{
	return first_v1 == second_v1 && first_v2 == second_v2 && first_v3 == second_v3;
	}
    
    private boolean removeVersionExists()
	{
	return !equal( -1, -1, -1, m_v1_out, m_v2_out, m_v3_out );
	}
    }
