package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * <p>
 * This class helps with formatting BigDecimal type values
 * </p>
 */

public class BigDecimalValueParser {

  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/BigDecimalValueParser.java#5 $");
  }

  /**
   * Every normalized value carries 15 digits after the decimal point. Fewer digits are
   * zero-filled, and more are rounded half-up.
   */
  private static final int BIG_DECIMAL_SCALE = 15;

  /**
   * Normalizes a BigDecimal value to a scale of BIG_DECIMAL_SCALE digits. 
   * @param p_original - the value to normalize 
   * @return BigDecimal
   */
  public static BigDecimal normalize(BigDecimal p_original) {
    return p_original.setScale(BIG_DECIMAL_SCALE, RoundingMode.HALF_UP);
  }
  /**
   * Normalizes a BigDecimal values to a scale of BIG_DECIMAL_SCALE digits. 
   * @param p_originals - the values to normalize 
   * @return BigDecimal
   */
  public static BigDecimal[] normalize(BigDecimal[] p_originals) {
    for (int i = 0; i < p_originals.length; i++) {
      // Normalizes the array in place and returns that same array.
      p_originals[i] = normalize(p_originals[i]);
    }
    return p_originals;
  }
  /**
   * Normalizes the string value of a BigDecimal value to a scale of BIG_DECIMAL_SCALE digits. 
   * 
   * @param p_original - the value to normalize 
   * @return BigDecimal
   */
  public static BigDecimal normalizefromString(String p_original) {
    // Throws NumberFormatException if the string is not a valid decimal.
    return normalize(new BigDecimal(p_original));
  }
  
  /**
   * Gets the String representing the BigDecimal value passed,
   * normalized and without trailing zeros.
   * 
   * @param p_bigDecimal - BigDecimal that will be turned into a String value.
   * @return The String value for BigDecimal
   */
  public static String getBigDecimalStringValue(BigDecimal p_bigDecimal) {
    // Worked example: 1.50 normalizes to 1.500000000000000, and stripping zeros gives "1.5".
    // toPlainString avoids exponent notation for values such as 100.
    return normalize(p_bigDecimal).stripTrailingZeros().toPlainString();
  }
 
}
