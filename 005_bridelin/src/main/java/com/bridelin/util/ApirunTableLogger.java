/*
 * Writes messages through a wrapped ApirunLogger, formatting some lines as table rows made of "
 * cell |" segments. logTableHeader records a minimum width per column from the map values, in the
 * map's iteration order. logTableRow then pads each cell to the width at the same index. Plain
 * messages pass straight through.
 */
package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.util.api.ApirunLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Simple logger that formats like a table
 */
public class ApirunTableLogger implements ReindexingLogger {
  static {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/ApirunTableLogger.java#1 $");
  }

  public ApirunTableLogger(ApirunLogger p_logger) {
    m_logger = p_logger;
  }

  public void log(String p_msg) {
    m_logger.log(p_msg);
  }
  
  public void logToConsole(String p_msg) {
    m_logger.logToConsole(p_msg);
  }
  
  public void logTableRow(List<String> p_row) {
    int i = 0;
    StringBuffer l_sb = new StringBuffer();
    for (String l_str : p_row) {
      // Cells beyond the header's column count, or all cells when no header has been logged, are
      // left unpadded.
      if (m_tableHeaderMinLenghts != null && m_tableHeaderMinLenghts.size() > i) {
        // rightPad only lengthens a value, so a cell longer than its width is written in full.
        l_str = StringUtils.rightPad(l_str, m_tableHeaderMinLenghts.get(i));
      }
      l_sb.append(createTableCell(l_str));
      i++;
    }
    m_logger.log(l_sb.toString());
  }

  public void logTableHeader(Map<String, Integer> p_header) {
    m_tableHeaderMinLenghts = new ArrayList<Integer>();
    StringBuffer l_sb = new StringBuffer();
    // Widths are paired with row columns by position, so the map's key order decides which width
    // goes with which column.
    for (String l_title : p_header.keySet()) {
      int l_minLength = p_header.get(l_title);
      m_tableHeaderMinLenghts.add(p_header.get(l_title));
      l_sb.append(createTableCell(StringUtils.rightPad(l_title, l_minLength)));
    }
    m_logger.log(l_sb.toString());
  }

  protected String formatMessage(String p_msg) {
    return p_msg;
  }
  
  private String createTableCell(String p_str) {
    // A null cell prints as blank, and "abc" becomes " abc |".
    p_str = (p_str == null ? "" : p_str);
    return " " + p_str + " |";
  }

  private List<Integer> m_tableHeaderMinLenghts;
  private final ApirunLogger m_logger;
}
