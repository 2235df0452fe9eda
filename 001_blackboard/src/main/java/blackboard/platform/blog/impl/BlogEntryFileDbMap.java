/*
 * Maps BlogEntryFile objects to the blog_entry_files table, linking each row to a content file and
 * a blog entry; the DAO uses this map for its direct deletes and saves.
 */
package blackboard.platform.blog.impl;

import blackboard.data.content.ContentFile;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.ReflectionObjectMap;
import blackboard.platform.blog.BlogEntry;
import blackboard.platform.blog.BlogEntryFile;

public class BlogEntryFileDbMap {

  public static final DbObjectMap MAP;

  static {
    MAP = new ReflectionObjectMap(BlogEntryFile.class, "blog_entry_files");
    MAP.addMapping(new IdMapping("id",
                                 BlogEntryFile.DATA_TYPE,
                                 "pk1",
                                 Mapping.Use.OUTPUT,
                                 Mapping.Use.NONE,
                                 true));
    // files_pk1 holds the content file key that persist sets before saving, and that deleteById
    // checks for other rows still sharing it.
    MAP.addMapping(new IdMapping("fileId",
                                 ContentFile.DATA_TYPE,
                                 "files_pk1",
                                 Mapping.Use.INPUT,
                                 Mapping.Use.INPUT,
                                 false));
    // loadByBlogEntryId and the course join both match on this blog entry key.
    MAP.addMapping(new IdMapping("blogEntryId",
                                 BlogEntry.DATA_TYPE,
                                 "blog_entry_pk1",
                                 Mapping.Use.INPUT,
                                 Mapping.Use.INPUT,
                                 false));
  }
}
