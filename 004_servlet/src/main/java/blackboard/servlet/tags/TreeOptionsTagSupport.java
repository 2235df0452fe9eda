package blackboard.servlet.tags;

import blackboard.servlet.data.treenav.TreeOptions;

/**
 * A tag whose tree options may be set by a nested tree options tag.
 */
public interface TreeOptionsTagSupport
{
  /**
   * A nested tree options tag calls this to hand its options to this tag.
   */
  public void setTreeOptions( TreeOptions options );

  public TreeOptions getTreeOptions();
}
