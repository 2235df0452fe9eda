/*
 * Identifies an entitlement by its uid, which alone decides equality and the hash code, and
 * carries a type, label, plug-in id and id alongside. The display label uses the stored label as a
 * bundle key. It is looked up in the plug-in's own bundle when the entitlement belongs to a
 * localized plug-in, and in the navigation_item bundle otherwise.
 */
package blackboard.platform.security;

import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class defines an Entitlement, which can be associated with another
 * object.
 *
 * 
 */
@PublicAPI
public class Entitlement
{
  /**
   * Entitlement data type
   */
  public static final DataType DATA_TYPE = new DataType(Entitlement.class);
  public static final String RESOURCE_BUNDLE = "navigation_item";

  private String _entitlementUid;
  /**
   * Cached hash of the uid, recomputed on every uid assignment so hashCode stays in step with
   * equals.
   */
  private int _hashCode;
  private Type _type;
  private String _label;
  private Id _plugInId;
  private Id _id;

  /**
   * Leaves the uid null and the cached hash at 0; only the id is initialised, to UNSET_ID.
   */
  public Entitlement()
  {
    _id = Id.UNSET_ID;
  }

  /**
   * The uid must be non-null, since its hashCode is taken here.
   */
  public Entitlement(String entitlementUid)
  {
    _entitlementUid = entitlementUid;
    _hashCode = _entitlementUid.hashCode();
  }

  public String getEntitlementUid()
  {
    return _entitlementUid;
  }

  public void setEntitlementUid(String entitlementUid)
  {
    _entitlementUid = entitlementUid;
    _hashCode = _entitlementUid.hashCode();
  }

  public Id getId()
  {
    return _id;
  }

  public void setId(Id id)
  {
    _id = id;
  }

  public Id getPlugInId()
  {
    return _plugInId;
  }

  public void setPlugInId(Id plugInId)
  {
    _plugInId = plugInId;
  }

  public Type getType()
  {
    return _type;
  }

  public void setType(Type type)
  {
    _type = type;
  }

  /**
   * Returns the raw label as stored; getDisplayLabel treats the same value as a bundle key.
   */
  public String getPersistentLabel()
  {
    return getLabel();
  }

  public String getDisplayLabel()
  {
    return getLocalizedString(getLabel());
  }

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  /**
   * The hash code is computed from the entitlement uid only.
   */
  @Override
  public int hashCode()
  {
    return _hashCode;
  }

  /**
   * Two Entitlements are equal when their entitlement uids are equal.
   */
  @Override
  public boolean equals(Object o)
  {
    return (o instanceof Entitlement && _entitlementUid.equals(((Entitlement)o)._entitlementUid));
  }

  public void validate() throws ValidationException
  {

  }

  public DataType getDataType()
  {
    return (DATA_TYPE);
  }
  
  /**
   * Override toString() to return the Entitlement's unique human-readable identifier
   */
  @Override
  public String toString()
  {
    return getEntitlementUid();
  }

  public enum Type
  {
    Course,
    Personal,
    System;

    /**
     * Returns the constant names in declaration order: Course, Personal, System.
     */
    public static String[] stringValues()
    {
      List<String> strValues = new ArrayList<>();
      for(Type type : values())
      {
        strValues.add(type.name());
      }

      return strValues.toArray(new String[strValues.size()]);
    }
  }

  /**
   * Uses the plug-in bundle only when the plug-in id is valid and that plug-in is localized; in
   * every other case the key is resolved in navigation_item.
   */
  private String getLocalizedString(String key)
  {
    if(Id.isValid(_plugInId))
    {
      // get plug-in info
      PlugInManager plgMgr = PlugInManagerFactory.getInstance();
      if(plgMgr.isPlugInLocalized(_plugInId))
      {
        return LocalizationUtil.getBundleString(null, key, _plugInId);
      }
    }

    return LocalizationUtil.getBundleString(RESOURCE_BUNDLE, key);
  }
}
