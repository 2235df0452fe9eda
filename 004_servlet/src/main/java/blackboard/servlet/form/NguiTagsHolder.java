package blackboard.servlet.form;

import blackboard.servlet.tags.ngui.datacollection.DataElementTag;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

/**
 * Per-thread holder that lets tags driven by hand (outside a real JSP body) find the tag that
 * drives them, its page context and the data element tag currently being rendered.
 */
public class NguiTagsHolder
{
  /**
   * Servlet containers reuse threads, so a holder left set would be seen by the next request on
   * that thread.
   */
  private static final ThreadLocal<NguiTagsHolder> THREAD_INSTANCE = new ThreadLocal<NguiTagsHolder>();

  private final JspTag _ownerTag;
  private final PageContext _pageContext;
  private DataElementTag _currentDataElementTag;

  private NguiTagsHolder(JspTag ownerTag, PageContext pageContext)
  {
    _ownerTag = ownerTag;
    _pageContext = pageContext;
  }

  /**
   * Creates a holder for the given tag and page context and makes it this thread's instance.
   */
  public static NguiTagsHolder createAndSetThreadInstance(JspTag ownerTag, PageContext pageContext)
  {
    NguiTagsHolder holder = new NguiTagsHolder(ownerTag, pageContext);
    // Replaces any holder already set on this thread; an outer holder is lost, not restored.
    THREAD_INSTANCE.set(holder);
    return holder;
  }

  /**
   * @return this thread's holder, or null if none is set
   */
  public static NguiTagsHolder getThreadInstance()
  {
    return THREAD_INSTANCE.get();
  }

  public static void releaseThreadInstance()
  {
    // Call after rendering, e.g. in a finally block, so the thread carries no holder into its next
    // use.
    THREAD_INSTANCE.remove();
  }

  public PageContext getPageContext()
  {
    return _pageContext;
  }

  public DataElementTag getCurrentDataElementTag()
  {
    return _currentDataElementTag;
  }

  public void setCurrentDataElementTag(DataElementTag currentDataElementTag)
  {
    _currentDataElementTag = currentDataElementTag;
  }
}
