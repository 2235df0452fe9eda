package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.ClassVersionCache;

import java.math.BigDecimal;

/**
 * Represents single hit that was found during search operation. All matching records are returned as a list
 * of these objects that are passed to caller on success.
 */

public class ContentSearchResult
{
  /**
   * used to indicate there is no scoring information
   */
  public final static BigDecimal NO_SCORE = new BigDecimal(-1.0);

  /**
   * constructor
   * @param p_fullPath full path of the file that matched the search.
   * @param p_score number that implementation indicates how good the hit was.
   */
  public ContentSearchResult(String p_fullPath, BigDecimal p_score)
  {
    // Neither value is checked; a null path or score is stored as given.
    m_fullPath = p_fullPath;
    // Callers with no score are expected to pass NO_SCORE rather than null, which is what
    // getSearchScore documents.
    m_score = p_score;
  }

  /**
   * full path full path of the file that matched the search.
   * @return full path full path of the file that matched the search.
   */
  public String getFullPath()
  {
    return m_fullPath;
  }

  /**
   * Searching engine can return a score if it can indicate how good the hit was
   * @return the search score as indicated by the server or NO_SCORE
   * if not provided
   */
  public BigDecimal getSearchScore()
  {
    return m_score;
  }

  /**
   * Both fields are set only by the constructor and have no setters, so a result does not change
   * after it is built.
   */
  private String m_fullPath;
  private BigDecimal m_score;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/search/content/ContentSearchResult.java#1 $");
  }

}
