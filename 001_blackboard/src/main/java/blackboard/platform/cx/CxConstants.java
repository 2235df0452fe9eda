/*
 * Holds one shared constant, the directory name "archive".
 */
package blackboard.platform.cx;

public class CxConstants
{
  //--------------------------------------------------------------------
  // Static Data Members
  //--------------------------------------------------------------------
  public final static String ARCHIVE_DIR = "archive";
}
