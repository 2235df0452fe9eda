package blackboard.persist.content.impl;

import blackboard.data.content.BlankPage;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.content.CourseLink;
import blackboard.data.content.Lesson;
import blackboard.data.content.LessonPlan;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.ExtendedDataSimpleMapping;
import blackboard.persist.impl.mapping.FormattedTextMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps Content fields to columns of course_contents. ContentStatus is worked out per user when
 * loading and has no column.
 */
public class ContentDbMap
{
  /**
   * Rows are turned into objects through this override, so each row becomes the subclass that its
   * handler and flags call for, not a plain Content.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap(Content.class, "course_contents")
  {
    @Override
    public Object newObjectInstance(ResultSet rst, String strTableAlias) throws PersistenceException, SQLException
    {
      // These three columns are read by their mapping names before any field is set. Renaming the
      // ContentHandler, IsLesson or IsFolder mappings would break the choice of subclass.
      return newContent((String) getMapping("ContentHandler").unmarshall(null, rst, strTableAlias),
                        getMapping("IsLesson").unmarshall(null, rst, strTableAlias),
                        getMapping("IsFolder").unmarshall(null, rst, strTableAlias));
    }
  };

  /** The data class that a row's content handler and flags call for: the class whose constructor sets them. */
  private static Content newContent(String handler, Object isLesson, Object isFolder)
  {
    // Handler checks come before the flags, so a row with a lesson plan handle and lesson_ind set
    // still becomes a LessonPlan. A null handler matches no handle and falls through to the flags.
    if (ContentHandlerInfo.LessonPlan.getHandle().equals(handler))
    {
      return new LessonPlan();
    }
    if (ContentHandlerInfo.CourseLink.getHandle().equals(handler))
    {
      return new CourseLink();
    }
    if (ContentHandlerInfo.BlankPage.getHandle().equals(handler))
    {
      return new BlankPage();
    }
    // A null flag counts as unset. The lesson test comes before the folder test, so a row with
    // both lesson_ind and folder_ind set becomes a Lesson.
    if (ContentHandlerInfo.LearningUnit.getHandle().equals(handler) || Boolean.TRUE.equals(isLesson))
    {
      return new Lesson();
    }
    return Boolean.TRUE.equals(isFolder) ? new ContentFolder() : new Content();
  }

  static
  {
    // The key is the only OUTPUT mapping and the only one whose last flag is true.
    MAP.addMapping(new IdMapping("id", Content.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // The two dates are never INPUT, so values set on the object are not sent through these
    // mappings.
    MAP.addMapping(new CalendarMapping("createdDate", "dtcreated", Use.NONE, Use.NONE, false));
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ParentId", Content.DATA_TYPE, "parent_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("TitleColor", "title_color", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new FormattedTextMapping("Body", "main_data", "text_format_type", Use.INPUT, Use.INPUT, false,
                                            true, true));
    // newObjectInstance reads this mapping by name.
    MAP.addMapping(new StringMapping("ContentHandler", "cnthndlr_handle", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Url", "web_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("LinkTargetIconUrl", "link_target_icon_url", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("OfflineName", "offline_name", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("OfflinePath", "offline_path", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("StartDate", "start_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new CalendarMapping("EndDate", "end_date", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new LongMapping("DataVersion", "data_version", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowGuests", "allow_guest_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("AllowObservers", "allow_observer_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsDescribed", "described_ind", Use.INPUT, Use.INPUT, false));
    // newObjectInstance reads this flag by name to pick ContentFolder.
    MAP.addMapping(new BooleanMapping("IsFolder", "folder_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsFromCartridge", "cartridge_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsGroupContent", "group_content_ind", Use.INPUT, Use.INPUT, false));
    // newObjectInstance reads this flag by name to pick Lesson.
    MAP.addMapping(new BooleanMapping("IsLesson", "lesson_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsReviewable", "reviewable_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSampleContent", "sample_content_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsSequential", "sequential_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsTracked", "tracking_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("LaunchInNewWindow", "new_window_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new ExtendedDataSimpleMapping("ExtendedData", "extended_data", Use.INPUT, Use.INPUT));

    // view_mode holds the one-letter codes also written directly by the view mode update
    // (T, I, X).
    BbEnumMapping viewMode = new BbEnumMapping("ViewMode", "view_mode", Use.INPUT, Use.INPUT, false);
    viewMode.bind(Content.ContentView.TEXT_ONLY, "T");
    viewMode.bind(Content.ContentView.ICON_ONLY, "I");
    viewMode.bind(Content.ContentView.TEXT_ICON_ONLY, "X");
    // The view mode falls back on DEFAULT.
    viewMode.setDefault(Content.ContentView.DEFAULT);
    MAP.addMapping(viewMode);

    BbEnumMapping renderType = new BbEnumMapping("RenderType", "render_type", Use.INPUT, Use.INPUT, false);
    // Every RenderType is bound under its own field name, so a new value needs no change here.
    for (Content.RenderType type : Content.RenderType.getValues())
    {
      renderType.bind(type, type.toFieldName());
    }
    renderType.setDefault(Content.RenderType.DEFAULT);
    MAP.addMapping(renderType);
  }
}
