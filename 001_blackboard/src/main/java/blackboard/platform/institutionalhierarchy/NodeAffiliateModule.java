package blackboard.platform.institutionalhierarchy;

import blackboard.persist.Id;

import java.util.List;

/**
 * Interface for extending the Institution Hierarchy.  Provides a means for adding
 * or linking to data from other modules for the Node Summary page.
 */
public  interface NodeAffiliateModule<T extends NodeAffiliate>
{
  /**
   * Key under which implementations of this interface are registered as extensions.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.nodeAffiliateModule";

  /**
   * Retrieve the affiliate data identified and represented by the provided context.
   * @param context  The context associated with the affiliate to be retrieved
   * @return  The affiliate.  This may reference live data behind the affiliate.
   */
  public T get(NodeAffiliateContext context);

  /**
   * Retrieve the affiliate data identified and represented by the provided contexts.
   * @param contexts  The contexts associated with the affiliates to be retrieved
   * @return  A list of affiliates.  This may reference live data behind the affiliate.
   */
  public List<T> get(List<NodeAffiliateContext> contexts);
  
  /**
   * Save the provided affiliate to the data store it is associated with.
   * @param affiliate  An instance of an affiliate of implementation type T
   * @param context The context with which the affiliate is associated
   * @param singleMode Whether the affiliate needs to be saved as a single mode or not
   * @return The affiliate saved with this call.
   */
  public T save(T affiliate, NodeAffiliateContext context, boolean singleMode);
  
  /**
   * Updates the Id(s) of the affiliate data specified with the given Node ID(s).
   * @param affiliate An instance of an affiliate of implementation type T
   * @param nodeIds
   */
  public void update(T affiliate, List<Id> nodeIds);

  /**
   * Remove the provided affiliate from the data store it is associated with.
   * @param affiliate  An instance of an affiliate of implementation type T
   */
  public void delete( T affiliate );

  /**
   * Return the localized type label for this affiliate interface
   * @return A type label for the range of affiliates managed by this interface
   */
  public String getAffiliateTypeLabel();

  /**
   * Return the localized description for this affiliate interface
   * @return A description of the range of affiliates managed by this interface
   */
  public String getAffiliateTypeDescription();

  /**
   * Return the localized identifier for this affiliate interface
   * @return A unique identifer for the range of affiliates managed by this interface
   */
  public String getAffiliateTypeIdentifier();

  /**
   * Returns the list of all affiliates of the type to which this affiliate module corresponds
   * @return A list of all NodeAffiliates of this module's type
   */
  public List<T> getAllAffiliates() throws Exception;

  /**
   * Returns the URL to which the add affiliate action should point.
   */
  public String getAffiliateUrl();

  /**
   * Returns the ActionControlBarInfo for the expected menu for the add affiliate actions.
   * @param nodeId 
   */
  public ActionControlBarInfo getActionControlBarInfo(String nodeId);

  /**
   * Simple holder class for return data for getActionControlBarInfo
   */
  public class ActionControlBarInfo
  {
    private String _menuTitle;
    private List<ActionMenuInfo> _menuItems;

    public ActionControlBarInfo(String menuTitle, List<ActionMenuInfo> menuItems)
    {
      _menuTitle = menuTitle;
      _menuItems = menuItems;
    }
    
    public List<ActionMenuInfo> getMenuItems()
    {
      return _menuItems;
    }
    
    public String getMenuTitle()
    {
      return _menuTitle;
    }

    /**
     * Simple holder class for data for getActionControlBarInfo
     */
    public static class ActionMenuInfo
    {
      private String _menuItemTitle;
      private String _menuHref;

      public ActionMenuInfo(String menuItemTitle, String menuHref)
      {
        _menuItemTitle = menuItemTitle;
        _menuHref = menuHref;
      }
      
      public String getMenuItemTitle()
      {
        return _menuItemTitle;
      }
      
      public String getMenuHref()
      {
        return _menuHref;
      }
    }
  }
}
