package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
 * Subclass of InternalException to provide access to information of the amount of bytes written before an error.
 * This class tells you how many bytes were written before error occured.
 */
public class ByteWritingException extends InternalException {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ByteWritingException.java#19 $");
    }

  /**
   * Sets the amount of bytes written to a value.
   */
  public ByteWritingException(long p_bytesWritten, String p_s, Throwable p_e) {
    // p_bytesWritten records how far the write got before the failure.
    super(p_s, p_e);
    m_bytesWritten = p_bytesWritten;
  }

  public ByteWritingException(long p_bytesWritten, Exception l_e) {
    super(l_e);
    m_bytesWritten = p_bytesWritten;
  }

  /**
   * Returns the amount of bytes written to the file before the Exception occured.
   */
  public long getAmountWritten() {
    return m_bytesWritten;
  }

  private long m_bytesWritten;

}
