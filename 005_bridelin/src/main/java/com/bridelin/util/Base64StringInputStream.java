/*
 * Decodes an array of base64 text chunks as one continuous byte stream, returning one byte per
 * read. Three counters track the position: the chunk, the start of the current 4-character group
 * within it, and which of that group's 3 bytes comes next. Padding ends the stream.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.InputStream;

public class Base64StringInputStream extends InputStream {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/Base64StringInputStream.java#6 $");
  }

  public Base64StringInputStream(String[] p_stringValue, int p_chunkLength){
    m_stringValue = p_stringValue;
    m_chunkLength = p_chunkLength;
  }

  public int read() throws IOException {
    if(m_arrayOffset >= m_stringValue.length){
      return -1;
    }

    int l_ret = 0;
    String l_value = m_stringValue[m_arrayOffset];
    switch(m_tokenOffset){
      case 0:
        // The first byte is char 0 shifted left 2 combined with the top 2 bits of char 1; for
        // "TWFu", (19<<2)|(22>>4) = 77, and the & 0xFF drops bits shifted past 8.
        l_ret = ((Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset)) << 2)
            | (Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset + 1)) >> 4)) & 0XFF;
        break;
      case 1:
        l_ret = ((Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset+1)) << 4)
            | (Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset + 2)) >> 2)) & 0XFF;
        break;
      case 2:
        l_ret = ((Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset+2)) << 6)
            | (Base64StringUtil.getCatValue(l_value.charAt(m_stringOffset + 3)))) & 0XFF;
        break;
    }

    // '=' at the third character means the group holds one byte, and '=' at the fourth, once past
    // the first byte, means it holds two. Jumping the chunk index to the end makes the next read
    // return -1, even if later chunks exist.
    if(l_value.charAt(m_stringOffset+2) == '='
        || (m_tokenOffset > 0 && l_value.charAt(m_stringOffset+3) == '=')){
      // we are finished.
      m_arrayOffset = m_stringValue.length;
    }
    else{
      m_tokenOffset++;
      // After a group's third byte the read moves on 4 characters, and to the next chunk once the
      // current one is used up.
      if(m_tokenOffset > 2){
        m_tokenOffset = 0;
        m_stringOffset += 4;
        if(m_stringOffset >= l_value.length()){
          m_stringOffset = 0;
          m_arrayOffset++;
        }
      }
    }

    return l_ret;
  }

  public int available() throws IOException {
    if(m_stringValue.length <= m_arrayOffset)
      return 0;

    String l_lastString = m_stringValue[m_stringValue.length - 1];
    // Chunks between the current one and the last are counted as m_chunkLength characters each;
    // for a lone fresh "TWFu" this gives 3*(0+4-0-4)/4 + 3 - 0 = 3.
    int l_remainingArrays = (m_stringValue.length - 1 - m_arrayOffset)*m_chunkLength;
    int l_lastTokenCount = 3;
    if(l_lastString.charAt(l_lastString.length() - 1) == '='){
      l_lastTokenCount--;
    }
    if(l_lastString.charAt(l_lastString.length() - 2) == '='){
      l_lastTokenCount--;
    }

    return (int)(3.0*(l_remainingArrays + l_lastString.length() - m_stringOffset - 4)/4.0)
        + l_lastTokenCount
        - m_tokenOffset;
  }

  private String[] m_stringValue;
  /**
   * Used only by available().
   */
  private int m_chunkLength;
  private int m_arrayOffset = 0;
  private int m_stringOffset = 0;
  private int m_tokenOffset = 0;

}
