/*
 * Identifies a fork branch as a list of integer level ids, parsed from and written back to a
 * colon-separated string such as "1:2:3". Levels are added and removed only at the end, like a
 * stack.
 */
package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.graph.util;

import com.bridelin.common.api.ClassVersionCache;

import java.util.ArrayList;

/**
* Identifier of a fork branch, stored as a colon-separated list of level ids.
*/

public class ForkBranchId
{
    private ArrayList m_levelIds = new ArrayList();

    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/upgrade/migrate70to71/copy/com/bridelin/workflow/graph/util/ForkBranchId.java#2 $" );
    }

    public ForkBranchId( String p_id )
    {
        // A non-numeric part, or an empty p_id (which splits into one empty part), makes
        // Integer.valueOf throw NumberFormatException.
        String[] arr = p_id.split( ":" );
        for( int l_i = 0; l_i < arr.length; l_i++ )
        {
            m_levelIds.add( Integer.valueOf( arr[l_i] ) );
        }
    }

    public String saveToString()
    {
        StringBuffer builder = new StringBuffer();
        for( int l_i = 0; l_i < m_levelIds.size(); l_i++ )
        {
            builder.append( m_levelIds.get( l_i ) );
            if( l_i < m_levelIds.size() - 1 )
            {
                builder.append( ":" );
            }
        }
        return( builder.toString() );
    }

    public void addLevelId( int Id )
    {
        m_levelIds.add( Integer.valueOf( Id ) );
    }

    public void removeLevel()
    {
        // Throws IndexOutOfBoundsException when no level is left.
        m_levelIds.remove( m_levelIds.size() - 1 );
    }

    public boolean isSubbranchOf( String p_id )
    {
        String l_this = saveToString();
        // A direct child always has the longer string, so this rejects p_id cheaply before parsing
        // it.
        if( p_id.length() >= l_this.length() )
        {
            return( false );
        }
        ForkBranchId l_parent = new ForkBranchId( p_id );
        if( l_parent.m_levelIds.size() != m_levelIds.size() - 1 )
        {
            return( false );
        }
        // The trailing colon keeps "1:2" from matching "1:20:5"; "1:2:3" is a subbranch of "1:2",
        // but not of "1".
        return( l_this.startsWith( p_id + ":" ) );

    }
}
