package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.List;
import java.util.Map;
import java.util.Set;

/*
Class to hold EWS display data that is used to construct the EWS display view classes.
*/
public class NautilusEwsRuleDisplayInfo
{
    /**
     * Despite the name this is a Set; its iteration order is the course display order chosen by
     * the helper.
     */
    private final Set<Long> _courseIdsList;
    private final Map<Long, String> _courseIdToCourseNameMap;
    private final Map<Long, List<NautilusEwsRuleDisplayItem>> _courseIdToEwsDisplayMap;
    private final Map<String, NautilusEwsRuleDisplayItem> _ewsIdToEwsDisplayMap;
    private final List<NautilusActionView> _actionsList;
    /**
     * Unlike the other fields this is not final and is null until setCourseLinks is called.
     */
    private Map<Long, String> _courseLinks;
    
    /**
     * Constructor.
     * 
     * @param courseIdsList set of course ids of the EWS rules for the view
     * @param courseIdToCourseNameMap map with key values of course id to the course name
     * @param courseIdToEwsDisplayMap a map with key values of course id to the list of EWS rule display items
     * @param ewsIdToEwsDisplayMap a map with key values of EWS rule id to the EWS rule display item
     * @param actions the actions that are available on an EWS item
     */
    public NautilusEwsRuleDisplayInfo(Set<Long> courseIdsList, Map<Long, String> courseIdToCourseNameMap,
                        Map<Long, List<NautilusEwsRuleDisplayItem>> courseIdToEwsDisplayMap,
                        Map<String, NautilusEwsRuleDisplayItem> ewsIdToEwsDisplayMap,
                        List<NautilusActionView> actions)
    {
        // The collections are stored as given, not copied, so later changes by the caller show
        // through.
        _courseIdsList = courseIdsList;
        _courseIdToCourseNameMap = courseIdToCourseNameMap;
        _courseIdToEwsDisplayMap = courseIdToEwsDisplayMap;
        _ewsIdToEwsDisplayMap = ewsIdToEwsDisplayMap;
        _actionsList = actions;
    }
    
    public Set<Long> getCourseIdsList()
    {
        return _courseIdsList;
    }
    
    public Map<Long, String> getCourseIdToCourseNameMap()
    {
        return _courseIdToCourseNameMap;
    }
    
    public Map<Long, List<NautilusEwsRuleDisplayItem>> getCourseIdToEwsDisplayMap()
    {
        return _courseIdToEwsDisplayMap;
    }

    public Map<String, NautilusEwsRuleDisplayItem> getEwsIdToEwsDisplayMap()
    {
        return _ewsIdToEwsDisplayMap;
    }
    
    public List<NautilusActionView> getActionsList()
    {
        return _actionsList;
    }
    
    /**
     * Returns null when no links were set.
     */
    public Map<Long, String> getCourseLinks()
    {
        return _courseLinks;
    }
    
    public void setCourseLinks(Map<Long, String> links)
    {
        _courseLinks = links;
    }
}
