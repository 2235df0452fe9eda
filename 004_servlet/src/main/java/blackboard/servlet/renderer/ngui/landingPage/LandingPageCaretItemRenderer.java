/*
 * Renders one landing page caret navigation item. Render maps the one-letter status to a display
 * state, gets the item's URL through a navigation item control, and passes the label, alternate
 * label, target, onClick and caret flag to the landingPageCaretItem template. The status title is
 * looked up in the tags bundle on every render, while its CSS class is fixed.
 */
package blackboard.servlet.renderer.ngui.landingPage;

import blackboard.data.navigation.NavigationItem;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Used to render a single landing page caret navigation item
 *
 */
public class LandingPageCaretItemRenderer extends BaseRenderer {

  /**
   * The bundle strings are looked up on each render, so they follow the current user's locale.
   */
  private enum ItemStatus {
    /**
     * Each constant pairs a tags bundle key with a CSS class. notStarted has a title but no class,
     * and blank has neither.
     */
    inProgess("landingPageEditSectionItem.in.progress",
      "inprogress"),
    complete("landingPageEditSectionItem.complete",
        "complete"),
    notStarted("landingPageEditSectionItem.not.started",
      ""),
    blank("",""),
    ;

    ItemStatus(String titleText, String tagClass)
    {
      _titleText = titleText;
      _tagClass = tagClass;
    }

    public String getTitleText()
    {
      // An empty key skips the bundle lookup and returns an empty string, so blank never reads the
      // bundle.
      return _titleText.isEmpty() ? "" : BundleManagerFactory.getInstance().getBundle("tags").getString(_titleText);
    }

    public String getTagClass()
    {
      return _tagClass;
    }

    private String _titleText;

    private String _tagClass;
  }

  /**
   * Constructor
   *
   */
  public LandingPageCaretItemRenderer(NavigationItem ni, char status, String altLabel, String target, boolean isCaret, String onClick) {
    _navItem = ni;
    _status = status;
    _altLabel = altLabel;
    _isCaret = isCaret;
    _target = target;
    _onClick = onClick;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void render(Writer w) {
    ItemStatus is;
    // 'N', 'C' and 'P' select not started, complete and in progress, and any other char falls back
    // to blank. For example, 'C' gives the class complete and the localized complete title.
    switch(_status) {
      case 'N':
        is = ItemStatus.notStarted;
        break;
      case 'C':
        is = ItemStatus.complete;
        break;
      case 'P':
        is = ItemStatus.inProgess;
        break;
      default:
        is = ItemStatus.blank;
    }

    String url = null;

    // Ancestors are loaded before the URL is read. An exception while creating the control,
    // loading ancestors or reading the URL leaves url null, and the item still renders with its
    // label.
    try {
      NavigationItemControl nic = NavigationItemControl.createInstance(_navItem);
      nic.loadAncestors();
      url = nic.getUrl();
    } catch (Exception e) {
      // Explicitly ignore
    }

    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("landingPage/landingPageCaretItem.vm");

    template.setParameter("navItemUrl", url);
    template.setParameter("navItemLabel", _navItem.getLabel());
    template.setParameter("altLabel", _altLabel);
    template.setParameter("itemClass", is.getTagClass());
    template.setParameter("itemTitleText", is.getTitleText());
    template.setParameter("isCaret", _isCaret);
    template.setParameter("target", _target);
    template.setParameter("onClick", _onClick);

    template.evaluate(w);
  }

  private final NavigationItem _navItem;

  private final char _status;

  private final String _altLabel;

  private final boolean _isCaret;

  private final String _target;

  private final String _onClick;

}
