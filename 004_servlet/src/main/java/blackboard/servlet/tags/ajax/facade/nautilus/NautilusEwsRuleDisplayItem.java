package blackboard.servlet.tags.ajax.facade.nautilus;

import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.ls.ews.service.EwsServiceFactory;
import blackboard.persist.PkId;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

/**
 * Represents a single EWS rule
 *
 */
public class NautilusEwsRuleDisplayItem
{
    // source type for EWS
    public static final String SOURCE_TYPE = "EW";
    
    /**
     * Always the EWS source type; the view has no other value for it.
     */
    private final String _sourceType = SOURCE_TYPE;
    private final long _courseId;
    private final String _ruleId;
    private String _ruleName;
    /**
     * Kept in step with the warned count by setWarnedCount, but setRuleName does not rebuild it.
     */
    private String _ruleTitleDisplay; // display value of the rule name and the warned count (units), such as "Rules (12)"
    private String _lastRefreshDate;
    private int _warnedCount;
    /**
     * Defaults to true; only the not-found path in the helper clears it.
     */
    private boolean _ruleFound = true;

    // used for front end communication for interactions such as forced refresh
    private String _viewId = null;
    
    public NautilusEwsRuleDisplayItem(EwsRuleDisplay ruleDisplay)
    {
        _courseId = ((PkId)ruleDisplay.getCourseId()).getKey();
        _ruleId = ruleDisplay.getId().toExternalString();
        _ruleName = ruleDisplay.getRuleName();
        _warnedCount = ruleDisplay.getWarnedCount();
        
        // With no refresh date the text falls back to the "never refreshed" bundle message.
        if (ruleDisplay.getLastRefreshDate() != null)
        {
            BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
            // The date is formatted in the current context locale, short style.
            String dateStr = locale.formatDate(ruleDisplay.getLastRefreshDate().getTime(), BbLocale.Date.SHORT);
            _lastRefreshDate = EwsServiceFactory.getEwsService().generateBundleMessage("nautilus.refreshed", new String[] { dateStr });
        }
        else
        {
            _lastRefreshDate = EwsServiceFactory.getEwsService().generateBundleMessage("nautilus.refreshed.never", new String[0]);
        }
        
        // For example, a rule named "Late" with 4 warned users gives "Late (4)".
        _ruleTitleDisplay = _ruleName + " (" +  _warnedCount + ")"; // display with the formatting "Rule Name (Rule Count)"
    }
    
    /**
     * For a rule that no longer exists; name, title and refresh text stay null and the warned
     * count stays 0.
     */
    public NautilusEwsRuleDisplayItem(long courseId, String ruleId)
    {
        _courseId = courseId;
        _ruleId = ruleId;
    }
    
    public int getWarnedCount()
    {
        return _warnedCount;
    }
    
    public void setWarnedCount(int warnedCount)
    {
        _warnedCount = warnedCount; // the associated units count
        // With a null rule name this gives "null (n)".
        _ruleTitleDisplay = _ruleName + " (" +  _warnedCount + ")"; // display with the formatting "Rule Name (Rule Count)"
    }
    
    public long getCourseId()
    {
        return _courseId;
    }
    
    public String getLastRefreshDate()
    {
        return _lastRefreshDate;
    }
    
    public String getRuleId()
    {
        return _ruleId;
    }
    
    public String getRuleName()
    {
        return _ruleName;
    }
    
    public String getSourceType()
    {
        return _sourceType;
    }
    
    public String getRuleTitleDisplay()
    {
        return _ruleTitleDisplay;
    }
    
    /**
     * Returns whether or not the rule was found during a lookup.  Rules can be refreshed but if the
     * rule could not be found, then this is set to false and the view controller can report the error
     * so the user knows.  Otherwise, it will look like no updates have occurred.
     * 
     * @return true if found in the database, otherwise false.
     */
    public boolean getRuleFound()
    {
        return _ruleFound;
    }
    
    /**
     * Sets whether or not the rule was found during a refresh lookup.
     * 
     * @param ruleFound
     */
    public void setRuleFound(boolean ruleFound)
    {
        _ruleFound = ruleFound;
    }
    
    /**
     * Gets the view ID for this EWS item.  It's a user defined ID that's
     * used by the view to differentiate different EWS items.
     * 
     * @return
     */
    public String getViewId()
    {
        return _viewId;
    }
    
    /**
     * Sets the view ID for this specific EWS item.  It's used by the view
     * to differentiate EWS items from each other.
     * 
     * @param viewId
     */
    public void setViewId(String viewId)
    {
        _viewId = viewId;
    }
    
    /* mutators for the caching */
    
    public void setLastRefreshDate(String lastRefreshDate)
    {
        _lastRefreshDate = lastRefreshDate;
    }
    
    public void setRuleTitleDisplay(String ruleTitleDisplay)
    {
        _ruleTitleDisplay = ruleTitleDisplay;
    }
    
    public void setRuleName(String ruleName)
    {
        // The title display is not rebuilt here; call setRuleTitleDisplay or setWarnedCount
        // afterwards.
        _ruleName = ruleName;
    }
}
