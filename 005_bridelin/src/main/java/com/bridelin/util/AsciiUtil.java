package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.nio.charset.StandardCharsets;

/**
 * Utility to check if a string is made of ASCII characters
 */
public class AsciiUtil {
  /**
   * Returns true if the given string contains only ASCII characters
   * @param p_str - string to check for ascii compliance
   * @return boolean true if string is only ascii, false if not
   */
  public static boolean isAscii(String p_str) {
    // UTF-8 encodes non-ASCII characters in two or more bytes, so the byte count equals the char
    // count only when every char is ASCII. A null string throws.
    byte[] l_bytes = p_str.getBytes(StandardCharsets.UTF_8);
    return l_bytes.length == p_str.length();
  }

  /*
   * Disallow instantiation
   */
  private AsciiUtil() {}
  
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/AsciiUtil.java#14 $");
  }
}
