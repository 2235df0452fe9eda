package blackboard.persist.gradebook.impl;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Attempt;
import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.data.gradebook.impl.GradeBookSettings;
import blackboard.data.gradebook.impl.IAttempt;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FloatMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.PositionMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.gradebook2.ReconciliationMode;

/**
 * Maps the grade center objects of the course tools to the grade center tables: gradable items
 * (OutcomeDefinition) to gradebook_main, grades (Outcome) to gradebook_grade, attempts to attempt,
 * attempt files to attempt_files and the course settings to gradebook_settings.
 */
public class GradebookDbMaps
{
  /**
   * The maps are created in these field initializers, which run before the static block below, so
   * none is null when it fills them.
   */
  public static final DbObjectMap OUTCOME_DEFINITION_MAP = new DbBbObjectMap(OutcomeDefinition.class,
                                                                             "gradebook_main");
  public static final DbObjectMap OUTCOME_MAP = new DbBbObjectMap(Outcome.class, "gradebook_grade");
  public static final DbObjectMap ATTEMPT_MAP = new DbBbObjectMap(Attempt.class, "attempt");
  public static final DbObjectMap ATTEMPT_FILE_MAP = new DbBbObjectMap(AttemptFile.class, "attempt_files");
  public static final DbObjectMap SETTINGS_MAP = new DbBbObjectMap(GradeBookSettings.class, "gradebook_settings");

  /**
   * One local variable is reused for each map in turn. A mapping added after a reassignment lands
   * in the map named last.
   */
  static
  {
    DbObjectMap map = OUTCOME_DEFINITION_MAP;
    // Each map's key is produced on insert and read back into the object, never written from it.
    map.addMapping(new IdMapping("id", OutcomeDefinition.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new IdMapping("ContentId", Content.DATA_TYPE, "course_contents_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new IdMapping("GradebookTypeId", OutcomeDefinition.DATA_TYPE, "gradebook_type_pk1", Use.INPUT,
                                 Use.INPUT, false));
    map.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Description", "description", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("ScoreProviderHandle", "score_provider_handle", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("LinkId", "linkrefid", Use.INPUT, Use.INPUT, false));
    map.addMapping(new FloatMapping("Possible", "possible", Use.INPUT, Use.INPUT, false));
    map.addMapping(new FloatMapping("Weight", "weight", Use.INPUT, Use.INPUT, false));
    map.addMapping(new PositionMapping("Position", "position", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsVisible", "visible_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsScorable", "scorable_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsCalculated", "calculated_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IgnoreUnscoredAttempts", "ignore_unscored_ind", Use.INPUT, Use.INPUT, false));

    map = OUTCOME_MAP;
    map.addMapping(new IdMapping("id", Outcome.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // A grade ties one gradable item to one course membership.
    map.addMapping(new IdMapping("OutcomeDefinitionId", OutcomeDefinition.DATA_TYPE, "gradebook_main_pk1", Use.INPUT,
                                 Use.INPUT, false));
    map.addMapping(new IdMapping("CourseMembershipId", CourseMembership.DATA_TYPE, "course_users_pk1", Use.INPUT,
                                 Use.INPUT, false));
    // These columns hold the manually entered grade and score.
    map.addMapping(new StringMapping("Grade", "manual_grade", Use.INPUT, Use.INPUT, false));
    map.addMapping(new FloatMapping("Score", "manual_score", Use.INPUT, Use.INPUT, false));

    map = ATTEMPT_MAP;
    map.addMapping(new IdMapping("id", Attempt.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    // An attempt names its grade, not the item or the user. Item-level deletes reach it through
    // gradebook_grade.
    map.addMapping(new IdMapping("OutcomeId", Outcome.DATA_TYPE, "gradebook_grade_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new FloatMapping("Score", "score", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Grade", "grade", Use.INPUT, Use.INPUT, false));
    map.addMapping(new CalendarMapping("AttemptedDate", "attempt_date", Use.INPUT, Use.INPUT, false));
    // Feedback shown to the user is stored in the instructor_comments column.
    map.addMapping(new StringMapping("FeedbackToUser", "instructor_comments", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("InstructorNotes", "instructor_notes", Use.INPUT, Use.INPUT, false));
    // Every Status constant is bound, so a new constant needs no change here.
    map.addMapping(new JavaEnumMapping("Status", "status", Use.INPUT, Use.INPUT, IAttempt.Status.values()));
    map.addMapping(new JavaEnumMapping("ReconciliationMode", "reconciliation_mode", Use.INPUT, Use.INPUT,
                                       ReconciliationMode.values()));

    map = ATTEMPT_FILE_MAP;
    map.addMapping(new IdMapping("id", AttemptFile.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new IdMapping("AttemptId", Attempt.DATA_TYPE, "attempt_pk1", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("Name", "file_name", Use.INPUT, Use.INPUT, false));
    map.addMapping(new StringMapping("LinkName", "link_name", Use.INPUT, Use.INPUT, false));
    map.addMapping(new LongMapping("Size", "file_size", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsRecycled", "recycled", Use.INPUT, Use.INPUT, false));
    BbEnumMapping fileType = new BbEnumMapping("FileType", "file_type", Use.INPUT, Use.INPUT, false);
    // Only these three file types are bound, each by its field name. A FileType outside this list
    // has no stored form here.
    for (AttemptFile.FileType type : new AttemptFile.FileType[] { AttemptFile.FileType.STUDENT,
        AttemptFile.FileType.INSTRUCTOR_COMMENTS, AttemptFile.FileType.INSTRUCTOR_NOTES })
    {
      fileType.bind(type, type.toFieldName());
    }
    // The default goes in after the bindings, as it does for every other enum mapping in these
    // maps.
    fileType.setDefault(AttemptFile.FileType.DEFAULT);
    map.addMapping(fileType);
    BbEnumMapping storageType = new BbEnumMapping("StorageType", "storage_type", Use.INPUT, Use.INPUT, false);
    // Storage types are stored as the fixed texts LOCAL and CS.
    storageType.bind(AbstractContentFile.StorageType.LOCAL, "LOCAL");
    storageType.bind(AbstractContentFile.StorageType.CS, "CS");
    storageType.setDefault(AbstractContentFile.StorageType.DEFAULT);
    map.addMapping(storageType);

    map = SETTINGS_MAP;
    map.addMapping(new IdMapping("id", GradeBookSettings.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    map.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    // WeightedBy is kept as free text. The rest are yes/no display choices.
    map.addMapping(new StringMapping("WeightedBy", "weighted_by", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("DisplayAvgInd", "display_avg_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("DisplayCommentsInd", "display_comments_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("FirstLastInd", "first_last_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("LastFirstInd", "last_first_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("StudentIdInd", "student_id_ind", Use.INPUT, Use.INPUT, false));
    map.addMapping(new BooleanMapping("UserIdInd", "user_id_ind", Use.INPUT, Use.INPUT, false));
  }
}
