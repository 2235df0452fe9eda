/*
 * Renders the footer of a sequence map by publishing four request attributes from its fields and
 * then including a footer JSP that reads them. The tag body is included unchanged, and the
 * attributes are set only when the closing tag is processed, so they reflect every setter the page
 * called before that point.
 */
package blackboard.servlet.tags;

import blackboard.servlet.util.InterfaceManager;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is responsible for managing the footer buttons.
 *  
 */
public class SequenceMapFooterTag
    extends TagSupport
{
    /**
     * Published as the "useNumberedStep" request attribute and defaults to true.
     */
    private boolean numbered = true;
    private String extraButtonName;
    private String extraButtonOnClickJs;
    /**
     * Published as "saveAndExitButtonName"; setSaveAndExitOverride replaces this default.
     */
    private String saveAndExitOverride = "saveandexit";

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
    public int doStartTag()
    {
        return EVAL_BODY_INCLUDE;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
    public int doEndTag()
        throws JspTagException
    {
        try {
        	// The attributes must be on the request before the include, because the included JSP
        	// reads them from that same request.
        	pageContext.getRequest().setAttribute("useNumberedStep", numbered);
        	pageContext.getRequest().setAttribute("extraButtonName", extraButtonName);
        	pageContext.getRequest().setAttribute("extraButtonOnClickJs", extraButtonOnClickJs);
        	pageContext.getRequest().setAttribute("saveAndExitButtonName", saveAndExitOverride);
        	
        	InterfaceManager.includeNoFlush(pageContext, "/taglib/sequence-map-footer.jsp");
        } catch(Exception e) {
        	// Any failure while setting attributes or including the JSP reaches the page as a
        	// JspTagException.
        	throw new JspTagException(e);
        } finally {       
	        // In finally so the extra-button fields are cleared even when the include fails, since
	        // a JSP container may reuse this tag instance.
	        reset();
        }
        return EVAL_PAGE;
    }
    
	private void reset() {
		
		extraButtonName = null;
		extraButtonOnClickJs = null;
    }
    
    public String getExtraButtonName() {
        return extraButtonName;
    }

    public void setExtraButtonName(String extraButtonName) {
        this.extraButtonName = extraButtonName;
    }

    public String getExtraButtonOnClickJs() {
        return extraButtonOnClickJs;
    }

    public void setExtraButtonOnClickJs(String extraButtonOnClickJs) {
        this.extraButtonOnClickJs = extraButtonOnClickJs;
    }
    
    public void setSaveAndExitOverride(String val) {
    	saveAndExitOverride = val;
    }
    
    public void setNumbered(boolean numbered) {
		this.numbered = numbered;
	}
}
