package blackboard.servlet.tags;

import blackboard.servlet.data.TitlebarButtonBean;
import blackboard.servlet.data.TitlebarContextButtonBean;

import java.util.List;

/**
 * The context button tag is a simple way to create a drop down menu of titlebar buttons
 * with one button visible and highlighted.
 * 
 */
public class TitlebarContextButtonTag extends TitlebarButtonTag
{
  private static final long serialVersionUID = -6263963926535196084L;

  /**
   * @return the name of the active button.
   */
  public String getActive()
  {
    return _active;
  }

  /**
   * Sets the active drop down button.
   * This is a label of one of the buttons.
   * 
   * @param _active name of the label of the button at startup.
   */
  public void setActive(String _active)
  {
    this._active = _active;
  }

  /**
   * @return the list of all the buttons on the drop down menu.
   */
  public List<TitlebarButtonBean> getButtons()
  {
    return _buttons;
  }

  /**
   * Sets the list of buttons.
   */
  public void setButtons(List<TitlebarButtonBean> _buttons)
  {
    this._buttons = _buttons;
  }

  @Override
  public TitlebarButtonBean getTitlebarButton()
  {
    // Only the active label and button list are used; the inherited title, href, image, target and
    // folder are ignored.
    return new TitlebarContextButtonBean(_active, _buttons);
  }

  private List<TitlebarButtonBean> _buttons;
  private String _active;
}
