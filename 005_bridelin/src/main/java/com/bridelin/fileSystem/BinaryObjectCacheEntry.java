/*
 * In-memory copy of a file, filled in order like an OutputStream. The array is allocated at
 * construction from the file size, and each write appends at m_currentSize. It also tracks which
 * lock objects are using it and whether loading failed.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class BinaryObjectCacheEntry extends OutputStream
{

  public BinaryObjectCacheEntry(long p_fileSize)
  {
    m_size = (int)p_fileSize;
    m_bytes = new byte[m_size];
  }

  public synchronized void setUsing(Object p_lockObject) {
    m_usedBy.put(p_lockObject, p_lockObject);
  }

  synchronized public void setFinished(Object p_lockObject) {
    m_usedBy.remove(p_lockObject);
  }

  /**
   * setUsing keys m_usedBy by the object itself, so repeated setUsing calls with one object are
   * cleared by a single setFinished.
   */
  public boolean isUsed() {
    return !m_usedBy.isEmpty();
  }

  public byte[] getBytes() {
    return m_bytes;
  }

  public long getSize() {
    return m_size;
  }

  public long getCurrentSize() {
    return m_currentSize;
  }

  public boolean isErrored() {
    return m_errored;
  }

  public void setErrored() {
    m_errored = true;
  }

  synchronized public void write(byte[] p_bytes, long p_start, long p_length) {
      // p_start is the offset in the source array; the destination offset is always the current
      // fill position.
      System.arraycopy(p_bytes, (int)p_start, m_bytes, m_currentSize, (int)p_length);
      m_currentSize += (int)p_length;
  }

  public void write(int b) throws IOException {
    m_bytes[m_currentSize] = (byte)b;
    m_currentSize++;
  }

  private byte[] m_bytes;
  private int m_currentSize = 0;
  private int m_size = 0;
  private Hashtable m_usedBy = new Hashtable(5);
  private boolean m_errored = false;


  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/BinaryObjectCacheEntry.java#16 $");
  }

}
