package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A generator of ordered sequences.
 * 
 * This class is thread safe.
 */
public class Sequence {

  /**
   * Creates a sequence that starts at zero
   */
  public Sequence() {}
 
  /**
   * Creates a sequence that starts from an integer
   */
  public Sequence(int p_startingFrom) {
    m_sequence=p_startingFrom;
  }
  
  /**
   * Returns the next value.  This method will return START + N (the last value from nextValue())
   */
  public synchronized int nextValue() {
    // The current value is returned before the increment. A new Sequence(5) yields 5, 6, 7. The
    // int wraps past Integer.MAX_VALUE.
    return m_sequence++;
  }

  private int m_sequence=0;

  static {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/Sequence.java,v 51.1 2005/11/15 01:02:28 devuser Exp $");
  }
}
