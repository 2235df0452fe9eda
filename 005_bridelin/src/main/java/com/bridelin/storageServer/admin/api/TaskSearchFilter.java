/*
 * Declares a serializable hook that receives a collection of logical server tasks and returns a
 * collection of tasks.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface for defining custom search filter
 */
public interface TaskSearchFilter extends Serializable{
    
    /**
     * The wildcard types accept and return collections of any task subtype.
     */
    Collection<? extends LogicalServerTask> filterTasks(Collection<? extends LogicalServerTask> p_tasks) throws BridelinException;    
}
