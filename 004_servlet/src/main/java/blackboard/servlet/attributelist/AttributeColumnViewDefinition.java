/*
 * Adapts an attribute-list column definition to the column view model. The display label comes
 * from the definition, and each cell is drawn by a pluggable cell renderer followed by the
 * inherited context menu. Default layout properties follow the column's attribute value type,
 * which sets a width weight and, for booleans, integers and floats, a horizontal alignment. These
 * defaults are computed on the first request and cached in the instance.
 */
package blackboard.servlet.attributelist;

import blackboard.persist.metadata.PropertyAttributeDefinition;
import blackboard.persist.metadata.impl.BasePropertyDefinition;
import blackboard.platform.attributelist.AttributeColumnDefinition;
import blackboard.platform.attributelist.AttributeListItem;
import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.util.TagUtil;

import java.io.IOException;

/**
 * <code>AttributeColumnViewDefinition</code>
 * An implementation of <code>ColumnViewDefinition</code> that
 * wraps an AttributeList column definition (a
 * <code>AttributeColumnDefinition</code>).
 */
public class AttributeColumnViewDefinition extends ColumnViewDefinition
{
  private AttributeColumnDefinition _colDefinition = null;
  private AttributeListCellRenderer _cellRenderer = null;
  /**
   * Null until getDefaultProperties first runs; after that it holds the cached, type-adjusted
   * copy.
   */
  private ColumnViewProperties _defaultAttributeProps = null;


  public AttributeColumnViewDefinition(String name, ColumnViewDefinition.ColumnRegion region,
      AttributeListTypes.LockType lockType, int position, AttributeColumnDefinition colDefinition,
      AttributeListCellRenderer cellRenderer, ColumnViewProperties properties, boolean isSortable)
  {
    // The column definition must be non-null here, since its label is read before any field is
    // set.
    super(name, colDefinition.getLabel(), region, lockType, position, properties, isSortable);
    _cellRenderer = cellRenderer;
    _colDefinition = colDefinition;
  }


  @Override
  public String renderCellContents(AttributeListModel model, Object value, int rowIndex, int colIndex)
      throws IOException
  {
    // The value must be an AttributeListItem or the cast fails; the cell value is the entry in its
    // value map keyed by this column's name.
    AttributeListItem row = (AttributeListItem) value;
    String cellContents =
        _cellRenderer.render(model, _colDefinition, row.getValues().get(_colDefinition
            .getColumnName()), rowIndex, colIndex);
    String contextMenuContents = renderContextMenu();
    // A null renderer result leaves only the context menu markup; otherwise the menu markup
    // follows the cell text, e.g. "42" plus menu M gives "42M".
    return (null == cellContents) ? contextMenuContents : cellContents + contextMenuContents;
  }


  @Override
  protected ColumnViewProperties getDefaultProperties()
  {
    if (_defaultAttributeProps == null)
    {
      // Cloning leaves the superclass defaults untouched while this column adjusts its own copy.
      _defaultAttributeProps = (ColumnViewProperties) super.getDefaultProperties().clone();
      // getWeight throws IllegalStateException for an unlisted value type, so such a column fails
      // on its first default-properties request.
      _defaultAttributeProps.setWeight(getWeight());

      PropertyAttributeDefinition def = _colDefinition.getAttribute();
      PropertyAttributeDefinition.ValueType attrType = def.getValueType();
      
      if (attrType == PropertyAttributeDefinition.ValueType.Boolean || attrType == PropertyAttributeDefinition.ValueType.Integer)
      {
        // center booleans and integers
        _defaultAttributeProps.setHAlign("center");
      }
      else if (attrType == PropertyAttributeDefinition.ValueType.Float)
      {
        // Floats take the inverse relative alignment from TagUtil; every other type not handled
        // above keeps the inherited alignment, including Long even though it shares Integer's
        // weight.
        _defaultAttributeProps.setHAlign(TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE));
      }
    }
    return _defaultAttributeProps;
  }


  /*
   * Default weight for a column view based on the
   * property attribute type; text fields are weighted higher than
   * other types.
   */
  private float getWeight()
  {
    PropertyAttributeDefinition def = _colDefinition.getAttribute();
    PropertyAttributeDefinition.ValueType attrType = def.getValueType();
    // Weights rise with expected text length: short 2, medium 3, long and unlimited 4, formatted
    // 5, date-time 2, and other scalar and id types 1; e.g. MediumString yields 3.0.
    float weight = 0.0F;
    if (attrType == PropertyAttributeDefinition.ValueType.ShortString)
    {
      weight = 2.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.MediumString)
    {
      weight = 3.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.LongString)
    {
      weight = 4.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.UnlimitedString)
    {
      weight = 4.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.FormattedText)
    {
      weight = 5.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Integer)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Float)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Long)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Date)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Time)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.DateTime)
    {
      weight = 2.0F;
    }
    else if (BasePropertyDefinition.isIdValueType(attrType))
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Boolean)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.Enum)
    {
      weight = 1.0F;
    }
    else if (attrType == PropertyAttributeDefinition.ValueType.UniqueId)
    {
      weight = 1.0F;
    }
    else
    {
      // Any type that matches no branch stops here with a localized message from the clp_forms
      // bundle instead of a weight.
      throw new IllegalStateException(BundleManagerFactory.getInstance().getBundle("clp_forms")
          .getString("error.valuetype.undefined"));
    }
    return weight;
  }


  /**
   * @return Returns the colDefinition.
   */
  public AttributeColumnDefinition getColDefinition()
  {
    return _colDefinition;
  }


  /**
   * @return Returns the cellRenderer.
   */
  public AttributeListCellRenderer getCellRenderer()
  {
    return _cellRenderer;
  }

}
