package blackboard.servlet.util;

import blackboard.data.navigation.CourseNavigationItem;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.CourseNavigationItemDbLoader;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.integration.service.IntegrationUtils;
import blackboard.servlet.data.CaretBean;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Class containing methods used to load navigation items into the model.
 */
public class NavItemControlUtil 
{
  /**
   * Loads the child navigation items in the specified navigation
   * item family and returns the data as a List of CaretBean objects
   * @param strFamily The family to load the children from
   * @param integrationId The integration id used to load extra visible information
   * @return A List of CaretBean objects
   */
  public static List<CaretBean> loadCaretsFromFamilyAndIntegrationId(String strFamily, 
      Id integrationId) throws KeyNotFoundException,
                                PersistenceException
  {       
      List<NavigationItemControl> nics = loadNICListFromFamily(strFamily);
      return loadSupportedCaretsByIntegrationId(nics, integrationId);
  }
  
    /**
     * Loads the child navigation items in the specified navigation
     * item family and a specified component type and returns the
     * data as a List of CaretBean objects
     * @param strFamily The family to load the children from
     * @param ct Component Type for navigation items
     * @param integrationId The integration id used to load extra visible information
     * @return A List of CaretBean objects
     */
    public static List<CaretBean> loadCaretsFromFamilyComponentTypeAndIntegrationId(String strFamily, 
        NavigationItem.ComponentType ct, Id integrationId) throws KeyNotFoundException,
                                  PersistenceException
    {       
        List<NavigationItemControl> nics = loadNICListFromFamilyAndComponentType(strFamily, ct);
        return loadSupportedCaretsByIntegrationId(nics, integrationId);
    }
    
    /**
     * Filters the navigation item based on integration and turns the valid 
     * navigation items into CaretBeans
     */
    private static List<CaretBean> loadSupportedCaretsByIntegrationId(List<NavigationItemControl> nics, 
        Id integrationId) throws KeyNotFoundException,
                                    PersistenceException
    {          
        List<NavigationItemControl> validNics = new ArrayList<NavigationItemControl>();
        // Without an integration id every control is kept, and the converter below still drops
        // invisible items and items without a link.
        if(integrationId == null)    // No filtering needed
        {
            validNics.addAll(nics);
        }
        else
        {
            for(NavigationItemControl nic : nics)
            {
                NavigationItem ni = nic.getNavigationItem();                                
                
                // Only controls whose item the integration supports are kept, in their original
                // order.
                if(IntegrationUtils.isNavItemSupported(integrationId, ni))
                {
                    // If it's a navigation item the integration supportes, it's valid
                    validNics.add(nic);
                }                
            }
        }
        
        return convertNavItemsToCaretBeans(validNics);
    }

  /**
   * Loads the child navigation items in the specified navigation
   * item family and returns the data as a List of CaretBean objects
   * @param navItem The family to load the children from
   * @return A List of CaretBean objects
   */
  public static List<CaretBean> loadCaretsFromFamily(String navItem) throws KeyNotFoundException,
                                PersistenceException
  {       
      return convertNavItemsToCaretBeans(loadNICListFromFamily(navItem));
  }  

  /**
   * Loads the child navigation items in the specified navigation
   * item family and a specified component type and returns the
   * data as a List of CaretBean objects
   * @param strFamily The family to load the children from
   * @param ct Component Type for navigation items
   * @return A List of CaretBean objects
   */
  public static List<CaretBean> loadCaretsFromFamilyAndComponentType(String strFamily, NavigationItem.ComponentType ct) 
         throws KeyNotFoundException, PersistenceException
  {       
      List<NavigationItemControl> nics = loadNICListFromFamilyAndComponentType(strFamily, ct);
      return convertNavItemsToCaretBeans(nics);
  }  
  
  /**
   * Loads the child navigation items in the specified navigation
   * item family and a specified component type and returns the
   * data as a List of NavigationItemControl objects
   * @param strFamily The family to load the children from
   * @param ct Component Type for navigation items
   * @return A List of NavigationItemControl objects
   */
  public static List<NavigationItemControl> loadNICListFromFamilyAndComponentType(
      String strFamily, NavigationItem.ComponentType ct) 
         throws KeyNotFoundException, PersistenceException
  {            
      NavigationItemControl nic = null;
      // The parent is loaded first, and the children are then read through this same control.
      nic = NavigationItemControl.createInstance(strFamily);
      nic.loadParent();
      return nic.loadChildrenByfamilyAndComponentType(ct);             
  }  

  /**
   * Loads the child navigation items in the specified navigation
   * item family and returns the data as a List of NavigationItemControl objects
   * @param navItem The family to load the children from
   * @return A List of NavigationItemControl objects
   */
  private static List<NavigationItemControl> loadNICListFromFamily(String navItem) 
         throws KeyNotFoundException, PersistenceException
  {            
      // This is the same sequence as above but loads every child, whatever its component type.
      NavigationItemControl nic = null;
      nic = NavigationItemControl.createInstance(navItem);
      nic.loadParent();
      return nic.loadChildren();             
  }
  
  /**
   * Loads the child navigation items in the specified navigation
   * item family and returns the data as a List of NavigationItems objects
   * @deprecated
   * @param navItem The family to load the children from
   * @return A List of NavigationItems objects
   */
  @Deprecated
  public static List<NavigationItem> loadNavItemsFromFamily(String navItem) 
         throws KeyNotFoundException, PersistenceException
  {            
      NavigationItemDbLoader niDbLdr = NavigationItemDbLoader.Default.getInstance(); 
      NavigationItemControl childNic = null;
      NavigationItem ni = null;      
      Iterator niItr = niDbLdr.loadByFamily(navItem).iterator();
      String href = null;
      NavigationItem navItemView = null;
      
      List<NavigationItem> navItems = new ArrayList<NavigationItem>();
      
      while(niItr.hasNext())
      {
          childNic = NavigationItemControl.createInstance((NavigationItem)niItr.next());
          ni = childNic.getNavigationItem();
          // Reset on every pass so that a link from the previous item never carries over.
          href = null;
          
          // Invisible items are skipped before any access or course check is made.
          if(!ni.getIsVisible())
          {
              continue;
          }
                    
          // The link stays null unless both availability and user access pass. Inside that branch
          // a redirect URL wins, even when the item itself is not available.
          if(childNic.isNavItemAndToolAvailable() && childNic.userHasAccess())
          {
              // Only check the URL link if both the NavItem and components (tool/integration-of-tool) are
              // enabled and available
              if(childNic.isNavItemAvailable())
              {
                  // Navigation item is available
                  href = childNic.getUrl();                  
              }
              
              if(StringUtil.notEmpty(childNic.getRedirectUrl()))
              {
                  // if a redirect URL exists, it supercedes the "normal" navigation item href link.
                  href = childNic.getRedirectUrl();
              }                         
          }         
          
          // The context is read per item. The course check applies only inside a course and
          // outside the admin panel.
          final Context bbContext = ContextManagerFactory.getInstance().getContext();
          // Only do the below if we are not in adminpanel 
          if (bbContext.getContextOverride() != Context.OverrideType.ADMIN_PANEL && !Id.UNSET_ID.equals(bbContext.getCourseId()))
          {
            CourseNavigationItemDbLoader cniLoader = CourseNavigationItemDbLoader.Default.getInstance();
            CourseNavigationItem cni = cniLoader.loadByCourseIdAndInternalHandle(bbContext.getCourseId(), childNic.getHandle());
            // A disabled course item clears the link, so the item is dropped even when the user
            // has access.
            if(!cni.getIsEnabled())
            {
                // If the CNI is disabled, don't return the href
                href = null;
            }
          }
          
          
          // The view carries only label, link, description and handle. Items without a link are
          // never added, so the result may be empty.
          navItemView = new NavigationItem();
          if(StringUtil.notEmpty(href))
          {              
              // A user-defined label takes precedence over the default label.
              if(StringUtil.notEmpty(childNic.getUserLabel()))
              {
                  navItemView.setLabel(childNic.getUserLabel());                  
              }
              else
              {
                  navItemView.setLabel(childNic.getLabel());
              }                            
              navItemView.setHref(href);
              navItemView.setDescription(childNic.getDescription());
              navItemView.setInternalHandle(ni.getInternalHandle());
              navItems.add(navItemView);
          }                  
      }
      return navItems;       
  }  
  
  /**
   * Converts the given List of NavigationItemControl objects into a list of
   * Caret jsp design-pattern beans
   * @param options List of NavigationItemControl objects
   * @return List of Caret Objects
   */
  private static List<CaretBean> convertNavItemsToCaretBeans(List<NavigationItemControl> options) throws PersistenceException
  {
      Iterator<NavigationItemControl> itr = options.iterator();
      
      NavigationItemControl childNic = null;
      NavigationItem ni = null;
      
      List<CaretBean> carets = new ArrayList<CaretBean>();      
      
      String href = null;
      String target = null;
      String label = null;
      String subGroup = "0";
      while(itr.hasNext())
      {
          childNic = itr.next();
          ni = childNic.getNavigationItem();
          // Per-item state is reset so that nothing from the previous item leaks into this one.
          href = null;
          label = null;
          subGroup = "0";
          
          if(!ni.getIsVisible())
          {
              continue;
          }
                    
          if(childNic.isNavItemAndToolAvailable() && childNic.userHasAccess())
          {
              // Only check the URL link if both the NavItem and components (tool/integration-of-tool) are
              // enabled and available
              if(childNic.isNavItemAvailable())
              {
                  // Navigation item is available
                  href = childNic.getUrl();                  
              }
              
              if(StringUtil.notEmpty(childNic.getRedirectUrl()))
              {
                  // if a redirect URL exists, it supercedes the "normal" navigation item href link.
                  href = childNic.getRedirectUrl();
              }                         
          }
          
          // The target is read whether or not a link survives. It is discarded with the item when
          // there is no link.
          target = childNic.getTarget();
          final Context bbContext = ContextManagerFactory.getInstance().getContext();
          // Only do the below if we are not in adminpanel
          if (bbContext.getContextOverride() != Context.OverrideType.ADMIN_PANEL && !Id.UNSET_ID.equals(bbContext.getCourseId()))
          {
            CourseNavigationItemDbLoader cniLoader = CourseNavigationItemDbLoader.Default.getInstance();
            CourseNavigationItem cni = cniLoader.loadByCourseIdAndInternalHandle(bbContext.getCourseId(), childNic.getHandle());
            if(!cni.getIsEnabled())
            {
                // If the CNI is disabled, don't return the href
                href = null;
            }
          }
          
          if(StringUtil.notEmpty(childNic.getUserLabel()))
          {
              label = childNic.getUserLabel();                  
          }
          else
          {
              label = childNic.getLabel();
          }
          
          // A blank sub-group falls back to "0".
          if(StringUtil.notEmpty(ni.getSubGroup()))
          {
              subGroup = ni.getSubGroup();
          }
          else
          {
              subGroup = "0";
          }
          
          // Items without a link are dropped, so the list can be shorter than the input, or empty.
          if(StringUtil.notEmpty(href))
          {                 
              CaretBean cb = new CaretBean(label, childNic.getDescription(), href, target, subGroup);
              cb.setInternalHandle(childNic.getHandle());
              carets.add(cb);              
          }                  
      }
      return carets;       
  }  
  
  /**
   * Converts the given NavigationItem name (internal handle) to the href location of the navigation
   * item.
   * @param navItem The name of the navigation item to convert
   * @return The href path of the navigationItem
   */
  public static String navItemToHref(String navItem)
  {
      NavigationItemControl nic; 
	try 
	{
		// Any failure, including a missing item, is rethrown unchecked so callers need no throws
		// clause.
		nic = NavigationItemControl.createInstance(navItem);
		String url = nic.getUrl();        
		return url;
	} catch (Exception e) {
		throw new RuntimeException(e);
	}
  }    
}
