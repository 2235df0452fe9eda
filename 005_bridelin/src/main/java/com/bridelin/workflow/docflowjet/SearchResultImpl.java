/*
 * Holds the result of a search for either workflows or tasks. Each constructor fills one kind and
 * sets the other to an empty array with a zero count, so callers get a non-null empty array for
 * the kind not searched.
 */
package com.bridelin.workflow.docflowjet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.workflow.api.docflow.SearchResult;
import com.bridelin.workflow.api.docflow.WorkflowInstance;
import com.bridelin.workflow.api.docflow.WorkflowTaskInstance;

/**
 * Basic implementation of SearchResult interface.
 */
public class SearchResultImpl implements SearchResult
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/docflowjet/SearchResultImpl.java#5 $");
  }

  private WorkflowInstance[] m_workflows;
  private WorkflowTaskInstance[] m_tasks;
  /**
   * Totals are stored exactly as passed in, not taken from the array lengths, so they can differ
   * from how many items the arrays hold.
   */
  private int m_wfTotalCount;
  private int m_taskTotalCount;
  
  public SearchResultImpl(WorkflowInstance[] p_workflows, int p_count)
  {
    m_workflows = p_workflows;
    m_wfTotalCount = p_count;
    m_tasks = new WorkflowTaskInstance[0];
    m_taskTotalCount = 0;
  }
  
  /**
   * Task-only result; the workflow side stays empty with a zero count.
   */
  public SearchResultImpl(WorkflowTaskInstance[] p_tasks, int p_count)
  {
    m_tasks = p_tasks;
    m_wfTotalCount = 0;
    m_workflows = new WorkflowInstance[0];
    m_taskTotalCount = p_count;
  }  
  
  public WorkflowInstance[] getFoundWorkflows() 
  {
    return m_workflows;
  }

  public WorkflowTaskInstance[] getFoundTasks() 
  {
    return m_tasks;
  }

  public int getNumberOfAllMatchingWorkflows() 
  {
    return m_wfTotalCount;
  }
  
  public int getNumberOfAllMatchingTasks() 
  {
    return m_taskTotalCount;
  }
}
