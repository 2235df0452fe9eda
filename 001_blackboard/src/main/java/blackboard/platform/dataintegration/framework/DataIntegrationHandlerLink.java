package blackboard.platform.dataintegration.framework;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * A class that stores a custom link belonging to a Data Integration Handler.
 *
 */
@Table("data_intgr_hndlr_links")
public class DataIntegrationHandlerLink extends AbstractIdentifiable
{
  /**
   * The unique data type associated with this class.
   */
  @SuppressWarnings("hiding")
  public static final DataType DATA_TYPE = new DataType(DataIntegrationHandlerLink.class);


  /**
   * The Data Integration Handler ID
   */
  @Column("data_intgr_hndlr_pk1")
  @RefersTo(DataIntegrationHandler.class)
  private Id _dataIntegrationHandlerId;


  /**
   * The name of the link
   */
  @Column(value = "name", multiByte = true)
  private String _name;


  /**
   * The action URL of the link
   */
  @Column(value = "action_url", multiByte = true)
  private String _actionURL;


  /**
   *
   * Represents the ordering of the links to be displayed
   */
  @Column("display_order")
  private int _displayOrder;


  /**
   * Represents the type of link to be created.
   */
  @EnumValueMapping(values = { "integration", "adv_config" })
  public static enum Type
  {
    // The string values must match the EnumValueMapping list and the stored "type" column values.
    Integration("integration"), AdvancedConfig("adv_config");

    private String _value;


    private Type(String value)
    {
      this._value = value;
    }


    public static Type fromValue(String value)
    {
      for (Type t : Type.values())
      {
        if (t._value.equals(value))
          return t;
      }
      // An unknown stored value fails loudly instead of mapping to a default type.
      throw new EnumConstantNotPresentException(Type.class, value);
    }
  };

  /**
   * New links default to Integration, the only type the manager attaches to handlers for the UI.
   */
  @Column("type")
  private Type _type = Type.Integration;


  /**
   * Transient field to store plugin IDs.
   */
  private Id _plugInId;


  /**
   * Returns the data integration handler id.
   *
   * @return The Data Integration Handler ID.
   */
  public Id getDataIntegrationHandlerId()
  {
    return _dataIntegrationHandlerId;
  }


  /**
   * Sets the data integration handler id.
   *
   * @param dataIntegrationHandlerId The Data Integration Handler ID.
   */
  public void setDataIntegrationHandlerId(Id dataIntegrationHandlerId)
  {
    _dataIntegrationHandlerId = dataIntegrationHandlerId;
  }


  /**
   * Returns the name of the custom action.
   *
   * @return The name.
   */
  public String getName()
  {
    return _name;
  }


  /**
   * Sets the name of the custom action.
   *
   * @param name The name.
   */
  public void setName(String name)
  {
    _name = name;
  }


  /**
   * Returns the action URL.  This is relative to the plugin installation.
   *
   * @return The action URL.
   */
  public String getActionURL()
  {
    return _actionURL;
  }

  /**
   * Sets the action URL.  This is relative to the plugin installation.
   *
   * @param actionURL The action URL.
   */
  public void setActionURL(String actionURL)
  {
    _actionURL = actionURL;
  }


  /**
   * Returns the order the links should be displayed. Higher numbers will be displayed at the end.
   *
   * @return The order the link should be displayed.
   */
  public int getDisplayOrder()
  {
    return _displayOrder;
  }


  /**
   * Sets the order the links should be displayed. Higher numbers will be displayed at the end.
   *
   * @param displayOrder The order the link should be displayed.
   */
  public void setDisplayOrder(int displayOrder)
  {
    // Links are loaded sorted ascending on this value; ties have no defined order.
    _displayOrder = displayOrder;
  }


  /**
   * Returns the type of link to be created.
   *
   * @return The type of link to be created.
   */
  public Type getType()
  {
    return _type;
  }


  /**
   * Sets the type of link to be created.
   *
   * @param type The type of link to be created.
   */
  public void setType(Type type)
  {
    _type = type;
  }


  /**
   * Sets the plugin id.
   *
   * @param plugInId The Plugin ID.
   */
  public void setPlugInId(Id plugInId)
  {
    // Transient; it is needed for getLocalizedName to resolve the plug-in bundle.
    this._plugInId = plugInId;
  }


  /**
   * Returns the plugin id.
   *
   * @return The Plugin ID.
   */
  public Id getPlugInId()
  {
    return _plugInId;
  }


  /**
   * Returns the localized name of this object.
   *
   * @return The localized name.
   */
  public String getLocalizedName()
  {
    // As with the handler, the stored name is the bundle key.
    final String key = _name;

    // The plug-in id is transient and is only set by the manager when links are loaded, so null is
    // checked here before UNSET_ID.
    if ((_plugInId != null) && (_plugInId != Id.UNSET_ID))
    {
      final PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      if (plgMgr.isPlugInLocalized(_plugInId))
      {
        return LocalizationUtil.getBundleString("common", key, _plugInId);
      }
    }
    // Links loaded without a plug-in id always show the raw name.
    return _name;
  }

}
