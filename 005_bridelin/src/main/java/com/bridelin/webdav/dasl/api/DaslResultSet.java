package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * This interface is used by a DaslHandler implementation
 * to return the results from a DASL Query
 */
public interface DaslResultSet
{
  /**
   * This function should advance to the next result
   * from the DASL Query,
   *
   * @return true if there are more search results,
   *         otherwise, false
   */
  public boolean nextEntry()
   throws BridelinException;

  /**
   * Gets the current entry from the DASL Query.
   * This function should only be called after caling
   * nextEntry();
   *
   * @return a FileSystemEntry or null
   */
  public FileSystemEntry getCurrentEntry()
   throws BridelinException;

  /**
   * Returns a boolean indicating whether or not the query was stopped.
   * A query can be stopped if complete results can not be returned by
   * one server.  If all the BridelinContentDbHandlers through which this
   * query ran were able to complete the query, then this should return
   * false.
   *
   * @return true if the query was stopped, otherwise false
   */
  public boolean wasQueryStopped();

  /**
   * Returns a boolean to indicate whether additional rows
   * could have been returned. false can be returned from
   * DaslHandler.query() when the number of results exceeds
   * an internal limit.
   * If non-zero paging is used, then the total number of
   * hits will be unknown. So, the only way to know if there
   * are more rows is from this method.
   * If no paging is used, this method should return false
   * always.
   *
   * @return true if there are more rows, false if all rows have
   * been returned.
   */
  public boolean doMoreRowsExist();
}
