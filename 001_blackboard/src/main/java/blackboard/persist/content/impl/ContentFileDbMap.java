/*
 * Builds two static persistence maps for content file records. MAP ties ContentFile properties to
 * columns of the "files" table, and COURSE_CONTENTS_FILES_MAP ties a file id and a content id to
 * the "course_contents_files" join table. The static blocks run in source order when the class
 * loads. MAP first gets its scalar mappings, then the action and storage type enum mappings once
 * their codes are bound. The persister in this package saves rows through MAP and deletes through
 * the join map.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.AbstractContentFile;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

/**
 * The persistence map for content files.
 */
public class ContentFileDbMap extends DbBbObjectMap
{
  public ContentFileDbMap(Class<?> objectClass, String strTableName)
  {
    super(objectClass, strTableName);
  }

  /**
   * MAP is created by its field initializer, which runs before the static blocks below that add
   * its mappings, because static initializers run in textual order.
   */
  public static final DbObjectMap MAP = new ContentFileDbMap(ContentFile.class,
                                                             "files");
  /**
   * Assigned only in the last static block, after MAP is complete.
   */
  public static final DbObjectMap COURSE_CONTENTS_FILES_MAP;

  static {
    // pk1 carries the object id; unlike the data columns below, its first Use is OUTPUT rather
    // than INPUT, the same pattern ContentStatusDbMap uses for its id.
    MAP.addMapping(new IdMapping("id", ContentFile.DATA_TYPE, "pk1", Mapping
        .Use.OUTPUT, Mapping.Use.NONE, true));
    // Both uses are NONE, so unlike the columns that follow, the modified date is not marked as an
    // input in either case.
    MAP.addMapping(new CalendarMapping("modifiedDate", "dtmodified", Mapping
        .Use.NONE, Mapping.Use.NONE, false));
    MAP.addMapping(new BooleanMapping("IsRecycled", "recycled", Mapping.Use
        .INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new LongMapping("Size", "file_size", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("Name", "file_name", Mapping.Use.INPUT,
                                     Mapping.Use.INPUT, false, true));
    MAP.addMapping(new StringMapping("LinkName", "link_name", Mapping.Use
        .INPUT, Mapping.Use.INPUT, false, true));
  }

  /**
   * Stores ContentFile.Action in file_action as short text codes, one bind per value. For example,
   * PACKAGE is stored as "PACKAGE" and BROKEN_IMAGE as "BRKIMG". setDefault names Action.DEFAULT
   * as this mapping's fallback value.
   */
  public final static BbEnumMapping ACTION_MAPPING = new BbEnumMapping
      ("Action", "file_action", Mapping.Use.INPUT, Mapping.Use.INPUT, false);

  static {
    ACTION_MAPPING.bind(ContentFile.Action.BROKEN_IMAGE, "BRKIMG");
    ACTION_MAPPING.bind(ContentFile.Action.EMBED, "EMBED");
    ACTION_MAPPING.bind(ContentFile.Action.LINK, "LINK");
    ACTION_MAPPING.bind(ContentFile.Action.PACKAGE, "PACKAGE");
    ACTION_MAPPING.setDefault(ContentFile.Action.DEFAULT);
    // Added to MAP in the same static block, after all of its codes are bound.
    MAP.addMapping(ACTION_MAPPING);
  }

  public final static BbEnumMapping STORAGE_TYPE_MAPPING = new BbEnumMapping
      ("StorageType", "storage_type", Mapping.Use.INPUT, Mapping.Use.INPUT,
       false);

  static {
    // The persister compares the loaded StorageType with CS to decide whether a file already lives
    // in the content system or still has to be moved there.
    STORAGE_TYPE_MAPPING.bind(AbstractContentFile.StorageType.LOCAL, "LOCAL");
    STORAGE_TYPE_MAPPING.bind(AbstractContentFile.StorageType.CS, "CS");
    STORAGE_TYPE_MAPPING.setDefault(AbstractContentFile.StorageType.DEFAULT);
    MAP.addMapping(STORAGE_TYPE_MAPPING);
  }

  static {
    // In this join map the property "id" maps to files_pk1, not to a row key. A parameter named
    // "id" against this map, as in the persister's delete, therefore refers to the file key.
    COURSE_CONTENTS_FILES_MAP = new DbBbObjectMap(ContentFile.class,
                                                   "course_contents_files");
    COURSE_CONTENTS_FILES_MAP.addMapping(new IdMapping("id",
                                                       ContentFile.DATA_TYPE,
                                                       "files_pk1",
                                                       Mapping.Use.INPUT,
                                                       Mapping.Use.INPUT,
                                                       false));
    COURSE_CONTENTS_FILES_MAP.addMapping(new IdMapping("ContentId",
                                                       Content.DATA_TYPE,
                                                       "course_contents_pk1",
                                                       Mapping.Use.INPUT,
                                                       Mapping.Use.INPUT,
                                                       false));
  }
}
