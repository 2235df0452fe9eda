package blackboard.platform.workctx.service.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.workctx.WorkContext;
import blackboard.platform.workctx.WorkContextInfo;

/**
 * Maps of the work_ctx table: WorkContext (id only) and WorkContextInfo (id and owner title).
 */
public class WorkContextDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(WorkContext.class, "work_ctx");
  /**
   * Both maps read the same work_ctx table; only INFO_MAP has the title column.
   */
  public static final DbObjectMap INFO_MAP = new DbBbObjectMap(WorkContextInfo.class, "work_ctx");

  static
  {
    MAP.addMapping(new IdMapping("id", WorkContext.DATA_TYPE, "pk1", Use.NONE, Use.NONE, true));
    INFO_MAP.addMapping(new IdMapping("id", WorkContextInfo.DATA_TYPE, "pk1", Use.NONE, Use.NONE, true));
    // The field key "Title" must equal the attribute key that WorkContextInfo sets.
    INFO_MAP.addMapping(new StringMapping("Title", "title", Use.NONE, Use.NONE, false));
  }
}
