package blackboard.admin.cxutil;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFolder;
import blackboard.data.course.Course;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.data.syllabus.SyllabusLesson;
import blackboard.platform.syllabus.CourseSyllabusManager;
import blackboard.platform.syllabus.CourseSyllabusXmlBuilder;
import blackboard.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * Copies the content system files linked from the texts of a copied syllabus (its description,
 * objectives, materials and lesson descriptions), which live in the syllabus file rather than in
 * the content body, and points the links at the copies.
 */
public class SyllabusContentCopier
{
  private final Course _originalCourse;
  private final Course _destinationCourse;
  private final Map<String, String> _oldToNewBridelinIdMapping;
  private final CSResourceStatusMap _csLinkStatusMap;
  private final boolean _copyFiles;

  /**
   * @param destination the folder the syllabus was copied into
   * @param copyFiles whether linked files are copied, rather than only relinked
   */
  public SyllabusContentCopier(Course originalCourse, Course destinationCourse, ContentFolder destination,
                               Map<String, String> oldToNewBridelinIdMapping, CSResourceStatusMap csLinkStatusMap,
                               boolean copyFiles)
  {
    _originalCourse = originalCourse;
    _destinationCourse = destinationCourse;
    _oldToNewBridelinIdMapping = oldToNewBridelinIdMapping;
    _csLinkStatusMap = csLinkStatusMap;
    _copyFiles = copyFiles;
  }

  /**
   * Rewrites links in the already copied syllabus of the destination item. Nothing is done, and no
   * status is recorded, when its file is missing.
   */
  public void copyEmbeddedLinks(String sourceCourseHomeDir, String destCourseHomeDir, Content destinationContent)
      throws Exception
  {
    File file = new CourseSyllabusManager().getSyllabusFile(_destinationCourse, destinationContent.getId());
    if (!file.exists())
    {
      return;
    }
    CourseSyllabusXmlBuilder builder = new CourseSyllabusXmlBuilder();
    CourseSyllabus syllabus = builder.loadCourseSyllabus(file);
    // One result set collects the links of every text, and it is recorded once at the end.
    CSResultSet resultSet = new CSResultSet(_destinationCourse.getId(), destinationContent.getId(),
                                            destinationContent.getTitle(), "cx.import.copy.link.component.name.content.item");
    boolean changed = false;
    FormattedText text = parse(syllabus.getDescription(), sourceCourseHomeDir, destCourseHomeDir, resultSet);
    if (text != null)
    {
      syllabus.setDescription(text);
      changed = true;
    }
    text = parse(syllabus.getLearningObjectives(), sourceCourseHomeDir, destCourseHomeDir, resultSet);
    if (text != null)
    {
      syllabus.setLearningObjectives(text);
      changed = true;
    }
    text = parse(syllabus.getRequiredMaterials(), sourceCourseHomeDir, destCourseHomeDir, resultSet);
    if (text != null)
    {
      syllabus.setRequiredMaterials(text);
      changed = true;
    }
    // Lessons are changed in place, so the rewritten list is saved with the syllabus.
    for (SyllabusLesson lesson : syllabus.getLessonList())
    {
      text = parse(lesson.getDescription(), sourceCourseHomeDir, destCourseHomeDir, resultSet);
      if (text != null)
      {
        lesson.setDescription(text);
        changed = true;
      }
    }
    // Recorded even when no text changed, so the status map lists every syllabus that was
    // examined.
    _csLinkStatusMap.addCsLinkStatus(resultSet);
    // The file is written again only when some text changed. Otherwise it is left as copied.
    if (changed)
    {
      builder.createXmlFile(syllabus, file);
    }
  }

  /**
   * Returns the text with its links rewritten, or null when it is empty or unchanged.
   */
  private FormattedText parse(FormattedText text, String sourceCourseHomeDir, String destCourseHomeDir, CSResultSet resultSet)
      throws Exception
  {
    // Empty texts never reach the handler, and their fields are left as they are.
    if (text == null || StringUtil.isEmpty(text.getText()))
    {
      return null;
    }
    String newText = CSFileCopyHandlerFactory.getInstance().parseVTBEText(text.getText(), sourceCourseHomeDir, destCourseHomeDir,
        _destinationCourse, _originalCourse, _copyFiles, _oldToNewBridelinIdMapping, resultSet, true, false, null);
    // An unchanged text gives null, so the caller leaves that field alone. A rewritten text keeps
    // its original type.
    return StringUtil.isEqual(text.getText(), newText) ? null : new FormattedText(newText, text.getType());
  }
}
