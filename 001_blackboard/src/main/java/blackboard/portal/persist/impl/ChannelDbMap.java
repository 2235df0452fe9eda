package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.plugin.PlugIn;
import blackboard.portal.data.Channel;

/**
 * Maps Channel objects to the channel table.
 */
public class ChannelDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    // Built once in the static block. Attribute names such as PlugInId must match the keys Channel
    // stores its values under.
    MAP = new DbBbObjectMap( Channel.class, "channel" );
    MAP.addMapping( new IdMapping( "id", Channel.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // Title passes an extra true argument that the other string mappings here leave out.
    MAP.addMapping( new StringMapping( "Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "ExtRef", "ext_ref", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "DataUrl", "data_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "ChannelUrl", "channel_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "ImageUrl", "image_url", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new IntegerMapping( "UpdateFrequency", "update_frequency", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "LastUpdated", "last_updated", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // plugins_pk1 is typed with PlugIn.DATA_TYPE, so the stored id is read back as a plug-in id.
    MAP.addMapping( new IdMapping( "PlugInId", PlugIn.DATA_TYPE, "plugins_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
