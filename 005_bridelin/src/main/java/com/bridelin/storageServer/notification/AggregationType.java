/*
 * Defines the aggregation kinds as integer constants and converts between each constant and its
 * database string through one array indexed by the constant. Because the constant is used as the
 * array index, the constants must run from 0 with no gaps; the static block fills the array in
 * that order.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Kinds of notification aggregation and their database names.
 */
public abstract class AggregationType {
  // These must be allocated starting at 0.
  public static final int NO_AGGREGATION = 0;
  public static final int PER_RESOURCE_AGGREGATION = 1;
  public static final int MULTI_RESOURCE_AGGREGATION = 2;
  /**
   * Never throws: an out-of-range value such as 3 or -1 makes dbFromEnum throw, and this returns
   * "UNKNOWN-AGGREGATION-TYPE" instead.
   */
  public static String toString(final int p_aggregationType) {
    try {
      return dbFromEnum(p_aggregationType);
    } catch (Exception l_e) {
      return "UNKNOWN-AGGREGATION-TYPE";
    }
  }
  protected static String dbFromEnum(final int p_aggregationType) {
    if (p_aggregationType < 0 || p_aggregationType >= m_dbEnum.length) {
      throw new IllegalArgumentException("AggregationType:58");
    }
    return m_dbEnum[p_aggregationType];
  }
  /**
   * Linear search that returns the array index, so "PER" gives 1; a string with no match throws
   * IllegalArgumentException, and a null argument throws NullPointerException from equals.
   */
  protected static int enumFromDB(final String p_aggregationType) {
    for (int i = 0; i < m_dbEnum.length; ++i) {
      if (p_aggregationType.equals(m_dbEnum[i])) {
        return i;
      }
    }
    throw new IllegalArgumentException("AggregationType:67");
  }
  private static final String[] m_dbEnum;
  static{
	  ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/AggregationType.java,v 51.1 2005/11/15 02:06:50 cdeveloper Exp $");
	  // The running counter n checks that exactly as many names were stored as the array holds; a
	  // mismatch throws and fails class initialisation.
	  m_dbEnum = new String[3];
	  int n = 0;
	  m_dbEnum[n++] = "NONE";
	  m_dbEnum[n++] = "PER";
	  m_dbEnum[n++] = "MULT";
	  if (m_dbEnum.length != n) {
		  throw new IllegalArgumentException("AggregationType:83");
	  }
  }
  
  private AggregationType() { }

}
