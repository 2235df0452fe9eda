package blackboard.servlet.renderer.ngui;

import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.servlet.tags.ngui.datacollection.StepSubmitTag;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for generating html code to display generic submit buttons
 */
public class GenericSubmitRenderer extends BaseRenderer
{
    public static final String PREFIX_TOP = "top_";
    public static final String PREFIX_BOTTOM = "bottom_";

    protected GenericSubmitButton _primaryButton;  // The primary button
    
    protected List<GenericSubmitButton> _secondaryButtons; // The secondary buttons
    
    protected StepSubmitTag.Location _location = StepSubmitTag.Location.both; // the location of buttons

    /**
     * Constructor - set the primary button and secondary buttons list
     * 
     * @param primaryButton The primary button
     * @param secondaryButtonsList The secondary buttons
     */
    public GenericSubmitRenderer(GenericSubmitButton primaryButton, List<GenericSubmitButton> secondaryButtonsList)
    {
        _primaryButton = primaryButton;
        _secondaryButtons = secondaryButtonsList;
    }

    /**
     * Constructor - set the primary and secondary buttons
     * 
     * @param primaryButton
     * @param secondaryButton
     */
    public GenericSubmitRenderer(GenericSubmitButton primaryButton, GenericSubmitButton secondaryButton)
    {
        _primaryButton = primaryButton;
        // With a null secondary button the list stays null, and renderButtons then omits the
        // secondary buttons.
        if(null != secondaryButton)
        {
            _secondaryButtons = new ArrayList<GenericSubmitButton>();
            _secondaryButtons.add(secondaryButton);
        }
    }
    
    public void setLocation(StepSubmitTag.Location location)
    {
        _location = location;
    }

    /**
     * render into the given writer
     * 
     * @param w writer to write into
     */
    public void render(Writer w)
    {
        // Only the bottom prefix is rendered here, so a "top" location makes this write nothing.
        renderButtons(w, PREFIX_BOTTOM);
    }
    
    /**
     * The location acts as a filter: "bottom" suppresses top_ buttons, "top" suppresses bottom_
     * buttons, and "both" renders either prefix.
     */
    protected void renderButtons(Writer w, String buttonIdPrefix)
    {
        // skip the buttons whose prefix does not match the configured location
        if ((StepSubmitTag.Location.bottom.equals(_location) && PREFIX_TOP.equals(buttonIdPrefix)) ||
            (StepSubmitTag.Location.top.equals(_location) && PREFIX_BOTTOM.equals(buttonIdPrefix)))
        {
            return;
        }
        RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("/page/genericSubmitButtons.vm");
        template.setParameter("buttonIdPrefix", buttonIdPrefix);
        template.setParameter("primaryButton", _primaryButton);
        // An empty or null secondary list leaves the parameter unset rather than passing an empty
        // list.
        if (_secondaryButtons != null && _secondaryButtons.size() > 0)
        {
            template.setParameter("secondaryButtons", _secondaryButtons);
        }
        template.evaluate(w);
    }

    /**
     * @return the rendered bottom buttons html
     */
    public String render() {
        StringWriter sw = new StringWriter();
        renderButtons(sw, PREFIX_BOTTOM);
        return sw.toString();
    }
}
