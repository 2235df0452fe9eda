package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.content.ContentSearch3;

/**
 * This is a container for the query text and scope of a single-condition search
 */
public class OneConditionSearchConfig
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/OneConditionSearchConfig.java#2 $");
  }
  //---------------------------------------------------------------
  // Members
  //

  private String 					m_text; 		// Text to search on

  private ContentSearch3.SCOPE[]							m_scope;

  //---------------------------------------------------------------
  // Public methods
  //

  public OneConditionSearchConfig(String p_text, ContentSearch3.SCOPE[] p_scope)
  {
    // Text is kept as given; null is not checked here.
    m_text = p_text;
    // The array is stored by reference, so later changes by the caller show through getScope.
    m_scope = p_scope;
  }

  //
  // Getters

  public String                getText      ()      { return m_text;      }

  /**
   * Returns the stored array itself, so callers can change this config's scope through it.
   */
  public ContentSearch3.SCOPE[]			   getScope     ()      { return m_scope;     }

}
