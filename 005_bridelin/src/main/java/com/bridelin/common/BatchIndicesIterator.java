package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.util.NoSuchElementException;

/**
   BatchIndicesIterator provides a way to iterate over batches of docids, alfids, filePaths, or anything else.
   Often, some large collection of items needs to be separated into smaller batches for any number of reason (transactions sizes, indexing, etc...).
   This class allows one to iterate through these batches of objects in a convenient way.
   Here's an example of use:
   <PRE>
   String[] filePaths = ...;
   BatchIndicesIterator iter = new BatchIndicesIterator(filePaths, PersistentVersionable.MAX_GET_MANY_SIZE);
   while (iter.hasNext())
   {	
       BatchIndices batchIndices = iter.next();
       String[] batch = Persistent.get(filePaths, batchIndices.beginIndex(), batchIndices.endIndex());
       // insert code here that acts on the filePath batch
   }
   </PRE>
   @see BatchIndices
 */
public class BatchIndicesIterator
{
  /**
   * Only the array length is kept, so later changes to the array's contents do not affect the
   * batches. A max batch size of zero or less makes next return empty batches without advancing,
   * so hasNext never turns false.
   */
  public BatchIndicesIterator(int[] l_array, int l_maxBatchSize)
  {
    m_length = l_array.length; m_maxBatchSize = l_maxBatchSize;
  }

  public BatchIndicesIterator(Object[] l_array, int l_maxBatchSize)
  {
    m_length = l_array.length; m_maxBatchSize = l_maxBatchSize;
  }

  public boolean hasNext() {
    return m_nextBeginIndex < m_length;
  }

  public BatchIndices next() throws NoSuchElementException
  {
    if (!hasNext()) throw new NoSuchElementException();

    int l_beginIndex = m_nextBeginIndex;
    // With 25 items and max size 10 the batches are 0 to 10, 10 to 20, then 20 to 25 after the
    // clamp below.
    int l_endIndex = m_nextBeginIndex + m_maxBatchSize;

    if (l_endIndex > m_length)
    {
      l_endIndex = m_length;
    }

    // Next batch starts where this one ended; end indices are exclusive so nothing is skipped or
    // repeated.
    m_nextBeginIndex = l_endIndex;

    return new BatchIndices(l_beginIndex, l_endIndex);
  }

  public int getMaxBatchSize()
  {
    return m_maxBatchSize;
  }


  private int m_length;
  private int m_nextBeginIndex = 0;
  private int m_maxBatchSize;
  static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/BatchIndicesIterator.java#13 $"); }
}
