package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
   The indices of objects in an array or collection that {@link BatchIndicesIterator} iterates.
   @see BatchIndicesIterator
 */
public class BatchIndices
{
  private int m_beginIndex, m_endIndex;

  /**
   * No check is made that begin is not after end; endIndex is exclusive as produced by
   * BatchIndicesIterator.
   */
  public BatchIndices(int l_beginIndex, int l_endIndex)
  {
    m_beginIndex = l_beginIndex;
    m_endIndex = l_endIndex;
  }

  /**
   * Inclusive start of the batch.
   */
  public int beginIndex() { return m_beginIndex; }
  /**
   * Exclusive end, so the batch size is endIndex minus beginIndex.
   */
  public int endIndex()   { return m_endIndex; }

  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/BatchIndices.java#13 $"); }
}
