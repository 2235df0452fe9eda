/*
 * Caps a task collection at a fixed size without applying any other criteria; StandardDiagnostics
 * passes it to a server's task manager to bound how many tasks come back.
 */
package com.bridelin.util.diagnosingScript;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.LogicalServerTask;
import com.bridelin.storageServer.admin.api.TaskSearchFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter that limits the number of returned tasks.
 * There are no filtering criteria used - only first {@code maxSize} number of tasks are returned.
 */
public class TaskSearchFilterWithMaxSize implements TaskSearchFilter
{
    /**
     * Package-private; the limit is fixed at construction.
     */
    TaskSearchFilterWithMaxSize( int p_maxSize )
    {
        m_maxSize = p_maxSize;
    }


    @Override
    public Collection<? extends LogicalServerTask> filterTasks( Collection<? extends LogicalServerTask> p_tasksForFiltering )
        throws BridelinException
    {
        // A collection smaller than the limit is returned as given. Otherwise the first m_maxSize
        // elements, in iteration order, are copied into a new list; with a limit of 3 and five
        // tasks, the first three are kept.
        if ( p_tasksForFiltering.size() < m_maxSize )
        {
            return p_tasksForFiltering;
        }
        List<LogicalServerTask> l_maxSizeTasks = new ArrayList<LogicalServerTask>( m_maxSize );
        for ( LogicalServerTask l_task : p_tasksForFiltering )
        {
            l_maxSizeTasks.add( l_task );
            // Stops as soon as the limit is reached, so a collection of exactly m_maxSize elements
            // is copied whole.
            if ( l_maxSizeTasks.size() >= m_maxSize )
            {
                break;
            }
        }
        return l_maxSizeTasks;
    }


    private int m_maxSize = 0;


    static
    {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/diagnosingScript/TaskSearchFilterWithMaxSize.java#2 $" );
    }
}
