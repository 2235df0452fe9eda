package blackboard.admin.data;

import blackboard.util.UuidFactory;

/**
 * A snapshot session opened outside of a data source session, such as for a clone or a content
 * copy; it is named by a generated id.
 */
public class TemporarySnapshotSession
{
  public static String generateSnapshotSessionId()
  {
    // A new UUID on every call, so a caller must keep the id to refer to the same session again.
    return UuidFactory.createUuid();
  }
}
