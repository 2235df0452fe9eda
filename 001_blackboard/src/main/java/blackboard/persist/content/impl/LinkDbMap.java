package blackboard.persist.content.impl;

import blackboard.data.content.Link;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * Maps Link fields to columns of links. A link's source is the object it refers to; the
 * referrer is the object (content, toc, announcement) holding the link.
 */
public class LinkDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Link.class, "links");

  /** Stores the type of the referred-to object in link_source_table, by its name. */
  public static final BbEnumMapping LINK_SOURCE_TABLE_MAPPING;

  static
  {
    MAP.addMapping(new IdMapping("id", Link.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true));
    MAP.addMapping(new IdMapping("CourseId", Course.DATA_TYPE, "crsmain_pk1", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new StringMapping("Title", "title", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new BooleanMapping("IsAvailable", "available_ind", Use.INPUT, Use.INPUT, false));
    MAP.addMapping(new IdMapping("ReferrerId", DataType.NULL_DATA_TYPE, "referrer_pk1", Use.INPUT, Use.INPUT, false));
    // The referrer of a toc's or a content item's link (columns computed from the referrer) under the names queries
    // filter on; never written.
    MAP.addMapping(new IdMapping("CourseTocId", DataType.NULL_DATA_TYPE, "course_toc_pk1", Use.NONE, Use.NONE, false));
    MAP.addMapping(new IdMapping("CourseContentId", DataType.NULL_DATA_TYPE, "course_contents_pk1", Use.NONE, Use.NONE, false));

    BbEnumMapping referrerType = new BbEnumMapping("ReferrerType", "referrer_table", Use.INPUT, Use.INPUT, false);
    for (Link.ReferrerType type : Link.ReferrerType.getValues())
    {
      referrerType.bind(type, type.toExternalString());
    }
    referrerType.setDefault(Link.ReferrerType.DEFAULT);
    MAP.addMapping(referrerType);

    MAP.addMapping(new IdMapping("ReferredToId", DataType.NULL_DATA_TYPE, "link_source_pk1", Use.INPUT, Use.INPUT, false));
    // The same column under the name queries join on; never written through this name.
    MAP.addMapping(new IdMapping("LinkSourceId", DataType.NULL_DATA_TYPE, "link_source_pk1", Use.NONE, Use.NONE, false));

    LINK_SOURCE_TABLE_MAPPING = new BbEnumMapping("ReferredToType", "link_source_table", Use.INPUT, Use.INPUT, false);
    for (Link.ReferredToType type : Link.ReferredToType.getValues())
    {
      LINK_SOURCE_TABLE_MAPPING.bind(type, type.toExternalString());
    }
    LINK_SOURCE_TABLE_MAPPING.setDefault(Link.ReferredToType.DEFAULT);
    MAP.addMapping(LINK_SOURCE_TABLE_MAPPING);
  }
}
