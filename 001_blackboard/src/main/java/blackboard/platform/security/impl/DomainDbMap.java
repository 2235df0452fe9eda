package blackboard.platform.security.impl;

import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainDef;
import blackboard.platform.security.DomainStatistics;

/**
 * Maps Domain objects to rows of the domain table; STATISTICS_MAP reads the same rows as
 * DomainStatistics.
 */
public class DomainDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(Domain.class, "domain");
  /**
   * Both maps read the same domain rows with the same columns; only the class they produce
   * differs.
   */
  public static final DbObjectMap STATISTICS_MAP = new DbBbObjectMap(DomainStatistics.class, "domain");

  static
  {
    addMappings(MAP);
    // Both maps get identical mappings, so a column added here reaches Domain and DomainStatistics
    // alike.
    addMappings(STATISTICS_MAP);
  }

  private static void addMappings(DbObjectMap map)
  {
    map.addMapping(new IdMapping("id", Domain.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    map.addMapping(new StringMapping(DomainDef.NAME, "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping(DomainDef.BATCH_UID, "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping(DomainDef.DESCRIPTION, "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true));
    map.addMapping(new BooleanMapping(DomainDef.IS_DEFAULT, "default_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping(DomainDef.IS_MANUAL, "manual_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
