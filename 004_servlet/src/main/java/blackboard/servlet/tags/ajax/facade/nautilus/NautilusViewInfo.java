/*
 * Holds the data for one notification view: source details keyed by string, the notification
 * items, course links keyed by course id, resources, expansion ids, user id, refresh date and
 * observer flag. It can also hold only an error message. Three constructors build a full view, an
 * empty one or an error-only one, and afterwards only the error message can change.
 */
package blackboard.servlet.tags.ajax.facade.nautilus;

import java.util.Map;
import java.util.Set;

public class NautilusViewInfo
{
    private Map<String, NautilusSourceInfo> _sourceInfo;

    private NotificationItemView[] _notifications;

    private Map<Long, String> _courseLinks;
    
    private Map<String, String> _resources;

    private String _userId;

    private Set<String> _expansionIds;

    private String _refreshDate;

    private String _errorMessage;
    
    // is the user an observer.
    private boolean _isObserver;

    /**
     * Stores each argument reference as given and leaves the error message null until
     * setErrorMessage is called.
     */
    public NautilusViewInfo(Map<String, NautilusSourceInfo> sourceInfo,
                            NotificationItemView[] notifications, Map<Long, String> courseLinks, Map<String,String> resources, Set<String> expansionIds,
                            String userId, String refreshDate, boolean isObserver)
    {
        _sourceInfo = sourceInfo;
        _notifications = notifications;
        _courseLinks = courseLinks;
        _resources = resources;
        _expansionIds = expansionIds;
        _userId = userId;
        _refreshDate = refreshDate;
        _isObserver = isObserver;
    }

    public NautilusViewInfo()
    {
        // no-arg constructor
    }

    /**
     * Sets only the error message, so every other getter returns null and getIsObserver returns
     * false.
     */
    public NautilusViewInfo(String errorMessage)
    {
        _errorMessage = errorMessage;
    }

    public Map<String, NautilusSourceInfo> getSourceInfo()
    {
        return _sourceInfo;
    }

    public NotificationItemView[] getNotifications()
    {
        return _notifications;
    }

    public Map<Long, String> getCourseLinks()
    {
        return _courseLinks;
    }
    
    public Map<String, String> getResources()
    {
        return _resources;
    }

    public Set<String> getExpansionIds()
    {
        return _expansionIds;
    }

    public String getUserId()
    {
        return _userId;
    }

    public String getRefreshDate()
    {
        return _refreshDate;
    }
    
    public boolean getIsObserver()
    {
        return _isObserver;
    }

    public String getErrorMessage()
    {
        return _errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        _errorMessage = errorMessage;
    }
}
