package blackboard.platform.ws;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.plugin.PlugIn;

/**
 * An entitlement a plug-in's web service tool needs, granted when the tool (or a ticket) calls a
 * web service.
 */
@Table("ws_tool_entitlements")
public class WsToolEntitlements extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(WsToolEntitlements.class);

  /**
   * Whether the entitlement applies to tool sessions or to ticket sessions.
   */
  public enum UsageType
  {
    /**
     * Stored in usage_type. deleteAllForPlugin filters on it, so one usage's rows can be removed
     * without touching the other usage's rows for the same plug-in.
     */
    Tool, Ticket
  }

  /**
   * Each row belongs to one plug-in through plugins_pk1.
   */
  @Column("plugins_pk1")
  @RefersTo(PlugIn.class)
  private Id _pluginId;

  /**
   * Kept as a plain string uid, not as an Id reference.
   */
  @Column("entitlement_uid")
  private String _entitlementUid;

  @Column("usage_type")
  private UsageType _usage;

  public Id getPluginId()
  {
    return _pluginId;
  }

  public void setPluginId(Id pluginId)
  {
    _pluginId = pluginId;
  }

  public String getEntitlementUid()
  {
    return _entitlementUid;
  }

  public void setEntitlementUid(String entitlementUid)
  {
    _entitlementUid = entitlementUid;
  }

  public UsageType getUsage()
  {
    return _usage;
  }

  public void setUsage(UsageType usage)
  {
    _usage = usage;
  }
}
