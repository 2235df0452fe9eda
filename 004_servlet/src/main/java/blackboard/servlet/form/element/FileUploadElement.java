package blackboard.servlet.form.element;

import blackboard.data.content.AbstractContentFile;
import blackboard.persist.Id;
import blackboard.servlet.form.DataElement;
import blackboard.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;

/**
 * The files attached to an attribute, with a file input to add another.
 */
public class FileUploadElement extends DataElement
{
  /**
   * One attached file.
   */
  protected static class Item
  {
    final String _webUrl;
    final String _linkName;
    final Id _id;
    final AbstractContentFile.StorageType _storageType;

    Item(String webUrl, String linkName, Id id, AbstractContentFile.StorageType storageType)
    {
      _webUrl = webUrl;
      _linkName = linkName;
      _id = id;
      _storageType = storageType;
    }
  }

  /**
   * Files in the order they were added; both modes list them in this order.
   */
  protected final List<Item> _items = new ArrayList<Item>();
  protected String _attributeLabel;
  /** Whether local upload may be offered even where the content system is the default. */
  protected boolean _overrideLocalBehavior;
  /** Whether the list shows the storage type of each file. */
  protected boolean _showTypeColumn;
  /** The content system principal files are shared with. */
  protected String _principal;

  public void addItem(String webUrl, String linkName, Id id, AbstractContentFile.StorageType storageType)
  {
    _items.add(new Item(webUrl, linkName, id, storageType));
  }

  public void setAttributeLabel(String attributeLabel)
  {
    _attributeLabel = attributeLabel;
  }

  public void setOverrideLocalBehavior(boolean overrideLocalBehavior)
  {
    _overrideLocalBehavior = overrideLocalBehavior;
  }

  public void setShowTypeColumn(boolean showTypeColumn)
  {
    _showTypeColumn = showTypeColumn;
  }

  public void setPrincipal(String principal)
  {
    _principal = principal;
  }

  public String getPrincipal()
  {
    return _principal;
  }

  /**
   * @return the files as links, with their storage type when that column is shown
   */
  @Override
  public String getDisplayValue()
  {
    StringBuilder sb = new StringBuilder();
    for (Item item : _items)
    {
      // Each file link opens in a new window; the storage type follows only when the type column
      // is shown.
      sb.append("<a href='").append(item._webUrl).append("' target='_blank'>").append(TextFormat.escape(item._linkName)).append("</a>");
      if (_showTypeColumn)
      {
        sb.append(" (").append(item._storageType).append(")");
      }
      sb.append("<br>");
    }
    return sb.toString();
  }

  /**
   * Lists the files, each with a checkbox keeping it, then a file input adding one.
   */
  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    // The wrapper id is the name plus "_files", e.g. name "attach" gives "attach_files"; the
    // principal and the override flag go out as data attributes.
    StringBuilder sb = new StringBuilder("<div id='" + _name + "_files' data-principal='" + TextFormat.escape(_principal)
                                         + "' data-override-local='" + _overrideLocalBehavior + "'>");
    for (Item item : _items)
    {
      // Every item needs an id here, since a null id throws on rendering in edit mode. Each box
      // starts checked and sends the file's external id under the name plus "_keep"; a cleared box
      // sends nothing, so the submitted ids are the files left checked.
      sb.append("<input type='checkbox' checked='checked' name='").append(_name).append("_keep' value='")
          .append(item._id.toExternalString()).append("'/>");
      sb.append("<a href='").append(item._webUrl).append("' target='_blank'>").append(TextFormat.escape(item._linkName)).append("</a>");
      if (_showTypeColumn)
      {
        sb.append(" (").append(item._storageType).append(")");
      }
      sb.append("<br>");
    }
    // The file input carries the element's own name, distinct from the "_keep" parameter, so a new
    // file and the kept ids arrive as separate parameters.
    sb.append("<input type='file' name='").append(_name).append("' id='").append(_name).append("' title='")
        .append(TextFormat.escape(_attributeLabel)).append("'/></div>");
    pageContext.getOut().write(sb.toString());
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}
