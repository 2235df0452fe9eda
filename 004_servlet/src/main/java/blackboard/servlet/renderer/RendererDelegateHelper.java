package blackboard.servlet.renderer;

import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

/**
 * Finds the enclosing tag that takes the renderers of a nested tag (its renderer delegate).
 */
public class RendererDelegateHelper
{
  /**
   * Static helper only; never instantiated.
   */
  private RendererDelegateHelper()
  {
  }

  /**
   * Walks up the parents of the given tag (classic or simple) to the first one that is an instance
   * of the delegate class.
   *
   * @param tag the tag whose enclosing delegate is sought
   * @param delegateClass the delegate type
   * @param parentOnly if true, only the direct parent is examined
   * @return the delegate, or null if no enclosing tag is one
   */
  public static <T> T findRendererDelegate(JspTag tag, Class<T> delegateClass, boolean parentOnly)
  {
    // The tag itself is never a candidate; the search starts at its parent.
    JspTag parent = getParent(tag);
    while (parent != null)
    {
      // A simple tag nested in a classic tag sees it through a TagAdapter.
      JspTag candidate = parent instanceof TagAdapter ? ((TagAdapter) parent).getAdaptee() : parent;
      if (delegateClass.isInstance(candidate))
      {
        return delegateClass.cast(candidate);
      }
      // With parentOnly set, a direct parent that is not a delegate ends the search with null.
      if (parentOnly)
      {
        return null;
      }
      // The walk climbs from the adaptee rather than the adapter, so it can cross classic and
      // simple parents alike.
      parent = getParent(candidate);
    }
    return null;
  }

  private static JspTag getParent(JspTag tag)
  {
    if (tag instanceof Tag)
    {
      return ((Tag) tag).getParent();
    }
    if (tag instanceof SimpleTag)
    {
      return ((SimpleTag) tag).getParent();
    }
    // Any other kind of JspTag has no known parent, which ends the walk.
    return null;
  }
}
