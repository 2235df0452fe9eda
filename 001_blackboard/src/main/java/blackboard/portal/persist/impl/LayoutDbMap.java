package blackboard.portal.persist.impl;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.impl.mapping.BbEnumMapping;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Layout;
import blackboard.portal.data.LayoutDef;
import blackboard.portal.data.LayoutFamily;

/**
 * Maps Layout objects to the layout table.
 */
public class LayoutDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( Layout.class, "layout" );
    // pk1 is only read back from the database and never written; every other column here is
    // written on both insert and update.
    MAP.addMapping( new IdMapping( "id", Layout.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    MAP.addMapping( new IntegerMapping( LayoutDef.COLUMNS, "columns", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( LayoutDef.COURSE_ID, Course.DATA_TYPE, "crsmain_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new BooleanMapping( LayoutDef.DEFAULT_IND, "default_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( LayoutDef.LAYOUT_FAMILY_ID, LayoutFamily.DATA_TYPE, "layout_family_pk1", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( LayoutDef.UI_STYLE, "ui_style", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( LayoutDef.USER_ID, User.DATA_TYPE, "users_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( LayoutDef.MENU_UI_STYLE, "menu_ui_style", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( LayoutDef.MENU_COLUMN_WIDTH, "menu_column_width", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( LayoutDef.CONTENT_COLUMN_1, "content_column_1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( LayoutDef.CONTENT_COLUMN_2, "content_column_2", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( LayoutDef.CONTENT_COLUMN_3, "content_column_3", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );

    // Only STANDARD and CUSTOM get stored codes; DEFAULT is set as the mapping's default rather
    // than bound to a code.
    BbEnumMapping typeMap = new BbEnumMapping( LayoutDef.LAYOUT_TYPE, "layout_type", Mapping.Use.INPUT, Mapping.Use.INPUT, false );
    // These letters are what the rows hold, so changing "S" or "C" would stop existing rows from
    // mapping back to their type.
    typeMap.bind( Layout.LayoutType.STANDARD, "S" );
    typeMap.bind( Layout.LayoutType.CUSTOM, "C" );
    typeMap.setDefault( Layout.LayoutType.DEFAULT );
    MAP.addMapping( typeMap );

    // Says whether the menu_column_width integer is a percent or a pixel count; "P" and "X" are
    // stored codes and must stay as they are.
    BbEnumMapping widthMap = new BbEnumMapping( LayoutDef.MENU_COLUMN_WIDTH_TYPE, "menu_column_width_type", Mapping.Use.INPUT,
                                                Mapping.Use.INPUT, false );
    widthMap.bind( Layout.MenuColumnWidthType.PERCENT, "P" );
    widthMap.bind( Layout.MenuColumnWidthType.PIXEL, "X" );
    widthMap.setDefault( Layout.MenuColumnWidthType.DEFAULT );
    MAP.addMapping( widthMap );
  }
}
