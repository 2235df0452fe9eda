package blackboard.platform.alignments;

import blackboard.persist.Id;

/**
 * Keeps the alignments (links of course content to standards or goals) in step with course content;
 * provided by the module that owns alignments, as an extension of {@link #EXTENSION_POINT}.
 */
public interface AlignableContentLifecycleManager
{
  /**
   * The key under which the extension registry finds the implementation. Changing it cuts off
   * existing implementations.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.alignableContentLifecycleManager";

  /**
   * After a copy into the course, resolves alignments that still refer to source content by
   * external reference, dropping those that cannot be resolved.
   */
  void cleanAlignmentsToExtRef( Id courseId );
}
