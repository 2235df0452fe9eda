/*
 * Loads directory permission changes in bulk from a delimited text input, one action per data row.
 * loadData reads m_reader line by line, lets an optional header line remap the column indices, and
 * turns each row into a PermissionActionHandler through populate. Each handler is processed
 * against the shared m_context and then committed or rolled back on its own, so one bad row does
 * not undo the others. The column index fields are instance state that adjustColumns or
 * offsetColumnsInCaseOfAction change once, before any data row is parsed.
 */
package com.bridelin.storageServer.admin.bulkload;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.TransactionLimitExceededException;
import com.bridelin.storageServer.admin.PermissionActionHandler;

import java.io.IOException;

/**
 * Counts results in the m_successes and m_failures counters and logs each row with its line
 * number, reading input and writing changes only through m_reader and m_context.
 */
public class BulkPermissionLoader extends BulkLoader {

  /**
   * Only the first non-blank line is checked for a header. Every later line is handled as data, so
   * a second header line would fail as a data row.
   */
  protected void loadData() throws Exception {

      int l_lineNum = 0;
      // Created before the loop so the catch blocks can call getActionName even when populate
      // fails on the very first row.
      PermissionActionHandler l_permData = new PermissionActionHandler();

      try {
          String l_currentLine = "";
          // Skips leading blank lines and counts each one, so later log line numbers take them
          // into account.
          while ("".equals(l_currentLine)) {
              l_currentLine = m_reader.readLine();
              if ("".equals(l_currentLine))
                  l_lineNum++;
          }

          // An input that is empty or holds only blank lines ends the load with nothing processed
          // and no log lines.
          if (l_currentLine == null)
              return;
          String[] l_currentData = parseInputLine(l_currentLine, NUMBER_OF_COLUMNS);

          // With a header, the column positions come from the heading names. Without one, the
          // first line is itself data and the fixed default positions apply.
          if (isThisAHeaderLine(l_currentData)) {
              adjustColumns(l_currentData);
              // Clearing the line makes the loop read the next line instead of processing the
              // header as data. The header line is never counted in l_lineNum.
              l_currentLine = "";
          } else {
              // The line is left as it is, so the loop's first pass processes it as a data row.
              offsetColumnsInCaseOfAction();
          }

          // Leaves only when readLine returns null at end of input. A line set to "" means "read
          // the next line", which is how each processed row moves the loop forward.
          while (l_currentLine != null) {

              // A blank line read here adds one to l_lineNum. A non-blank line is counted at the
              // top of the try block that processes it.
              if ("".equals(l_currentLine)) {
                  l_currentLine = m_reader.readLine();
                  if ("".equals(l_currentLine))
                      l_lineNum++;
                  continue;
              }
              try {
                  l_lineNum++;

                  //get action and data row
                  l_currentData = parseInputLine(l_currentLine, NUMBER_OF_COLUMNS);
                  // Any parse or flag error thrown here skips process and commit, and is counted
                  // and logged in the Throwable handler below.
                  l_permData = populate(l_currentData);
                  //process action from context
                  l_permData.process(m_context);
                  //commit context
                  m_context.commitContext();
                  //log the action succeeded
                  m_successes++;
                  LogLine(4, l_lineNum, l_permData.getActionName(), "COMPLETED_SUCCESSFULLY");
                  l_currentLine = "";
              } catch (TransactionLimitExceededException l_ex) {
                  m_failures++;
                  // A transaction limit error gets its own message. Like any other failure, it is
                  // counted once and the row's work is rolled back.
                  LogLine(3, l_ex, l_lineNum, l_permData.getActionName(), "XM_MESSAGE_ERROR_TRANS_LIMIT_BULK");
                  m_context.rollbackContext();
                  l_currentLine = "";
              } catch (Throwable l_t) {
                  m_failures++;
                  LogLine(3, l_t, l_lineNum, l_permData.getActionName(), "FOLLOWING_ERROR_OCCURED");
                  m_context.rollbackContext();
                  l_currentLine = "";
              }
              finally {
                  // Always sets the line back to "" so the loop reads the next line, whichever
                  // branch ran.
                  l_currentLine = "";
              }
          }

      } catch (IOException l_ioe) {
          // A read error ends the load. Rows committed before it stay committed.
          LogError(l_ioe, "ERROR_READING_INPUT_FILE");
          return;
      } catch (BridelinException l_xe) {
          // A BridelinException reaching this point comes from outside the per-row try block, such
          // as from rollbackContext in a row's catch block or from the header handling.
          LogError(l_xe, "ERROR_DURING_ROLLBACK");
          return;
      } finally {
          // Runs on every exit, including normal end of input, so any uncommitted work left in
          // m_context is discarded.
          m_context.rollbackContext();
      }
  }

  /**
   * Builds one handler from a parsed row, using the column indices set up for this input. It
   * throws on the first flag cell that is neither Y nor N.
   */
  private PermissionActionHandler populate(String[] p_data) throws BridelinException {
      int l_action;
      // A global action applies to every row and ignores any action cell. Otherwise each row's
      // action column is looked up by name through getActionID.
      if (m_globalAction != null)
          l_action = m_globalAction.intValue();
      else
          l_action = Integer.valueOf(PermissionActionHandler.getActionID(p_data[COLUMN_ID_ACTION])).intValue();
      String l_fullPathName = p_data[COLUMN_ID_DIR_NAME];
      String l_virtualServerName = p_data[COLUMN_ID_DIR_VSERVER];
      String l_principalName = p_data[COLUMN_ID_PRINCIPAL_NAME];
      String l_principalLocation = p_data[COLUMN_ID_PRINCIPAL_LOCATION];
      String l_cascadeChar = p_data[COLUMN_ID_CASCADE]; //boolean
      String l_permRead = p_data[COLUMN_ID_READ]; //tri-state
      String l_permWrite = p_data[COLUMN_ID_WRITE];
      String l_permDelete = p_data[COLUMN_ID_DELETE];
      String l_permPerms = p_data[COLUMN_ID_ADMINISTER];
      String l_permIRead = p_data[COLUMN_ID_IREAD];
      String l_permIWrite = p_data[COLUMN_ID_IWRITE];
      String l_permIDelete = p_data[COLUMN_ID_IDELETE];
      String l_permIPerms = p_data[COLUMN_ID_IADMINISTER];
      // map the special public, authenticated and owner principals to their PUBLIC names

      if (l_principalName != null && l_principalLocation == null) {
          // Only a bare name without a location is mapped. A name that also carries a location is
          // passed through unchanged.
          if(PUBLIC_USER.equals(l_principalName)){
              l_principalName = "ALL_PRINCIPALS@PUBLIC";
          }else if(AUTHENTICATED_USERS.equals(l_principalName)){
              l_principalName = "AUTHENTICATED@PUBLIC";
          }else if(OWNER.equals(l_principalName)){
              l_principalName = "OWNER@PUBLIC";
          }
      }

      // Cascade is a plain boolean that defaults to false. The eight permission flags are
      // tri-state, and a null cell leaves the flag null rather than false.
      boolean l_cascade = false;
      Boolean l_read = null;
      Boolean l_write = null;
      Boolean l_delete = null;
      Boolean l_perms = null;
      Boolean l_iread = null;
      Boolean l_iwrite = null;
      Boolean l_idelete = null;
      Boolean l_iperms = null;

      // Matching ignores case, so "y" gives TRUE and "n" gives FALSE. Any other value, such as
      // "yes", throws a PlugInException whose message gets the allowed values from ARGS.
      if (l_permRead != null) {
          if (l_permRead.equalsIgnoreCase("Y"))
              l_read = Boolean.TRUE;
          else if (l_permRead.equalsIgnoreCase("N"))
              l_read = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":150  "+m_bun.getFormattedString("INVALID_READ_FLAG", ARGS));
      }

      if (l_permWrite != null) {
          if (l_permWrite.equalsIgnoreCase("Y"))
              l_write = Boolean.TRUE;
          else if (l_permWrite.equalsIgnoreCase("N"))
              l_write = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":163  "+m_bun.getFormattedString("INVALID_WRITE_FLAG", ARGS));
      }

      if (l_permDelete != null) {
          if (l_permDelete.equalsIgnoreCase("Y"))
              l_delete = Boolean.TRUE;
          else if (l_permDelete.equalsIgnoreCase("N"))
              l_delete = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":177  "+m_bun.getFormattedString("INVALID_DELETE_FLAG", ARGS));
      }

      if (l_permPerms != null) {
          if (l_permPerms.equalsIgnoreCase("Y"))
              l_perms = Boolean.TRUE;
          else if (l_permPerms.equalsIgnoreCase("N"))
              l_perms = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":191  "+m_bun.getFormattedString("INVALID_ADMIN_FLAG", ARGS));
      }

      if (l_permIRead != null) {
          if (l_permIRead.equalsIgnoreCase("Y"))
              l_iread = Boolean.TRUE;
          else if (l_permIRead.equalsIgnoreCase("N"))
              l_iread = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":205  "+m_bun.getFormattedString("INVALID_IN_READ_FLAG", ARGS));
      }

      if (l_permIWrite != null) {
          if (l_permIWrite.equalsIgnoreCase("Y"))
              l_iwrite = Boolean.TRUE;
          else if (l_permIWrite.equalsIgnoreCase("N"))
              l_iwrite = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":215  "+m_bun.getFormattedString("INVALID_IN_WRITE_FLAG", ARGS));
      }

      if (l_permIDelete != null) {
          if (l_permIDelete.equalsIgnoreCase("Y"))
              l_idelete = Boolean.TRUE;
          else if (l_permIDelete.equalsIgnoreCase("N"))
              l_idelete = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":232  "+m_bun.getFormattedString("INVALID_IN_DELETE_FLAG", ARGS));
      }

      if (l_permIPerms != null) {
          if (l_permIPerms.equalsIgnoreCase("Y"))
              l_iperms = Boolean.TRUE;
          else if (l_permIPerms.equalsIgnoreCase("N"))
              l_iperms = Boolean.FALSE;
          else
              throw new PlugInException(m_className+":245  "+m_bun.getFormattedString("INVALID_IN_ADMIN_FLAG", ARGS));
      }

      // Unlike the permission flags, a missing cascade cell stays false instead of null.
      if (l_cascadeChar != null) {
          if (l_cascadeChar.equalsIgnoreCase("Y"))
              l_cascade = true;
          else if (l_cascadeChar.equalsIgnoreCase("N"))
              l_cascade = false;
          else
              throw new PlugInException(m_className+":257  "+m_bun.getFormattedString("INVALID_CASCADE", ARGS));
      }

      // The arguments are passed in the constructor's order, with all eight flags after the
      // cascade value.
      return new PermissionActionHandler(l_action, l_fullPathName, l_virtualServerName, l_principalName, l_principalLocation, l_cascade, l_read, l_write, l_delete, l_perms, l_iread, l_iwrite, l_idelete, l_iperms);
  }

  /**
   * Sets each index to the position of its heading. A heading that is left out keeps its default
   * index, and a heading that appears twice ends up with its last position. An unknown heading
   * throws a PlugInException naming that heading.
   */
  private void adjustColumns(String[] p_data) throws BridelinException {
      // A null header row maps nothing and leaves every index at its default.
      int l_numCols = (p_data == null ? 0 : p_data.length);
      for (int i = 0; i < l_numCols; i++) {
          if (COLUMN_HEADING_ACTION.equals(p_data[i]))
              COLUMN_ID_ACTION = i;
          else if (COLUMN_HEADING_DIR_NAME.equals(p_data[i]))
              COLUMN_ID_DIR_NAME = i;
          else if (COLUMN_HEADING_DIR_VSERVER.equals(p_data[i]))
              COLUMN_ID_DIR_VSERVER = i;
          else if (COLUMN_HEADING_PRINCIPAL_NAME.equals(p_data[i]))
              COLUMN_ID_PRINCIPAL_NAME = i;
          else if (COLUMN_HEADING_PRINCIPAL_LOCATION.equals(p_data[i]))
              COLUMN_ID_PRINCIPAL_LOCATION = i;
          else if (COLUMN_HEADING_CASCADE.equals(p_data[i]))
              COLUMN_ID_CASCADE = i;
          else if (COLUMN_HEADING_READ.equals(p_data[i]))
              COLUMN_ID_READ = i;
          else if (COLUMN_HEADING_WRITE.equals(p_data[i]))
              COLUMN_ID_WRITE = i;
          else if (COLUMN_HEADING_DELETE.equals(p_data[i]))
              COLUMN_ID_DELETE = i;
          else if (COLUMN_HEADING_ADMINISTER.equals(p_data[i]))
              COLUMN_ID_ADMINISTER = i;
          else if (COLUMN_HEADING_IREAD.equals(p_data[i]))
              COLUMN_ID_IREAD = i;
          else if (COLUMN_HEADING_IWRITE.equals(p_data[i]))
              COLUMN_ID_IWRITE = i;
          else if (COLUMN_HEADING_IDELETE.equals(p_data[i]))
              COLUMN_ID_IDELETE = i;
          else if (COLUMN_HEADING_IADMINISTER.equals(p_data[i]))
              COLUMN_ID_IADMINISTER = i;
          else
              throw new PlugInException(m_className+":313  "+m_bun.getFormattedString("COLUMN_UNSPECIFIED", p_data[i]));
      }
  }

  /**
   * Without a global action, each data row starts with an action cell, so every other index moves
   * right by one. For example, the directory name goes from 0 to 1 and the last flag from 12 to
   * 13. It is called only when there is no header, since a header sets the positions directly.
   */
  private void offsetColumnsInCaseOfAction() {
      if (m_globalAction == null) {
          //offset because of action id column
          COLUMN_ID_DIR_NAME++;
          COLUMN_ID_DIR_VSERVER++;
          COLUMN_ID_PRINCIPAL_NAME++;
          COLUMN_ID_PRINCIPAL_LOCATION++;
          COLUMN_ID_CASCADE++;
          COLUMN_ID_READ++;
          COLUMN_ID_WRITE++;
          COLUMN_ID_DELETE++;
          COLUMN_ID_ADMINISTER++;
          COLUMN_ID_IREAD++;
          COLUMN_ID_IWRITE++;
          COLUMN_ID_IDELETE++;
          COLUMN_ID_IADMINISTER++;
      }
  }


  /**
   * Supplies the allowed values "Y" and "N" as the format arguments for every invalid-flag message
   * in populate.
   */
  private static String[] initArgs() {
      String[] l_args = new String[2];
      l_args[0] = "Y";
      l_args[1] = "N";
      return l_args;
  }

  //error message params
  private static String[] ARGS = initArgs();

  // recognized column headings in the input csv file.
  private static String COLUMN_HEADING_DIR_NAME = "XY_DIR_NAME";
  /**
   * Heading names are matched exactly, including case, by adjustColumns.
   */
  private static String COLUMN_HEADING_DIR_VSERVER = "XY_DIR_VSERVER";
  private static String COLUMN_HEADING_PRINCIPAL_NAME = "XY_PRINCIPAL_NAME";
  private static String COLUMN_HEADING_PRINCIPAL_LOCATION = "XY_PRINCIPAL_LOCATION";
  private static String COLUMN_HEADING_CASCADE = "XY_CASCADE";
  private static String COLUMN_HEADING_READ = "XY_READ";
  private static String COLUMN_HEADING_WRITE = "XY_WRITE";
  private static String COLUMN_HEADING_DELETE = "XY_DELETE";
  private static String COLUMN_HEADING_ADMINISTER = "XY_ADMINISTER";
  private static String COLUMN_HEADING_IREAD = "XY_IREAD";
  private static String COLUMN_HEADING_IWRITE = "XY_IWRITE";
  private static String COLUMN_HEADING_IDELETE = "XY_IDELETE";
  private static String COLUMN_HEADING_IADMINISTER = "XY_IADMINISTER";

  //indices to arrays
  private int COLUMN_ID_DIR_NAME = 0;
  /**
   * These are instance fields holding default positions for a headerless file with a global
   * action. adjustColumns or offsetColumnsInCaseOfAction change them before any data row is read.
   */
  private int COLUMN_ID_DIR_VSERVER = 1;
  private int COLUMN_ID_PRINCIPAL_NAME = 2;
  private int COLUMN_ID_PRINCIPAL_LOCATION = 3;
  private int COLUMN_ID_CASCADE = 4;
  private int COLUMN_ID_READ = 5;
  private int COLUMN_ID_WRITE = 6;
  private int COLUMN_ID_DELETE = 7;
  private int COLUMN_ID_ADMINISTER = 8;
  private int COLUMN_ID_IREAD = 9;
  private int COLUMN_ID_IWRITE = 10;
  private int COLUMN_ID_IDELETE = 11;
  private int COLUMN_ID_IADMINISTER = 12;

  /**
   * Passed to parseInputLine for every line, whether it is a header or data and whatever the
   * header says.
   */
  private static int NUMBER_OF_COLUMNS = 13;
  /**
   * Used as the prefix of every PlugInException message thrown in this class.
   */
  private String m_className = "com.bridelin.storageServer.admin.bulkload.BulkPermissionLoader";

  // adds a version for detection of changes
  static
  {
      // Registers this class's version string with ClassVersionCache when the class is loaded.
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/bulkload/BulkPermissionLoader.java#34 $");
  }
}
