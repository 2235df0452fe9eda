package blackboard.platform.gate;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Information and position on how to display a tool.
 * 
 */
public class ToolDisplayProfile {
  protected final String _tabName;
  protected final String _iconCss;
  protected final String _smallIconCss;
  protected final int _desiredPosition;
  /**
   * Ordered list; insertion order and duplicates are kept.
   */
  private final List<URI> _styles;

  /**
   * Creates an instance of a ToolDisplayProfile for controlling the visual qualities of the
   * ToolModule typically displayed dynamically for a tab in the UI.
   * 
   * @param tabName display name for this Tool, aka the "tab name". Null not allowed.
   * @param iconCss a css class name for an image to display the tool's icon. The css should specify
   *        a width of 56 pixels wide, and the height should default to 56 pixels. If there is no
   *        icon a blank string should be passed.
   * @param smallIconCss a css class for a small icon (16x16), if applicable.
   * @param desiredPosition the preferred ordered position (zero-based) of this tool relative to
   *        other Tool tabs.
   */
  public ToolDisplayProfile(String tabName, String iconCss, String smallIconCss, int desiredPosition) {
    // No null check on tabName despite the getter promising non-null.
    _tabName = tabName;
    _desiredPosition = desiredPosition;
    _iconCss = iconCss;
    _smallIconCss = smallIconCss;
    _styles = new ArrayList<URI>();
  }

  /**
   * @return display name for this Tool, aka the "tab name"; Or an empty string if one is not to be
   *         displayed, but never null.
   */
  public String getTabName() {
    return _tabName;
  }

  /**
   * @return for 56x56 icon (where applicable). Always 56 pixels wide and defaults to 56 pixels
   *         tall.
   */
  public String getIconCss() {
    return _iconCss;
  }

  /**
   * @return CSS Class names for the smaller icon (where applicable). Always 16x16.
   */
  public String getSmallIconCss() {
    return _smallIconCss;
  }

  /**
   * @return the ordered position on the page this tool should be placed in.
   */
  public int getDesiredPosition() {
    return _desiredPosition;
  }

  /**
   * Gets the styles specific to the tool.
   * 
   * @return a collection of style sheets specific to this module.
   */
  public Collection<URI> getStyles() {
    return Collections.unmodifiableCollection(_styles);
  }

  /**
   * Adds additional tool style sheets.
   * 
   * @param styles varargs of style sheet urls to add.
   */
  public void addStyle(URI... styles) {
    // A null array and null entries are skipped silently.
    if (null != styles) {
      for (URI style : styles) {
        if (null != style) {
          _styles.add(style);
        }
      }
    }
  }
}
