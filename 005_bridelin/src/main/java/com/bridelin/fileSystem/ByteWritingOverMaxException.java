package com.bridelin.fileSystem;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;

/**
 * Subclass of InternalException to provide access to information of the amount of bytes written before an error.
 * This class tells you how many bytes were written before error occured.
 */
public class ByteWritingOverMaxException extends InternalException {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/ByteWritingOverMaxException.java#18 $");
    }

  /**
   * Sets the amount of bytes written to a value.
   */
  public ByteWritingOverMaxException(long p_bytesWritten) {
    // Carries no message or cause, only the count of bytes written before the maximum was
    // exceeded.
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
