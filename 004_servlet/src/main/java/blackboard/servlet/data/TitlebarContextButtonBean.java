/*
 * Renders a group of titlebar buttons inside a titlebar_controls div, where each button whose
 * title matches the active title is shown as a plain span and every other button as a context-mode
 * link.
 */
package blackboard.servlet.data;

import java.util.List;

/**
 * Handles direct writing of titlebar html
 */
public class TitlebarContextButtonBean extends TitlebarButtonBean
{
  private List<TitlebarButtonBean> _buttons;
  private String _active;

  /**
   * The parent's no-argument constructor runs implicitly, so the inherited title, href and other
   * fields stay empty strings.
   */
  public TitlebarContextButtonBean(final String active, final List<TitlebarButtonBean> buttons)
  {
    _active = active;
    _buttons = buttons;
  }

  /**
   * Uses the title of the first button as the active one.
   */
  public TitlebarContextButtonBean(final List<TitlebarButtonBean> buttons)
  {
    // An empty list makes get(0) throw IndexOutOfBoundsException.
    _active = buttons.get(0).getTitle();
    _buttons = buttons;
  }

  @Override
  public StringBuilder getHtml()
  {
    final StringBuilder html = new StringBuilder("");

    html.append("<div class=\"titlebar_controls\">");

    for (final TitlebarButtonBean titlebarButton : _buttons)
    {
      // Titles are compared ignoring case, so with active Edit a button titled edit becomes the
      // span; several buttons can match at once.
      if (!titlebarButton.getTitle().equalsIgnoreCase(_active))
        html.append(titlebarButton.getHtml(true));
      else
        html.append("<span class=\"toggle_here\">" + titlebarButton.getTitle() + "</span>");
    }

    html.append("</div>");

    return html;
  }

  public String getActive()
  {
    return _active;
  }

  public void setActive(final String active)
  {
    this._active = active;
  }

  public List<TitlebarButtonBean> getButtons()
  {
    return _buttons;
  }

  public void setButtons(final List<TitlebarButtonBean> buttons)
  {
    this._buttons = buttons;
  }

}
