package blackboard.platform.plugin;

import blackboard.platform.api.PublicAPI;

/**
 * The content handlers built into the platform, with the handle stored on content items of each
 * type.
 */
@PublicAPI
public enum ContentHandlerInfo
{
  ContentFile("resource/x-bb-document"),
  BlankPage("resource/x-bb-blankpage"),
  LearningUnit("resource/x-bb-lesson"),
  LessonPlan("resource/x-bb-lessonplan"),
  CourseLink("resource/x-bb-courselink"),
  Syllabus("resource/x-bb-syllabus"),
  Assignment("resource/x-bb-assignment"),
  Test("resource/x-bb-asmt-test-link"),
  Survey("resource/x-bb-asmt-survey-link"),
  BasicLTI("resource/x-bb-blti-link"),
  Audio("resource/x-bb-audio"),
  Video("resource/x-bb-video"),
  Chat("resource/x-bb-chat"),
  IMS("resource/x-bb-imscp"),
  NLN("resource/x-bb-nln"),
  Scorm("resource/x-bb-scorm"),
  RusticiScorm("resource/x-plugin-scormengine"),
  SafeAssign("resource/x-bb-safeassign");

  /**
   * Fixed at build time and unique per constant, so fromHandle finds at most one.
   */
  private final String _handle;

  private ContentHandlerInfo(String handle)
  {
    _handle = handle;
  }

  public String getHandle()
  {
    return _handle;
  }

  /** @return the built-in handler with the given handle, or null */
  public static ContentHandlerInfo fromHandle(String handle)
  {
    // A linear scan over the constants. The match is exact and case-sensitive.
    for (ContentHandlerInfo info : values())
    {
      // A null handle matches nothing, so the method returns null instead of throwing.
      if (info._handle.equals(handle))
      {
        return info;
      }
    }
    return null;
  }
}
