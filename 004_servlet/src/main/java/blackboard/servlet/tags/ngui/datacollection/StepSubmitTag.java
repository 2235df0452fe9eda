/*
 * Builds the final submit step of a data collection from the inherited submit-button setup, and
 * registers it with the enclosing renderer delegate instead of writing HTML itself. When no title
 * is given, the title falls back to the primary button's label. When no instructions are given,
 * they are assembled from each button's own instruction or from a localized help key.
 */
package blackboard.servlet.tags.ngui.datacollection;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInUtilEx;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.RendererDelegateHelper;
import blackboard.servlet.renderer.ngui.datacollection.DataCollectionComponentRendererDelegate;
import blackboard.servlet.renderer.ngui.datacollection.SubmitStepRenderer;
import blackboard.servlet.tags.ngui.GenericSubmitTag;
import blackboard.util.StringUtil;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class StepSubmitTag extends GenericSubmitTag
{

  public enum Location
  {
    top, bottom, both
  }

  private String _title;
  private String _instructions;

  private String _hideNumber;
  private Location _location = Location.both;

  @Override
  public void doTag() throws JspException, IOException
  {
    // Runs the base-class setup before the inherited button fields and body HTML are read below.
    startInitTag();

    if (StringUtil.isEmpty(_title))
    {
      _title = _primaryButton.getLabel();
    }

    if (StringUtil.isEmpty(_instructions))
    {
      _instructions = getButtonInstruction(_primaryButton);
      for (GenericSubmitButton button : _secondaryButtons)
      {
        // Button instructions are joined with single spaces, primary first: "Save changes" and
        // "Discard" give "Save changes Discard".
        _instructions += " " + getButtonInstruction(button);
      }
    }

    SubmitStepRenderer renderer = new SubmitStepRenderer(_title, _instructions, _bodyHtml, _primaryButton, _secondaryButtons, false, _hideNumber, false);
    renderer.setLocation(_location);
    DataCollectionComponentRendererDelegate delegate = RendererDelegateHelper.findRendererDelegate(this,
        DataCollectionComponentRendererDelegate.class, false);
    if (delegate == null)
    {
      throw new IllegalArgumentException("Submit step must be in a Data collection page");
    }
    else
    {
      delegate.setSubmitStepRenderer(renderer);
    }
    
    reset();
  }

  @Override
  protected void reset()
  {
    _title = null;
    _instructions = null;
    // Resets hideNumber to the string "false", not to null as at construction.
    _hideNumber = "false";
    _location = Location.both;
    super.reset();
  }

  public void setLocation(String location)
  {
    // Only the exact names top, bottom or both are accepted; any other value makes valueOf throw
    // IllegalArgumentException.
    _location = Location.valueOf(location);
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getHideNumber()
  {
    return _hideNumber;
  }

  public void setInstructions(String instructions)
  {
    _instructions = instructions;
  }

  public void setHideNumber(String number)
  {
    _hideNumber = number;
  }

  /**
   * Prefers the button's explicit instruction. Otherwise it looks up button.<helpKey>.helpkey (for
   * example button.submit.helpkey for help key submit) in the tags bundle, then in the current
   * plug-in's bundle. It returns an empty string when the button has no help key.
   */
  private String getButtonInstruction(GenericSubmitButton button)
  {
    if (!StringUtil.isEmpty(button.getInstruction()))
    {
      return button.getInstruction();
    }

    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    String buttonInstructions = StringUtil.EMPTY_STRING;

    if (!StringUtil.isEmpty(button.getHelpKey()))
    {
      buttonInstructions = bundle.getString("button." + button.getHelpKey() + ".helpkey");
      if (StringUtil.isEmpty(buttonInstructions))
      {
        PlugIn currentPlugIn = PlugInUtilEx.getCurrentPlugIn();
        if (currentPlugIn != null)
        {
          BbResourceBundle pluginBundle = BundleManagerFactory.getInstance().getPluginBundle(currentPlugIn.getId());
          buttonInstructions = pluginBundle.getString("button." + button.getHelpKey() + ".helpkey");
        }
      }
    }

    return buttonInstructions;
  }

}
