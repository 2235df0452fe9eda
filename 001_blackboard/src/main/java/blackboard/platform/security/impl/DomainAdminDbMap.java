package blackboard.platform.security.impl;

import blackboard.data.user.User;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainAdmin;

/**
 * Maps DomainAdmin (a user holding a system role in a domain) onto domain_admin.
 */
public class DomainAdminDbMap
{
  public static final DbObjectMap MAP = new DbBbObjectMap(DomainAdmin.class, "domain_admin");
  static
  {
    // pk1 is the generated id; user, domain and system role are the columns supplied.
    MAP.addMapping(new IdMapping("id", DomainAdmin.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    MAP.addMapping(new IdMapping("userId", User.DATA_TYPE, "user_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new IdMapping("domainId", Domain.DATA_TYPE, "domain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    MAP.addMapping(new StringMapping("roleId", "system_role", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
  }
}
