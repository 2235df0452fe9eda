package blackboard.cms.bridelin;

import com.bridelin.storageServer.api.FileSystemUtil;

/**
 * String helpers for document server paths and entry names.
 */
public class BridelinUtil
{
  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private BridelinUtil()
  {
  }

  /**
   * Collapses each run of slashes into one, so "/a//b///c" becomes "/a/b/c".
   */
  public static String removeExtraSlashes(String path)
  {
    // A null path gives null. A single slash, or a path without slashes, comes back unchanged.
    return path == null ? null : path.replaceAll("/{2,}", "/");
  }

  /**
   * Removes the characters the document server does not accept in an entry name (such as / \ : *
   * ? " < > | and control characters).
   */
  public static String removeIllegalFilenameChars(String name)
  {
    return FileSystemUtil.removeInvalidEntryNameCharacters(name);
  }
}
