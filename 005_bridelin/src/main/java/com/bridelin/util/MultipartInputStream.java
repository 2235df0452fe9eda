package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.webdav.api.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;

/**
 * This is a class for specifically processing multipart requests.  It
 * reads the body of a part up to the next boundary.  In addition it
 * supports the ability to read specific lines of text from the multipart
 * request.
 *
 */
public class MultipartInputStream extends InputStream
{
  /**
   * Leaves the stream just after the opening boundary line. An empty body, or a first line that
   * does not start with the boundary, is rejected as a bad request.
   */
  public MultipartInputStream(ServletInputStream in, String boundary)
      throws BadRequestException, IOException
  {
    m_in = new BufferedServletInputStream(in);
    m_boundary = boundary;

    String l_line = readLine();
    if (l_line == null)
    {
      throw new BadRequestException("No Boundary Sent");
    }

    if (!l_line.startsWith(m_boundary))
    {
      throw new BadRequestException("First line is not a boundary [" + m_boundary + "]");
    }
  }

  /**
   * Returns one line without its last two bytes, or null at end of input. Chunks are joined while
   * a read fills the whole buffer, so lines longer than m_buf come back whole. This uses m_buf as
   * scratch, so call setStreamToFileMode() before reading a body with read().
   */
  public String readLine()
      throws IOException
  {
    m_sbuf.setLength(0);

    int l_result;
    do
    {
      l_result = readLine(m_buf, 0, m_buf.length);
      if (l_result != -1)
      {
        m_sbuf.append(new String(m_buf, 0, l_result, StandardCharsets.UTF_8));
      }
    }
    while (l_result == m_buf.length);

    if (m_sbuf.length() == 0)
    {
      return null;
    }
    else
    {
      // Drops the two-byte line ending, taken to be CR LF.
      m_sbuf.setLength(m_sbuf.length() - 2);

      return m_sbuf.toString();
    }
  }

  /**
   * Makes the next read() refill. m_bufBegin 1 > m_bufEnd 0 marks the buffer empty, and a null
   * m_useLowBytes selects the first-read case.
   */
  public void setStreamToFileMode()
  {
    m_foundFileEnd = false;
    m_bufBegin = 1;
    m_bufEnd = 0;
    m_useLowBytes = null;
  }

  public int read() throws IOException
  {
    int l_res = read(m_byte, 0, 1);
    if (l_res == -1)
    {
      return -1;
    }
    else
    {
      return m_byte[0] & 0xFF;
    }
  }

  /**
   * Each half of m_buf holds one line of at most 4096 bytes. One line is always read ahead of the
   * one being handed out. That look-ahead lets the CR LF before a boundary line be cut from the
   * previous line before any of it is returned.
   */
  public int read(byte[] p_b, int p_off, int p_len) throws IOException
  {
    int l_amountNeeded = p_len;
    int l_amountMoved;
    int l_pOffset = p_off;

    while (l_amountNeeded > 0) // We still need to pull more data
    {
      // Case When we need get more data
      if (m_bufBegin > m_bufEnd)
      {
        // Don't Read if we know we are at the end
        if (m_foundFileEnd)
        {
          break;
        }

        // Case 1 : Very first time read
        if (m_useLowBytes == null)
        {
          // first time we just read the first 4K
          m_bufLowSize = m_in.readLine(m_buf, 0, M_HALFBUF);
          m_bufEnd = m_bufLowSize - 1; // bufEnd is the index of the last
                                       // available byte
          m_bufBegin = 0;

          // The first line is already the boundary, so the part body is empty.
          if (checkForEnd(m_buf, 0, m_bufLowSize))
          {
            return -1;
          }

          // Now read the next 4k into the second buffer.
          m_bufHighSize = m_in.readLine(m_buf, M_HALFBUF, M_HALFBUF);

          // Check to see if the newline is the boundary (the \r\n will still
          // usually leave trailing newlines when they are at the end)
          if (checkForEnd(m_buf, M_HALFBUF, m_bufHighSize))
          {
            m_foundFileEnd = true;

            // -- the -2 is for trailing newline that precedes the boundary line
            // -- -1 takes care of length vs end index
            if (m_bufEnd - m_bufBegin > 1) // really is if (len >= 2)
            {
              m_bufEnd -= 2;
            }
            else
            {
              m_bufEnd = m_bufBegin - 1; // Empty the buffer...(ok to do since
                                         // we use no other points)
            }
          }
          m_useLowBytes = Boolean.TRUE;  // set it to use low bytes on next call
        }

        // Case 2 : check high bytes
        else if (m_useLowBytes)
        {
          // TRUE means the high half, read ahead last time, is handed out now while the low half
          // is refilled. Case 3 does the reverse, so the halves alternate. Example: a 10-byte high
          // line gives m_bufBegin 4096, m_bufEnd 4105.
          m_bufBegin = M_HALFBUF;
          m_bufEnd = m_bufHighSize + M_HALFBUF - 1; // -1, bufEnd is the index
                                                    // of the last available
                                                    // byte

          // read in the next 4k
          m_bufLowSize = m_in.readLine(m_buf, 0, M_HALFBUF);

          // Again check to see if the newline is the boundary (the
          // \r\n will still usually leave trailing newlines when
          // they are at the end)
          if (checkForEnd(m_buf, 0, m_bufLowSize))
          {
            m_foundFileEnd = true;

            // -- the -2 is for trailing newline that precedes the boundary line
            // -- -1 takes care of length vs end index
            if (m_bufEnd - m_bufBegin > 1) // really is if (len >= 2)
            {
              m_bufEnd -= 2;
            }
            else
            {
              m_bufEnd = m_bufBegin - 1; // Empty the buffer...(ok to do since
                                         // we use no other points)
            }
          }
          m_useLowBytes = Boolean.FALSE; // next read use high bytes
        }

        // Case 3 : check low bytes
        else
        {
          m_bufBegin= 0;
          m_bufEnd = m_bufLowSize - 1;

          // read next 4k
          m_bufHighSize= m_in.readLine(m_buf, M_HALFBUF, M_HALFBUF);

          // Again check to see if the newline is the boundary (the
          // \r\n will still usually leave trailing newlines when
          // they are at the end)
          if (checkForEnd(m_buf, M_HALFBUF, m_bufHighSize))
          {
            m_foundFileEnd = true;

            // -- the -2 is for trailing newline that precedes the boundary line
            // -- -1 takes care of length vs end index
            if (m_bufEnd - m_bufBegin > 1) // really is if (len >= 2)
            {
              m_bufEnd -= 2;
            }
            else
            {
              m_bufEnd = m_bufBegin - 1; // Empty the buffer...(ok to do since
                                         // we use no other points)
            }
          }
          m_useLowBytes = Boolean.TRUE; // next read use low bytes
        }
      }

      // If the available buffer is <= what is asked for, move all of it;
      // otherwise move only as many bytes as are needed
      if ( (m_bufEnd - m_bufBegin + 1) <= l_amountNeeded)
      {
        // Bytes left in the current half. Example: 6 buffered bytes and p_len 100 copies 6, then
        // the loop refills.
        l_amountMoved = (m_bufEnd - m_bufBegin + 1);
      }
      else
      {
        l_amountMoved = l_amountNeeded;
      }

      // make the array move - Move From m_bufBegin to pOffset, with
      // the length l_amountMoved. pOffset is where we should start putting data
      // on to the physical array.
      System.arraycopy(m_buf, m_bufBegin, p_b, l_pOffset, l_amountMoved);

      // advance our pointers
      l_pOffset += l_amountMoved;

      // m_bufBegin keeps track of where the last place the user has read from
      // the buffer. This is used to figure out how many bytes are available
      // for moving.
      m_bufBegin += l_amountMoved;
      l_amountNeeded -=l_amountMoved;
    }

    // A short count is returned as is. Zero bytes for a positive p_len gives -1 at the end of the
    // part and IOException otherwise.
    int l_amountReturned = p_len - l_amountNeeded;

    if (l_amountReturned > 0)
    {
      return (l_amountReturned);
    }
    else
 // if Total Returned is zero, we check for trouble
    {
      // Check if there was problem and there was something
      // to return.
      if (p_len > 0)
      {
        // There was some errors.
        if (m_foundFileEnd)
        {
          return ( -1);
        }
        else
        {
          throw new IOException("MultipartInputStream:10");
        }
      }

      return 0;
    }
  }

  /**
   * Maps a zero count to -1 so readLine() treats it as end of input.
   */
  private int readLine(byte p_b[], int p_off, int p_len) throws IOException
  {
    int l_result = m_in.readLine(p_b, p_off, p_len);
    if (l_result == 0)
    {
      l_result = -1;
    }
    return l_result;
  }

  /**
   * This function will look at what characters have been read by comparing them
   * to the Boundary string. If we have found boundary String we want to exit
   * out of this and read till there is an End of Stream
   *
   * @param p_buf
   *          :byte buffer that we read in data to
   * @param p_begin
   *          : index of the first byte of the line in the buffer
   * @param p_size
   *          : number of bytes loaded into buffer
   * @return Boolean value if tests positive to end of boundary or not
   */
  private boolean checkForEnd(byte[] p_buf, int p_begin, int p_size)
      throws IOException
  {
    // You should never read ZERO lines b/c sockets should kick you
    // if there is nothing to read. We throw this exception so that we
    // can find out earlier on what is happening.
    if (p_size < 1)
    {
      // A count below 1 means the stream ended before a boundary line was seen.
      throw new SocketException("MultipartInputStream:20 - Reading from the Input Stream returned no content");
    }

    // Only lines longer than 2 bytes that start with "--" are compared. startsWith also matches
    // the closing boundary that ends in "--".
    if (p_size > 2 &&
        p_buf[p_begin] == '-' && p_buf[p_begin + 1] == '-')
    {
      String l_line;
      try
      {
        // ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
        l_line = new String(p_buf, p_begin, p_size, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException l_uee)
      {
        throw new IOException("MulitpartInputStream:30");
      }
      if (l_line.startsWith(m_boundary))
      {
        return true;
      }
    }
    return false;
  }

  // Part variables
  ServletInputStream m_in;

  String m_boundary;             //ascii version
  /**
   * Two 4096-byte halves used by read(). readLine() also writes here and overwrites any buffered
   * body data.
   */
  byte m_buf[] = new byte[(M_BUFSIZE)];

  private Boolean m_useLowBytes; // whether to use the low bytes in the next
                                  // read call
  // The idea is to store 2 buffers
  // If we see the boundary line we throw
  // one of the buffers out b/c it's trash
  byte m_byte[] = new byte[1]; // used for read() to store byte there
  StringBuffer m_sbuf = new StringBuffer();    // used for readLine()

  boolean m_foundFileEnd; // whether the file end is found

  int m_bufBegin; // The beginning of the buffer array
  // by where the read function needs to
  // extract data.
  int m_bufEnd; // The last position of the buffer that
  // relates to the logical data. When
  // m_bufBegin > m_bufEnd then it is
  // assumed that we should go pull more
  // data out of the stream
  int m_bufLowSize; // how many were read in the first read
  int m_bufHighSize; // how many were read from the second read
  private static final int M_BUFSIZE = 8192;
  private static final int M_HALFBUF = M_BUFSIZE / 2;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/MultipartInputStream.java#15 $");
  }
}
