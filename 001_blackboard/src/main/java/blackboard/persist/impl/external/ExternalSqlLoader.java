package blackboard.persist.impl.external;

/**
 * Resource names of external SQL templates: "&lt;file&gt;/&lt;query&gt;", where the file part is
 * the path of the template file and the query part names the template in it.
 */
public final class ExternalSqlLoader
{
  private static final char SEPARATOR = '/';

  private ExternalSqlLoader()
  {
  }

  /** @return the file part of the resource name, or null if it has none. */
  public static String getFileComponent(String resourceName)
  {
    // The last separator splits the name, so the file part may itself contain '/'. For "a/b/q" the
    // file part is "a/b".
    int pos = resourceName == null ? -1 : resourceName.lastIndexOf(SEPARATOR);
    return pos < 0 ? null : resourceName.substring(0, pos);
  }

  /** @return the resource name of the query in the file. */
  public static String createResourceName(String fileComponent, String queryName)
  {
    // The inverse of getFileComponent. With no file part, the query name stands alone.
    return fileComponent == null ? queryName : fileComponent + SEPARATOR + queryName;
  }
}
