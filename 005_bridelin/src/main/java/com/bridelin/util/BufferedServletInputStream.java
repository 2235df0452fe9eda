package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class BufferedServletInputStream extends ServletInputStream{
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/BufferedServletInputStream.java#12 $");
  }

  private static final int CR = 13;
  private static final int LF = 10;
  private static final int BUFSIZE = 8192;

  public BufferedServletInputStream(ServletInputStream p_sis){
    m_sis = p_sis;
  }

  /**
   * Finished once the underlying stream has ended; no buffered bytes remain then.
   */
  public synchronized boolean isFinished(){
    return m_eof;
  }

  /**
   * Buffered bytes can always be read without blocking; otherwise the underlying stream decides.
   */
  public synchronized boolean isReady(){
    return m_begin <= m_end || m_sis.isReady();
  }

  public void setReadListener(ReadListener p_readListener){
    m_sis.setReadListener(p_readListener);
  }

  public synchronized int read() throws IOException{
    // A one-byte request can never end on a CR-LF check split, so it simply takes the next byte.
    int l_return = readLine(m_singleByteBuf, 0, 1);
    if(l_return == -1)
      return -1;
    else
      return m_singleByteBuf[0] & 0xFF;
  }


  /**
   * Reads up to p_len bytes, stopping after a CR-LF pair if one is found.
   * Returns 0 if p_len is 0 or less, and -1 once the underlying stream
   * has reached its end and no bytes were copied.
   */
  public synchronized int readLine(byte[] p_buf, int p_off, int p_len) throws IOException{
    if(m_eof)
      return -1;

    if(p_len <= 0)
      return 0;

    int l_copied = 0;
    int l_cr = -1;
    int l_len;

    for(int l_needed = p_len; !m_eof && l_cr == -1 && l_needed > 0; l_needed -= ((l_len))){
      int l_total;
      boolean l_splitCRLF = false;

      // The buffer is exhausted when m_begin passes m_end. m_end starts at -1 so that the first
      // call refills.
      if(m_begin > m_end){
        // no more data in m_buf, so get some, noting a CR left at the end of the previous chunk
        boolean l_hangingCR = m_end > -1 && m_buf[m_end] == CR;
        int l_num = m_sis.read(m_buf, 0, BUFSIZE);

        if(l_num == -1){
          m_eof = true;
          break;
        }
        m_begin = 0;
        m_end = l_num - 1;

        // Covers a CR at the end of one chunk with its LF at the start of the next. The LF alone
        // then ends the line.
        if(l_hangingCR && l_num > 0 && m_buf[0] == LF){
          l_splitCRLF = true;
        }
      }
      l_cr = l_splitCRLF? 0 : findCRLF(m_begin);

      if(l_cr == -1)
        l_total = m_end - m_begin + 1;
      else
        l_total = l_cr - m_begin + 1;

      // Worked example: with 5 bytes needed and "abcd\r\n" buffered, the call returns "abcd" and
      // leaves CR-LF for the next read.
      if(l_needed < l_total){
        l_len = l_needed;
        // the caller's buffer would end on a CR; leave it for the next read so it stays with its LF
        if(p_len > 1 && m_buf[m_begin + l_len - 1] == CR){ //found CR right at the end of string to be returned
          l_len--;
          l_needed--;
        }
      }
      else
        l_len = l_total;

      System.arraycopy(m_buf, m_begin, p_buf, p_off, l_len);
      p_off += l_len;
      m_begin += l_len;
      l_copied += l_len;
    }

    if(l_copied == 0 && m_eof)
      return -1;
    else
      return l_copied;
  }


  private int findCRLF(int p_startAt){
    // Stops one before m_end so that i + 1 stays inside the buffered data. Returns the index of
    // the LF.
    for(int i = p_startAt; i <= m_end - 1; i++){
      if(m_buf[i] == CR && m_buf[i + 1] == LF)
        return i + 1;
    }
    //can't find a CR-LF pair
    return -1;
  }

  private byte[] m_buf = new byte[BUFSIZE];
  private byte[] m_singleByteBuf = new byte[2];
  private int m_begin = 0;
  private int m_end = -1;
  private ServletInputStream m_sis;
  private boolean m_eof = false;
}
