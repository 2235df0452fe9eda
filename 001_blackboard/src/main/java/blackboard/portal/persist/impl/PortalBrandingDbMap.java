package blackboard.portal.persist.impl;

import blackboard.data.role.PortalRole;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.branding.common.ColorPalette;
import blackboard.platform.branding.common.Theme;
import blackboard.portal.data.PortalBranding;

/**
 * Maps PortalBranding objects to rows of the portal_branding table (brand_association rows refer
 * to them by portal_branding_pk1).
 */
public class PortalBrandingDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( PortalBranding.class, "portal_branding" );
    MAP.addMapping( new IdMapping( "id", PortalBranding.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new StringMapping( "Name", "name", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "GatewaySrc", "gateway_src", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( "IsDefault", "default_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // The "PDERoleId" mapping name is kept even though the column refers to a portal role in
    // institution_roles_pk1.
    MAP.addMapping( new IdMapping( "PDERoleId", PortalRole.DATA_TYPE, "institution_roles_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "ThemeId", Theme.DATA_TYPE, "theme_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "ColorPaletteId", ColorPalette.DATA_TYPE, "color_palette_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    BbEnumMapping usage = new BbEnumMapping( "CourseNameUsage", "course_name_usage", Mapping.Use.INPUT,
                                             Mapping.Use.INPUT, false );
    // Every usage type is bound to its own external string, so adding a type adds its stored code
    // without touching this map.
    for ( PortalBranding.CourseNameUsageType type : PortalBranding.CourseNameUsageType.getValues() )
    {
      // Rows hold toExternalString(), so changing a type's external string stops existing rows
      // from mapping back.
      usage.bind( type, type.toExternalString() );
    }
    // DEFAULT is set as the mapping's default.
    usage.setDefault( PortalBranding.CourseNameUsageType.DEFAULT );
    MAP.addMapping( usage );
  }
}
