/*
 * Supplies one shared Term cache, created when the class loads, which TermDAO passes to its cached
 * superclass; getCacheName identifies that cache by a fixed name.
 */
package blackboard.platform.term.impl;

import blackboard.persist.AbstractObjectCache;
import blackboard.platform.term.Term;

/**
 * Caches commonly loaded Term records for faster retrieval.
 */
public class TermCache extends AbstractObjectCache<Term>
{
  private static final TermCache TERM_CACHE = new TermCache();
  private static final String    CACHE_NAME = "termCache";

  public static final TermCache getInstance()
  {
    return TERM_CACHE;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.AbstractObjectCache#getCacheName()
   */
  @Override
  protected String getCacheName()
  {
    return CACHE_NAME;
  }

}
