/*
 * Publishes a collection and a description as request attributes and then includes
 * /taglib/lists/content.jsp to produce the list markup. The tag's own body is skipped, so all
 * output comes from that include. Failures are logged and then rethrown as JspTagException.
 */
package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.BbSystemWrapper;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Renders a simple list Tag.
 * 
 */
public class SimpleListTag extends BodyTagSupport {
    /**
     * These are the attribute names under which doStartTag publishes values in request scope; only
     * the collection and description keys are set in this class.
     */
    public static final String COLLECTION_ATTRIBUTE = "collection";
    public static final String TYPE_ATTRIBUTE = "type";
    public static final String DESCRIPTION_ATTRIBUTE = "description";
    public static final String CONTENT = "content";
    public static final String CONTENT_EDIT = "content_edit";
    /**
     * Used as the prefix of every log and exception message from this tag.
     */
    private static final String TAG_NAME = "SimpleListTag";
    /**
     * doStartTag appends "content.jsp" to this directory, giving "/taglib/lists/content.jsp".
     */
    private static final String START_JSP = "/taglib/lists/";

    public String getType() {
        return _type;
    }

    public void setType(String str) {
        _type = str;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String str) {
        _description = str;
    }

    /**
     * Sets the collection of objects to be rendered by this <code>List</code>.
     * 
     * @param collection
     *            the collection of objects to be rendered by this <code>List</code>
     */
    public void setCollection(Collection<?> collection) {
        _collection = collection;
    }

    /**
     * Returns the collection of objects to be rendered by this <code>List</code>.
     */
    public Collection<?> getCollection() {
        return _collection;
    }

    /**
     * Must be set through setCollection before doStartTag; if it is null, the size() call fails
     * with a NullPointerException, which ends in the generic catch.
     */
    private Collection<?> _collection;
    private String _type;
    private String _description;

    @Override
    public int doStartTag() throws JspException {
        try {
            String listPage = START_JSP + "content.jsp";

            // Request scope is used because the included page has its own page context but shares
            // the request.
            pageContext.setAttribute(COLLECTION_ATTRIBUTE, _collection, PageContext.REQUEST_SCOPE);
            BbSystemWrapper.println(" coll = " + _collection.size());
            pageContext.setAttribute(DESCRIPTION_ATTRIBUTE, _description, PageContext.REQUEST_SCOPE);
            // Both attributes must be set before this include so the included page can find them.
            InterfaceManager.includeNoFlush(pageContext, listPage);
        } catch (IOException ex) {
            // Each failure is logged and rethrown with only its message text, so the original
            // exception is not chained as a cause.
            LogServiceFactory.getInstance().logError("IOException in " + TAG_NAME + ": " + ex.toString());
            throw new JspTagException("IOException in " + TAG_NAME + ": " + ex.toString());
        } catch (ServletException ex) {
            LogServiceFactory.getInstance().logError("ServletException in " + TAG_NAME + ": " + ex.toString());
            throw new JspTagException("ServletException in " + TAG_NAME + ": " + ex.toString());
        } catch (Exception ex) {
            LogServiceFactory.getInstance().logError("Exception in " + TAG_NAME + ": " + ex.toString());
            throw new JspTagException("Exception in " + TAG_NAME + ": " + ex.toString());
        }

        // The body is never evaluated.
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() {
        return (EVAL_PAGE);
    }
}
