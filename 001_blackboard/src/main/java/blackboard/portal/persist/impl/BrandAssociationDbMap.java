package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.data.PortalBranding;

/**
 * Maps BrandAssociation objects to the brand_association table.
 */
public class BrandAssociationDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // Built once in the static block. Each attribute name here must match the key BrandAssociation
    // stores the value under.
    MAP = new DbBbObjectMap( BrandAssociation.class, "brand_association" );
    // pk1 is the only mapping flagged true. The others map with INPUT for both uses.
    MAP.addMapping( new IdMapping( "id", BrandAssociation.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new IdMapping( "PortalBranding", PortalBranding.DATA_TYPE, "portal_branding_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Hostname", "hostname", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // The attribute is named PortalRole, but its column is institution_roles_pk1 and it is typed
    // with PortalRole.DATA_TYPE.
    MAP.addMapping( new IdMapping( "PortalRole", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
  }
}
