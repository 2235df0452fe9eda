/*
 * Declares setters through which an implementer receives the breadcrumb bar, page header and
 * inline receipt renderers for a page.
 */
package blackboard.servlet.renderer.ngui;

public interface BasePageComponentRendererDelegate
{
  public void setBreadcrumbBarRenderer(BreadcrumbBarRenderer breadcrumbBarRenderer);

  public void setPageHeaderRenderer(PageHeaderRenderer pageHeaderRenderer);

  public void setInlineReceiptRenderer(InlineReceiptRenderer inlineReceiptRenderer);
}
