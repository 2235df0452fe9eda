/*
 * Supplies the base picker tag with a fixed tag name and the picker URL to open. The URL depends
 * on whether the portfolio plugin can be found.
 */
package blackboard.servlet.tags;

import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInManagerFactory;

/**
 * This class determines which picker to render: the CMS version or the Portfolio version.
 */
public class ContentPickerTag extends BasePickerTag 
{
    // Constants
    private static final String  TAG_NAME                = "ContentPickerTag";
    private static final String  SP14_PICKER_URL        = "/webapps/bbcms/execute/content/picker?dispatch=openPicker";
    private static final String  PORTFOLIO_PICKER_URL    = "/webapps/portfolio/execute/content/picker?dispatch=openPicker";
    
    /**
     * @see blackboard.servlet.tags.BasePickerTag#getTagName()
     */
    @Override
    protected String getTagName() 
    {
        return TAG_NAME;
    }
    
    /**
     * @see blackboard.servlet.tags.BasePickerTag#getPickerUrl()
     */
    @Override
    protected String getPickerUrl() 
    {
        PlugIn portfoliob2 = PlugInManagerFactory.getInstance().getPlugIn("bb", "portfolio", true);
        // A null plugin lookup selects the CMS picker; any plugin found selects the portfolio
        // picker.
        if (portfoliob2 == null)
        {
            return SP14_PICKER_URL;
        }
        else
        {
            return PORTFOLIO_PICKER_URL;
        }
    }
}
