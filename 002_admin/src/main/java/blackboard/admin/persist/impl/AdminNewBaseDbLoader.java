package blackboard.admin.persist.impl;

import blackboard.admin.integration.IntegrationImportContext;
import blackboard.base.AppVersion;
import blackboard.data.BbAttribute;
import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.LicenseComponent;
import blackboard.platform.LicenseManagerFactory;
import blackboard.platform.RuntimeBbServiceException;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * This is a base class that represents a Loader implementation for CMS Admin objects. This base class is used for
 * retrieving individual objects.
 */
public class AdminNewBaseDbLoader<E>
  extends NewBaseDbLoader<E>
{

  /**
   * Initialize. It also checks if the Integration APIs are licensed.
   * 
   * @param pm BbPersistenceManager
   * @param appVersion AppVersion
   */
  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    // The parent is initialized before the license check, so it is ready even when the check is
    // tolerated.
    super.init(pm, appVersion); 

    try
    {
      // As in AdminLoader, an exception is swallowed only if the Integration APIs are not
      // licensed.
      checkApiLicensing();
    }
    catch(RuntimeBbServiceException exc)
    {
      if(LicenseManagerFactory.getInstance().isLicensed(LicenseComponent.INTEGRATION_APIS))
      {
        throw exc;  // license is there but an exception was thrown - so must be some other problem
      }
      // not licensed - the exception is ignored
    }
  }/*end init*/

  /**
   * Checks that the Integration APIs are licensed, unless this is an offline import.
   * 
   * @throws RuntimeException
   */
  protected void checkApiLicensing()
  {
    if(IntegrationImportContext.getInstance().getIsOfflineImport())
    {
      return;
    }
    LicenseManagerFactory.getInstance().runtimeAssertIsLicensed(LicenseComponent.INTEGRATION_APIS);
  }

  /**
   * This method uses the attributes of the passed in object to build up the where clause
   * for the SQL select query statement. If any of the attributes are dirty (has been changed) then
   * it will add those to the where clause. If none of the attributes are dirty then no where clause will be added.
   * @param obj - A BbObject object.
   * @param query - A type of AdminSelectQuery object.
   */
  protected void generateWhereClause(BbObject obj, AdminSelectQuery query)
  {
    // Get all the BbAttributes for the object.
    BbAttributes bbAttribs = obj.getBbAttributes();

    List<BbAttribute>list = bbAttribs.getBbAttributeList();
    Iterator<BbAttribute> iter = list.iterator();

    // Go through each attribute and check if any of the BbAttribute values have been set or not.
    // If so, then add that to the where clause.
    while(iter.hasNext())
    {
      BbAttribute attrib = iter.next();

      // If the attribute is not dirty (just means that nothing was set on the object) then skip.
      if( !attrib.getIsDirty() )
        continue;

      // A null value or Gender UNKNOWN both become an IS NULL condition.
      if (attrib.getValue() == null || attrib.getValue() == User.Gender.UNKNOWN)
      {
        query.addNullWhere(attrib.getName());
      }
      else if(attrib.getValue() instanceof Calendar)
      {
        // Calendar values match dates after the given one, not an exact date.
        query.addDateAfterWhere(attrib.getName(), (Calendar)attrib.getValue());
      }
      else
      {
        // See if this is a like clause or equals clause
        String value = attrib.getValue().toString();
        // A value containing % or ? is treated as a pattern, whatever its type.
        if(value.indexOf("%") > -1 || value.indexOf("?") > -1)
        {
          query.addLikeWhere(attrib.getName(), attrib.getValue());
        }
        else
        {
          // Strings without wildcards still use a like match; other types use equality.
          if(attrib.getType() == BbAttribute.Type.STRING)
          {
            if (attrib.getValue() == null)
            {
              query.addNullWhere(attrib.getName());
            }
            else
            {
              query.addLikeWhere(attrib.getName(), attrib.getValue());
            }
          }
          else
          {
            query.addWhere(attrib.getName(), attrib.getValue());
          }
        }
      }
    }
  }/*end generateWhereClause*/

}/*end AdminNewBaseDbLoader*/
