package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.installer.util.BlowfishCBC;

import java.nio.charset.StandardCharsets;

public class DatabasePasswordUtil {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/DatabasePasswordUtil.java#14 $");
  }
  
  /**
   * Gets a decrypted password from a hex string
   * 
   * @param p_hexPassword - a hex string representing the database encrypted password
   * @return String - the plain text password
   * @throws Exception
   */
  public static String decryptHexPassword(String p_hexPassword) throws Exception {
    // Throws if the hex string is malformed.
    byte[] l_encryptedPassword = Hex.hexToBytes(p_hexPassword);
    return decryptPassword(l_encryptedPassword);
  }

  /**
   * Decrypts an encrypted database password
   * 
   * @param p_password - byte array representing the database encrypted password
   * @return String - the plain text password
   */
  public static String decryptPassword(byte[] p_password) {
    byte[] l_decryptedPassword = new byte[p_password.length]; 
    BlowfishCBC l_bfcbc = getBlowfishCBC();
    
    // Decrypts the whole buffer, so the input length must be a multiple of 8, the Blowfish block
    // size.
    l_bfcbc.decrypt(p_password, 0, l_decryptedPassword, 0, l_decryptedPassword.length);
    
    // trim() removes the zero padding added by encryptPassword. It also strips leading or trailing
    // whitespace and control characters from the password itself.
    return new String(l_decryptedPassword, StandardCharsets.UTF_8).trim();
  }

  /**
   * Encrypts a password to be put in the database
   * 
   * @param p_password - plain text password
   * @return byte array representing the encrypted password
   */
  public static byte[] encryptPassword(String p_password) {
    byte[] l_buf = p_password.getBytes(StandardCharsets.UTF_8);
    int l_len = l_buf.length;

    /*
     * Blowfish works on 8-byte blocks, so the buffer must be a multiple of 8.
     * If it is not (or is empty), round the length down to a multiple of 8
     * (mask off the 3 low bits), add one block and pad with zero bytes.
     */
    if ((l_len & 7) != 0 || l_len == 0) {
      // Worked example: 5 bytes become (5 & ~7) + 8 = 8 bytes, 13 bytes become 16, and an empty
      // password becomes one all-zero block.
      l_buf = new byte[(l_len & ~7) + 8];

      System.arraycopy(p_password.getBytes(StandardCharsets.UTF_8), 0, l_buf, 0, l_len);
      for (int i = l_len; i < l_buf.length; i++) {
        l_buf[i] = 0;
      }
      l_len = l_buf.length;
    }
      
    byte[] l_password = new byte[l_len];
    BlowfishCBC l_bfcbc = getBlowfishCBC();
    l_bfcbc.encrypt(l_buf, 0, l_password, 0, l_len);
    
    return l_password;
  }

  private static BlowfishCBC getBlowfishCBC() {
    // A new cipher is built on every call so that each encrypt or decrypt starts from the same IV.
    // Encrypting and decrypting must use identical key and IV values, otherwise stored passwords
    // can no longer be read.
    BlowfishCBC l_bfcbc = new BlowfishCBC(m_bk, 0, m_bk.length, m_biv);
    l_bfcbc.setCBCIV(m_biv); 
    
    return l_bfcbc;
  }
  
  // placeholder key
  private static final byte[] m_bk = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,
                                                0x00,0x00,0x00,0x00,0x00,0x00,
                                                0x00,0x00,0x00,0x00};
  private static final long m_biv = 3404444586866425547L;
 
}
