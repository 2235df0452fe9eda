package blackboard.platform.module;

import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.PaletteItem;
import blackboard.data.navigation.PaletteItemControl;
import blackboard.persist.PersistenceException;
import blackboard.persist.navigation.NavigationItemDbLoader;
import blackboard.platform.gate.service.RegisteredToolsModuleTool;
import blackboard.platform.gate.service.RegisteredToolsModuleTools;
import blackboard.platform.gate.service.ToolsModuleManager;
import blackboard.platform.gate.service.ToolsModuleManagerFactory;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides which tools the Tools module shows a user, combining palette access rules with vetoes
 * from ToolsModuleManager extensions.
 */
public class ToolModuleHelper
{
    /**
     * Returns true if a section tool is allowed to be viewed (which means the tool is
     * also allowed to be viewed if it is one to
     * be put on the Tools tool module.).
     * @param internalHandle  internal handle for section tool
     * @return true by default. Returns false if a ToolsModuleManager extension
     * prohibits it for the given tool.
     */
    public boolean toolSectionAllowsViewingToolOnToolModule(String internalHandle)
    {
        if (StringUtil.isEmpty(internalHandle))
        {   // If no handle, all is good
            return true;
        }
        
        boolean include = true;
        
        // Any single manager returning TRUE vetoes the tool; null and FALSE both leave it
        // included.
        Collection<ToolsModuleManager> mgrs = ToolsModuleManagerFactory.getToolsModuleManagers();
        for (ToolsModuleManager mgr : mgrs)
        {
            Boolean shouldExcludeFromMyInstitutionToolsModule = mgr.shouldExcludeFromMyInstitutionToolsModule(internalHandle);
            if ((shouldExcludeFromMyInstitutionToolsModule != null) && (shouldExcludeFromMyInstitutionToolsModule == true))
            {
                include = false;
                break;
            }
        }
        
        return include;
    }

    /**
     * Determines whether a tool should be made
     * available to particular user in the Tools tool module.
     * 
     * @param pic tool to check
     * @return true if the user can see it, false otherwise
     */
    public boolean toolModuleAllowsViewingTool( HttpServletRequest request, PaletteItemControl pic )
    {
        // A tool is shown only when it is available, the user has access, and its navigation
        // application is not filtered out.
        return (userHasAccess(request, pic) && !(filterPaletteItem(pic.getPaletteItem())));
    }
    
    /**
     * Get a list of the tool section/control panel tools.
     * @param request
     * @return
     * @throws Exception
     */
    public List<ToolModuleAndSectionTool> getMyBbToolSectionTools(HttpServletRequest request) throws Exception {
        List<PaletteItemControl> filteredToolModuleList = getVisibleToolModuleTools(request);
        List<RegisteredToolsModuleTool> filteredTools = getVisibleMyBbSectionRegisteredTools();
        // Merges the visible palette tools with the registered section tools into one list.
        List<ToolModuleAndSectionTool> tools = new ToolModuleAndSectionConsolidater().buildMyBbToolSectionList(filteredToolModuleList, filteredTools);
        return tools;
    }
    
    /**
     * Get tools module registered tools that are visible in tools tab list
     * @return
     */
    private List<RegisteredToolsModuleTool> getVisibleMyBbSectionRegisteredTools()
    {
        List<RegisteredToolsModuleTool> filteredTools = new ArrayList<RegisteredToolsModuleTool>();
        List<RegisteredToolsModuleTool> toolSectionList = RegisteredToolsModuleTools.getRegisteredToolsModuleTools();
        for(RegisteredToolsModuleTool sectionTool : toolSectionList)
        {
            if ( includeRegisteredToolOnToolsModule(sectionTool.getHandle()) )
            {
                filteredTools.add(sectionTool);
            }
        }
        return filteredTools;
    }
    
    /**
     * Same veto rule as toolSectionAllowsViewingToolOnToolModule, but an empty handle still
     * consults every manager.
     */
    private boolean includeRegisteredToolOnToolsModule(String handle)
    {
        boolean includeTool = true;
        
        Collection<ToolsModuleManager> mgrs = ToolsModuleManagerFactory.getToolsModuleManagers();
        for (ToolsModuleManager mgr : mgrs)
        {
            Boolean shouldExcludeFromMyInstitutionToolsModule = mgr.shouldExcludeFromMyInstitutionToolsModule(handle);
            if ((shouldExcludeFromMyInstitutionToolsModule != null) && (shouldExcludeFromMyInstitutionToolsModule == true))
            {
                includeTool = false;
                break;
            }
        }
        
        return includeTool;
    }
    
    /** 
     * Get tools module tools that current user is allowed to see.
     * @param request
     * @return
     * @throws Exception
     */
    private List<PaletteItemControl> getVisibleToolModuleTools(HttpServletRequest request) throws Exception {
        // Starts from the palette item controls of the tools palette.
        List<PaletteItemControl> picList = PaletteItemControl.getPaletteItemControlList("tools");
        List<PaletteItemControl> filteredToolModuleList = filterToolModuleList(request, picList);
        return filteredToolModuleList;
    }

    /**
     * Returns the tools from the given list that the user is allowed to see
     * in the Tools tool module.
     * @param request
     * @param picList
     * @return
     * @throws Exception
     */
    private List<PaletteItemControl> filterToolModuleList(HttpServletRequest request, List<PaletteItemControl> picList) throws Exception
    {
        List<PaletteItemControl> filteredPaletteItemList = new ArrayList<PaletteItemControl>();
        
        for (PaletteItemControl pic : picList)
        {
            if ( toolModuleAllowsViewingTool(request, pic) )
            {
                filteredPaletteItemList.add(pic);
            }
        }
        return filteredPaletteItemList;
    }

    /**
     * @param pic
     * @return true if the tool is available and the user has access to it
     */
    @SuppressWarnings({"deprecation"})
    private static boolean userHasAccess( HttpServletRequest request,
                                          PaletteItemControl pic )
    {
        return pic.isAvailable() && pic.userHasAccess( request );
    }
    
    /**
     * @param pi
     * @return true if the palette item's navigation application is filtered out
     */
    private static boolean filterPaletteItem( PaletteItem pi)
    {
        // Only application-type palette items can be filtered; all other types are kept.
        if( pi.getType() != PaletteItem.Type.APPLICATION  )
        {
            return false;
        }

        // we have an application type.  Get the navigation item application
        // and see if the tool should be shown.
        try
        {
           NavigationItem ni =
              NavigationItemDbLoader.Default.getInstance().
                  loadByInternalHandle( pi.getNavigationItemHandle() );

           // An item with no navigation application is never filtered.
           if( !StringUtil.notEmpty(ni.getApplication()) )
           {
               return false;
           }

           return NavigationApplicationUtil.filterNavigationApplication( ni.getApplication() );
        }
        catch( PersistenceException pe )
        {
            // A load failure keeps the tool visible instead of hiding it.
            return false;
        }
    }

}
