/*
 * Holds one static helper, makeSafe, that copies a string character by character into a new
 * buffer, applying the substitutions and escapes described on the method.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

public class DBUtil {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/DBUtil.java#16 $");
  }

  // Turns '?' into '_' and escapes '_'; a backslash makes the next character literal.
  public static String makeSafe(String p_string){
    char l_chars[] = p_string.toCharArray();
    StringBuffer l_return = new StringBuffer();

    for(int i = 0; i < l_chars.length; i++){
      if(l_chars[i] == '?'){
        l_return.append('_');
      }
      else if(l_chars[i] == '_'){
        l_return.append("\\_");
      }
      else if(l_chars[i] == '\\'){
        // "\?" becomes a plain '?', with the backslash dropped. Any other escaped character keeps
        // its backslash, so "a\_b" stays "a\_b".
        if(l_chars[i + 1] == '?'){
          l_return.append('?');
        }
        else{
          l_return.append('\\');
          l_return.append(l_chars[i + 1]);
        }
        // Skips the escaped character so it is not rewritten again; "x?_" becomes "x_\_".
        i++;
      }
      else{
        l_return.append(l_chars[i]);
      }
    }

    return l_return.toString();
  }

}
