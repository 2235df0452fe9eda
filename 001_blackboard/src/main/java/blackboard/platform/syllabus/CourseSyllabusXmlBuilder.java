package blackboard.platform.syllabus;

import blackboard.base.FormattedText;
import blackboard.data.syllabus.CourseSyllabus;
import blackboard.data.syllabus.SyllabusLesson;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a CourseSyllabus as an XML file.
 */
public class CourseSyllabusXmlBuilder
{
  public CourseSyllabus loadCourseSyllabus(File file) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Any file with a DOCTYPE declaration is rejected, so no DTD or external entity is loaded
    // while the file is read.
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = dbf.newDocumentBuilder().parse(file).getDocumentElement();

    CourseSyllabus syllabus = new CourseSyllabus();
    syllabus.setTitle(text(root, "TITLE"));
    String style = text(root, "STYLE");
    // Without a STYLE element the style keeps the CourseSyllabus default.
    if (style != null)
    {
      syllabus.setStyle(CourseSyllabus.Style.fromExternalString(style));
    }
    syllabus.setPatternDesign(text(root, "PATTERNDESIGN"));
    syllabus.setHeaderColor(text(root, "HEADERCOLOR"));
    syllabus.setTextColor(text(root, "TEXTCOLOR"));
    syllabus.setBackgroundColor(text(root, "BACKGROUNDCOLOR"));
    syllabus.setBackground(text(root, "BACKGROUND"));
    syllabus.setFrameColor(text(root, "FRAMECOLOR"));
    syllabus.setDescriptionTitle(text(root, "DESCRIPTIONTITLE"));
    syllabus.setDescription(formattedText(root, "DESCRIPTION"));
    syllabus.setLearningObjectivesTitle(text(root, "LEARNINGOBJECTIVESTITLE"));
    syllabus.setLearningObjectives(formattedText(root, "LEARNINGOBJECTIVES"));
    syllabus.setRequiredMaterialsTitle(text(root, "REQUIREDMATERIALSTITLE"));
    syllabus.setRequiredMaterials(formattedText(root, "REQUIREDMATERIALS"));

    // The search covers all descendants in document order, so lessons inside the LESSONS wrapper
    // written by createXmlFile are found, in the order they were written.
    NodeList lessons = root.getElementsByTagName("LESSON");
    for (int i = 0; i < lessons.getLength(); i++)
    {
      Element l = (Element) lessons.item(i);
      SyllabusLesson lesson = new SyllabusLesson();
      lesson.setPosition(text(l, "POSITION"));
      lesson.setTitle(text(l, "TITLE"));
      lesson.setLessonTitleColor(text(l, "TITLECOLOR"));
      lesson.setDescription(formattedText(l, "DESCRIPTION"));
      lesson.setPersistentLessonDate(text(l, "DATE"));
      // Start and end times are set together because the lesson takes them as a pair.
      lesson.setPersistentStartEndTimes(text(l, "STARTTIME"), text(l, "ENDTIME"));
      syllabus.addLesson(lesson);
    }
    return syllabus;
  }

  public void createXmlFile(CourseSyllabus syllabus, File file) throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("SYLLABUS");
    doc.appendChild(root);
    add(root, "TITLE", syllabus.getTitle());
    // A null style writes no STYLE element, which the reader treats as unset.
    add(root, "STYLE", syllabus.getStyle() == null ? null : syllabus.getStyle().toExternalString());
    add(root, "PATTERNDESIGN", syllabus.getPatternDesign());
    add(root, "HEADERCOLOR", syllabus.getHeaderColor());
    add(root, "TEXTCOLOR", syllabus.getTextColor());
    add(root, "BACKGROUNDCOLOR", syllabus.getBackgroundColor());
    add(root, "BACKGROUND", syllabus.getBackground());
    add(root, "FRAMECOLOR", syllabus.getFrameColor());
    add(root, "DESCRIPTIONTITLE", syllabus.getDescriptionTitle());
    add(root, "DESCRIPTION", syllabus.getDescription());
    add(root, "LEARNINGOBJECTIVESTITLE", syllabus.getLearningObjectivesTitle());
    add(root, "LEARNINGOBJECTIVES", syllabus.getLearningObjectives());
    add(root, "REQUIREDMATERIALSTITLE", syllabus.getRequiredMaterialsTitle());
    add(root, "REQUIREDMATERIALS", syllabus.getRequiredMaterials());

    // The LESSONS element is written even when there are no lessons.
    Element lessons = doc.createElement("LESSONS");
    root.appendChild(lessons);
    for (SyllabusLesson lesson : syllabus.getLessonList())
    {
      Element l = doc.createElement("LESSON");
      lessons.appendChild(l);
      add(l, "POSITION", lesson.getPosition());
      add(l, "TITLE", lesson.getTitle());
      add(l, "TITLECOLOR", lesson.getLessonTitleColor());
      add(l, "DESCRIPTION", lesson.getDescription());
      add(l, "DATE", lesson.getLessonDate());
      add(l, "STARTTIME", lesson.getPersistentStartTime());
      add(l, "ENDTIME", lesson.getPersistentEndTime());
    }

    Transformer t = TransformerFactory.newInstance().newTransformer();
    // The file is written in UTF-8, and its declaration says so, which the parser relies on when
    // reading it back.
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    t.transform(new DOMSource(doc), new StreamResult(file));
  }

  private static void add(Element parent, String name, String value)
  {
    // A null value writes no element and reads back as null. An empty string writes an empty
    // element and reads back as "".
    if (value != null)
    {
      Element e = parent.getOwnerDocument().createElement(name);
      e.setTextContent(value);
      parent.appendChild(e);
    }
  }

  private static void add(Element parent, String name, FormattedText value)
  {
    if (value != null)
    {
      // The type attribute goes on the element that this call just appended.
      add(parent, name, value.getText());
      ((Element) parent.getLastChild()).setAttribute("type", value.getType().toExternalString());
    }
  }

  /**
   * The text of the first child element of that name; null when there is none.
   */
  private static String text(Element parent, String name)
  {
    // Only direct children are searched, so a lesson's TITLE or DESCRIPTION is never taken for the
    // syllabus's own.
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        return n.getTextContent();
      }
    }
    return null;
  }

  private static FormattedText formattedText(Element parent, String name)
  {
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        return new FormattedText(n.getTextContent(),
            FormattedText.Type.fromExternalString(((Element) n).getAttribute("type")));
      }
    }
    return null;
  }
}
