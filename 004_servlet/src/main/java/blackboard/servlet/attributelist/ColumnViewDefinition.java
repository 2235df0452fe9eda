package blackboard.servlet.attributelist;

import blackboard.platform.attributelist.AttributeListModel;
import blackboard.platform.attributelist.AttributeListTypes;
import blackboard.servlet.data.ngui.ListElementMetadata;
import blackboard.servlet.renderer.ngui.ContextMenuRenderer;

import java.io.IOException;

/**
 * This class represents the basic configuration and behavior for a column to be used in an attribute
 * list view. The column in a view has a name and a column header. A column may be in one of three
 * {@link ColumnRegion regions}.
 * <p>
 * The {@link #getDefaultProperties() getDefaultProperties} method defines the default
 * configuration values for the column definition. The default values should be specified in one of 
 * two ways. They can be defined directly in code or the configuration can delegate to the properties 
 * of an attribute definition so that values are consistent between a definition and its views.
 */
public abstract class ColumnViewDefinition {

  /**
   * Everything except the effective properties and the context menu renderer is fixed at
   * construction.
   */
  private final AttributeListTypes.LockType _lockType;
  private final int _position;
  private final ColumnRegion _region;
  private final ColumnViewProperties _props;
  /**
   * Computed lazily on first getColumnProperties call and then cached, so later changes to the
   * defaults are not seen.
   */
  private ColumnViewProperties _effectiveProps;
  private final String _name;
  private final String _header;
  private final boolean _isSortable;
  /**
   * Changeable after construction. The list renderer sets it per row on permanent attribute
   * columns.
   */
  private ContextMenuRenderer _contextMenuRenderer;

  /**
   * Different points in the rendered list have a different number of dynamic columns. This 
   * enumeration identifies the legal regions in a list. 
   */
  public enum ColumnRegion {
    ControlStart, Data, ControlEnd
  }
  
  /**
   * Shared default instance: no width, weight 0.0, NORMAL type, not a row header.
   */
  private static final ColumnViewProperties DEFAULT_PROPERTIES = 
    new ColumnViewProperties(AttributeListTagUtils.DEFAULT_COLUMN_HALIGN, "top",
                             true, null, (float)0.0, ListElementMetadata.Type.NORMAL, false);

  /**
   * Initializes the column view definition.
   * 
   * @param name The name of the column. The name need only be unique relative to other columns in the same list.
   * @param header The column header.
   * @param region The {@link ColumnRegion region} for the column.
   * @param lockType The lock type for the column
   * @param position The default position for the column in a list. Only the views should use this 
   * within the system.
   * @param properties The defined properties for this column view.
   * @param isSortable Is the column sortable?
   */
  public ColumnViewDefinition(String name, String header, ColumnRegion region, AttributeListTypes.LockType lockType, 
                              int position, ColumnViewProperties properties, boolean isSortable) {
    _lockType = lockType;
    _position = position;
    _region = region;
    _props = properties;
    _name = name;
    _header = header;
    _isSortable = isSortable;
  }

  /**
   * Render a cell.
   * 
   * @param model The attribute list model containing the data.
   * @param value The value associated with the cell if any.
   * @param rowIndex The index of the row in the list.
   * @param colIndex The index of the column in the list.
   * @return The rendered content for the cell.
   */
  public abstract String renderCellContents(
    AttributeListModel model,
    Object value,
    int rowIndex,
    int colIndex)
    throws IOException;
  
  /**
   * Gets the default properties for this column definition. 
   *  
   * @return The default column properties. A null value for a field in the properties
   * indicates that there is no default value. This implementation uses
   * {@link AttributeListTagUtils#DEFAULT_COLUMN_HALIGN} as the default horizontal alignment.
   */
  protected ColumnViewProperties getDefaultProperties() {
    // Subclasses may override this to take defaults from an attribute definition. The result is
    // only read, never changed.
    return DEFAULT_PROPERTIES;  
  }
  
  /**
   * Gets the adjusted column properties.
   */
  public ColumnViewProperties getColumnProperties() {
    if (_effectiveProps == null) {
      _effectiveProps = getEffectiveColumnProperties();
    }
    return _effectiveProps;
  }
  
  /**
   * Merges the supplied properties with the defaults. Only halign, valign, width and weight fall
   * back, while noWrap, type and row-header always come from the supplied properties.
   */
  private ColumnViewProperties getEffectiveColumnProperties() {
    
    // start with the supplied properties
    ColumnViewProperties props = (ColumnViewProperties) _props.clone();
    ColumnViewProperties defaultProps= getDefaultProperties();

    if (props.getHAlign() == null) props.setHAlign(defaultProps.getHAlign());
    if (props.getVAlign() == null) props.setVAlign(defaultProps.getVAlign());
    if (props.getWidth() == null) props.setWidth(defaultProps.getWidth());
    // Weight uses -1 rather than null to mean "not set".
    if (props.getWeight() == -1) props.setWeight(defaultProps.getWeight());

    return props;
  }

  /**
   * Renders the context menu for a column.
   * 
   * @return The rendered markup for the context menu.
   */
  public String renderContextMenu() throws IOException {

    // render output if we have one
    if (null != _contextMenuRenderer) {
      // Whatever renderer was set most recently is used, so a renderer set for one row stays for
      // later rows.
      return _contextMenuRenderer.render();
    }

    // otherwise return empty markup
    return "";

  }

  /**
   * Set the context menu renderer for this column.
   * 
   * @param contextMenuRenderer The new context menu renderer.
   */
  public void setContextMenuRenderer(ContextMenuRenderer contextMenuRenderer) {
    _contextMenuRenderer = contextMenuRenderer;
  }
  
  /**
   * Gets the name of the column defined in the view.
   */
  public String getName() {
    return _name;
  }
  
  /**
   * Gets the region in which the column appears.
   */
  public ColumnRegion getRegion() {
    return _region;
  }
  
  /**
   * Gets the lock type for the column.
   */
  public AttributeListTypes.LockType getLockType() {
    return _lockType;
  }
  
  /**
   * Gets the position of the column in the cluster of columns in a region of the view. Only
   * the view should investigate this property.
   */
  public int getPosition() {
    return _position;
  }
  
  /**
   * Gets the column heading.
   */
  public String getHeader() {
    return _header;
  }

  /**
   * Is this column sortable?
   */
  public boolean isSortable() {
    return _isSortable;
  }
  
  /**
   * Gets the context menu renderer specified for a specific row.
   */
  public ContextMenuRenderer getContextMenuRenderer() {
    return _contextMenuRenderer;
  }
}
