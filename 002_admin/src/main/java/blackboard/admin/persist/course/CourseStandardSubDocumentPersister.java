package blackboard.admin.persist.course;

import blackboard.admin.data.course.CourseStandardSubDocument;
import blackboard.admin.snapshot.persist.SnapshotPersister;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

/**
 * Snapshot persister of the associations between courses and standard sub-documents.
 */
@PublicAPI
public interface CourseStandardSubDocumentPersister extends Persister, SnapshotPersister<CourseStandardSubDocument>
{
  /**
   * Registration key of this persister. Lookups made with any other string find nothing under it.
   */
  public static final String TYPE = "CourseStandardSubDocumentPersister";
}
