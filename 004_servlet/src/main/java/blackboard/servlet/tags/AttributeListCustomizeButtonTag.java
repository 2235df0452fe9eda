package blackboard.servlet.tags;

import blackboard.platform.attributelist.ListId;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * The Customize button of an attribute list: leads to the page where the user customizes the
 * columns of the list.
 */
public class AttributeListCustomizeButtonTag
{
  /** The list customization page, used when the caller gives no location. */
  public static final String CUSTOMIZE_URL = "/webapps/blackboard/execute/attributeList/customize";

  private AttributeListCustomizeButtonTag()
  {
  }

  /**
   * Writes the Customize button.
   *
   * @param listId the list to customize
   * @param href where the button leads; the customization page of the list when empty
   * @param title the tooltip of the button; the localized "Customize" when empty
   * @param target the frame target of the link, or null
   * @param addListId true to pass the list id to the page
   * @param displayBreadcrumbBar whether the customization page shows the breadcrumb bar
   */
  public static void displayButton( ListId listId, String href, String title, String target, boolean addListId,
                                    boolean displayBreadcrumbBar, PageContext pageContext ) throws IOException
  {
    String label = BundleManagerFactory.getInstance().getBundle( "tags" ).getString( "button.label.customize" );
    String url = StringUtil.isEmpty( href ) ? CUSTOMIZE_URL : href;
    // The list id is added only when it is asked for and a list is given.
    if ( addListId && listId != null )
    {
      url = UrlUtil.addParameterToUrl( url, "listId", listId.getHandle(), true );
    }
    // displayBreadcrumbBar is always added, as "true" or "false".
    url = UrlUtil.addParameterToUrl( url, "displayBreadcrumbBar", String.valueOf( displayBreadcrumbBar ), false );
    // The tooltip falls back to the label. The link text is always the label, even when a title is
    // given.
    String tooltip = StringUtil.isEmpty( title ) ? label : title;
    // The url, tooltip, target and label are HTML-encoded before being written. The target
    // attribute is left out when target is empty.
    pageContext.getOut().write( "<a class=\"button-4\" href=\"" + JsResource.encodeHTML( url ) + "\" title=\""
                                + JsResource.encodeHTML( tooltip ) + "\""
                                + ( StringUtil.isEmpty( target ) ? "" : " target=\"" + JsResource.encodeHTML( target ) + "\"" )
                                + ">" + JsResource.encodeHTML( label ) + "</a>" );
  }
}
