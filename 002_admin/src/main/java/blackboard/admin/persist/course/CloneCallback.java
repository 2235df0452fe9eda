/*
 * Defines a callback hook for course copy, keyed by named stages. Stage is a BbEnum whose
 * constants each carry an external string. An implementation's callback receives the current
 * Stage, a string it is given without interpretation, and the source course key as a long.
 */
package blackboard.admin.persist.course;

import blackboard.base.BbEnum;
import blackboard.platform.api.PublicAPI;

/**
 * Allows for custom callbacks in the copy so that some operations can be
 * suspended.
 *
 */
@PublicAPI
public interface CloneCallback
{
  //abstraction to allow multiple copy stages (and filtering them)
  public static class Stage extends BbEnum
  {
    /**
     * Fixed serialization version for Stage, so serialized Stage values stay readable while it is
     * unchanged.
     */
    static final long serialVersionUID = 1;

    /**
     * Protected, so new stages can only be created here or in subclasses; each one hands its
     * string to BbEnum.
     */
    protected Stage(String enumString)
    {
      super(enumString);
    }

    /**
     * Many strings equal those of the same-named CloneConfig.Area constants, such as "ASSESSMENT".
     */
    static public final Stage ASSESSMENT = new Stage("ASSESSMENT");
    static public final Stage CATEGORY_MEMBERSHIP = new Stage("CATEGORY_MEMBERSHIP");
    static public final Stage ANNOUNCEMENT = new Stage("ANNOUNCEMENT");
    static public final Stage CALENDAR = new Stage("CALENDAR");
    static public final Stage RUBRIC = new Stage("RUBRIC");
    static public final Stage SETTING = new Stage("SETTING");
    static public final Stage STD_ALIGNMENT = new Stage("STD_ALIGNMENT");
    static public final Stage CONTENT = new Stage("CONTENT");
    static public final Stage CONTENT_TOC = new Stage("CONTENT_TOC");
    static public final Stage COURSE_TOC = new Stage("COURSE_TOC");
    static public final Stage COURSE_TOC_REORDERING = new Stage("COURSE_TOC_REORDERING");
    /**
     * BbEnum holds the string passed in, not the field name, and here they differ:
     * STAFF_INFORMATION is "STAFFINFORMATION".
     */
    static public final Stage STAFF_INFORMATION = new Stage("STAFFINFORMATION");
    static public final Stage DISCUSSION_BOARD = new Stage("DISCUSSIONBOARD");
    static public final Stage EARLY_WARNING_SYSTEM = new Stage("EARLY_WARNING_SYSTEM");
    static public final Stage GLOSSARY = new Stage("GLOSSARY");
    static public final Stage GROUP = new Stage("GROUP");
    static public final Stage GRADEBOOK = new Stage("GRADEBOOK");
    static public final Stage MEMBERSHIP = new Stage("MEMBERSHIP");
    static public final Stage AVAILABILITY_RULE = new Stage("AVAILABILITY_RULE");
    static public final Stage LINK = new Stage("LINK");
    /**
     * LOAD_ID_MAP's string is "LOAD_MAP", so lookups by external string must use that value.
     */
    static public final Stage LOAD_ID_MAP = new Stage("LOAD_MAP");
    static public final Stage CONTENT_TRANSLATION = new Stage("CONTENT_TRANSLATION");
    static public final Stage RECONCILIATION = new Stage("RECONCILIATION");
    /**
     * TASK is "TASKS", matching CloneConfig.Area.TASK rather than the field name.
     */
    static public final Stage TASK = new Stage("TASKS");
    static public final Stage CHAT_ARCHIVE = new Stage("CHATARCHIVE");
    static public final Stage CHAT_SESSION = new Stage("CHATSESSION");
    static public final Stage DISCUSSION_BOARD_ARCHIVE = new Stage("DISCUSSIONBOARDARCHIVE");
    static public final Stage DROP_BOX = new Stage("DROPBOX");
    static public final Stage BLOG = new Stage("BLOG");
    static public final Stage JOURNAL = new Stage("JOURNAL");
    static public final Stage COURSE_STATISTICS = new Stage("COURSESTATISTICS");
    /**
     * FILE_COPY, COURSE_CORRECTION and COURSE_MODULE_PAGE have no CloneConfig.Area of the same
     * name.
     */
    static public final Stage FILE_COPY = new Stage("FILE_COPY");
    static public final Stage COURSE_CORRECTION = new Stage("COURSE_CORRECTION");
    static public final Stage COURSE_MODULE_PAGE = new Stage("COURSE_MODULE_PAGE");
    // final stage of the copy
    static public final Stage TERMINUS = new Stage("TERMINUS");
    }

    /**
     * A callback for the import process.  The current Stage and an
     * uninterpreted string will be passed in
     *
     * @param current
     * @param uninterpreted
     */
    public void callback(Stage current, String uninterpreted, long sourceCourseKey);
}
