package blackboard.servlet.renderer.ngui.tabbedpanels;

import blackboard.servlet.data.ngui.TabbedPanel;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Renders a list of panels as tabs, or writes the lone panel's content alone when tabs are not
 * wanted.
 */
public class TabbedPanelsRenderer extends BaseRenderer 
{
    private List<TabbedPanel> _tabbedPanels;
    private boolean _showTabPanelIfOnlyOne;
    /**
     * Index of the tab shown first; -1 shows none. It is passed to the template unchecked.
     */
    private final int _visiblePanel;

    /**
     * Construct a Tabbed Panels Renderer
     * @param tabbedPanels List of TabbedPanel objects that will be rendered
     * @param showTabPanelIfOnlyOne Controls if a tabbed panel shall be rendered if there is only one panel 
     * 		If set to false then only the content of the one available tab will be rendered and no panel is shown.
     * @param visiblePanel Number of the tab that will be visible by default. For example :
     * 		0 -> First tab, 1-> Second tab ... -1 -> no visible tab
     * 
     */
    public TabbedPanelsRenderer(List<TabbedPanel> tabbedPanels, boolean showTabPanelIfOnlyOne, int visiblePanel)
    {
    	_tabbedPanels = tabbedPanels;
    	_showTabPanelIfOnlyOne = showTabPanelIfOnlyOne;
    	_visiblePanel = visiblePanel;
    }

    @Override
    public void render(Writer w)
    {     
    	// With one panel or fewer and the flag off, the tab markup is skipped. An empty or null
    	// list also lands here, and the direct write then fails because there is no first panel.
    	if (!hasMoreThanOneTab() && !_showTabPanelIfOnlyOne)
    	{
    	   renderContentWithoutTabs(w);   	   
    	}
    	else
    	{
    	   // From two panels up, or with the flag on, the whole list goes to the template together
    	   // with the default tab index.
    	   RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("tabbedpanels/tabbedpanels.vm");
    
    	   template.setParameter("tabbedPanels", _tabbedPanels);
    	   template.setParameter("visiblePanel", _visiblePanel);
    	   
    	   template.evaluate(w);
    	}
    }
    
    private boolean hasMoreThanOneTab()
    {
     	// A null list counts as "not more than one", so it never reaches size().
     	return ((_tabbedPanels != null) && (_tabbedPanels.size() > 1));
    }
    
    private void renderContentWithoutTabs(Writer writer)
    {
       try {
	       //Only a single panel is shown, so its content is written directly
		   writer.write(_tabbedPanels.get(0).getContent()); 
    	} 
        catch(IOException e) 
    	{
	       // Writer errors are rethrown unchecked because render declares no IOException.
	       throw new RuntimeException(e);
    	}    	
    }    
}
