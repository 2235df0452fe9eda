package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.Mapping.Use;

/**
 * Maps the course menu entries of design templates to columns of design_template_course_toc: the
 * columns of course_toc (CourseTocDbMap) without the course, and the template.
 */
public class DesignTemplateCourseTocDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(DesignTemplateCourseToc.class, "design_template_course_toc");

  static
  {
    // Reading CourseTocDbMap.MAP runs that class's static block first, so its full mapping list
    // exists before it is copied. The mapping objects are shared, not copied.
    for (Mapping mapping : CourseTocDbMap.MAP.getMappingList())
    {
      // Template entries belong to a template rather than a course, so the CourseId mapping is
      // left out.
      if (!"CourseId".equals(mapping.getName()))
      {
        MAP.addMapping(mapping);
      }
    }
    MAP.addMapping(new IdMapping("DesignTemplateId", DesignTemplate.DATA_TYPE, "design_template_pk1", Use.INPUT,
                                 Use.INPUT, false));
  }
}
