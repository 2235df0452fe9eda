package blackboard.portal.persist.impl;

import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.portal.data.Channel;
import blackboard.portal.data.ChannelItem;

/**
 * Maps ChannelItem objects to the channel_item table.
 */
public class ChannelItemDbMap
{
  public static final DbObjectMap MAP;

  static
  {
    MAP = new DbBbObjectMap( ChannelItem.class, "channel_item" );
    MAP.addMapping( new IdMapping( "id", ChannelItem.DATA_TYPE, "pk1", Mapping.Use.OUTPUT, Mapping.Use.NONE, true ) );
    // Each item points at its Channel through channel_pk1, typed with Channel.DATA_TYPE.
    MAP.addMapping( new IdMapping( "ChannelId", Channel.DATA_TYPE, "channel_pk1", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
    // Title and Description pass the extra true argument, as Channel's Title mapping does. Url
    // does not.
    MAP.addMapping( new StringMapping( "Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "Description", "description", Mapping.Use.INPUT, Mapping.Use.INPUT, false, true ) );
    MAP.addMapping( new StringMapping( "Url", "url", Mapping.Use.INPUT, Mapping.Use.INPUT, false ) );
  }
}
