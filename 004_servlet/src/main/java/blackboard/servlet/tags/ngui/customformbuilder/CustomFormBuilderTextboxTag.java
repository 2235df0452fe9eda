/*
 * A JSP simple tag that renders a rich-text textbox and hands the markup to the enclosing
 * CustomFormBuilderTag. Attribute setters fill the private fields before doTag runs. doTag builds
 * a TextboxTag with fixed size and format settings and renders it through
 * BaseTextboxTinyMceRenderer. It wraps that HTML with the component metadata in a
 * ComponentItemRenderer and passes it to the ancestor form builder. It then clears every field so
 * a reused instance starts from the same defaults as a new one.
 */
package blackboard.servlet.tags.ngui.customformbuilder;

import blackboard.platform.context.ContextManagerFactory;
import blackboard.servlet.data.ContentFileLocation;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.ngui.customformbuilder.ComponentItemRenderer;
import blackboard.servlet.renderer.ngui.datacollection.fields.BaseTextboxTinyMceRenderer;
import blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class CustomFormBuilderTextboxTag extends SimpleTagSupport {

    public void doTag() throws JspException {
        try {
            // The cast requires the tag to run inside a JSP page, where the context is a
            // PageContext and its request is HTTP.
            PageContext pageContext = (PageContext) getJspContext();
            HttpServletRequest httpServletRequest = (HttpServletRequest) pageContext.getRequest();

            // Initialize the Textbox param to create styling and such
            TextboxTag textboxParam = new TextboxTag();
            textboxParam.setSupportUpload("CL");
            textboxParam.setPageContext(pageContext);
            // The textbox takes its name from the tag id, so the same id names both the form field
            // and the component wrapper.
            textboxParam.setText(_inputContent);
            textboxParam.setName(_id);
            textboxParam.setRows("15");
            textboxParam.setCols("65");
            textboxParam.setFileLocation(new ContentFileLocation(null, ContextManagerFactory.getInstance().getContext(), httpServletRequest));
            textboxParam.setFormat("H");
            // init is called only after every setter above, so it sees the final text, name, size,
            // format and file location.
            textboxParam.init();

            // Initialize the render
            BaseRenderer textboxRenderer = null;
            // The last argument is the negation of getIsActiveX(), so it is true whenever the
            // textbox is not in ActiveX mode.
            textboxRenderer = new BaseTextboxTinyMceRenderer(textboxParam, (HttpServletRequest) pageContext.getRequest(),
                    (HttpServletResponse) pageContext.getResponse(), pageContext.getServletContext(), "", false, !textboxParam.getIsActiveX());

            // create a wrapper for the component info
            ComponentItemRenderer lineItemRenderer = new ComponentItemRenderer(_id, _componentName,
                    _componentType, textboxRenderer.render(), _isLabelOverridden, _shareWithStudents, false);

            // add it to the form builder renderer
            CustomFormBuilderTag parent = (CustomFormBuilderTag) findAncestorWithClass(this, CustomFormBuilderTag.class);
            // The tag must be nested in a CustomFormBuilderTag; otherwise the lookup yields null,
            // the call throws, and the catch wraps that failure in a JspException.
            parent.addCustomFormBuilderWidgetRenderer(lineItemRenderer);

            // reset runs only on success, so after any exception the fields keep the values that
            // were set.
            reset();
        } catch (Exception e) {
            // Every failure, checked or unchecked, reaches the page as a JspException with the
            // original as its cause.
            throw new JspException(e);
        }
    }

    /**
     * Restores the same null and false values the fields hold on construction.
     */
    private void reset() {
        _id = null;
        _inputContent = null;
        _componentName = null;
        _componentType = null;
        _shareWithStudents = false;
        _isLabelOverridden = false;
    }

    /**
     * @return the componentName
     */
    public String getComponentName() {
        return _componentName;
    }

    /**
     * @param componentName the componentName to set
     */
    public void setComponentName(String componentName) {
        _componentName = componentName;
    }

    /**
     * @return the componentType
     */
    public String getComponentType() {
        return _componentType;
    }

    /**
     * @param componentType the componentType to set
     */
    public void setComponentType(String componentType) {
        _componentType = componentType;
    }

    /**
     * @return the isLabelOverridden
     */
    public boolean getIsLabelOverridden() {
        return _isLabelOverridden;
    }

    /**
     * @param isLabelOverridden the isLabelOverridden to set
     */
    public void setIsLabelOverridden(boolean isLabelOverridden) {
        _isLabelOverridden = isLabelOverridden;
    }

    /**
     * @return the shareWithStudents
     */
    public boolean isShareWithStudents() {
        return _shareWithStudents;
    }

    /**
     * @param shareWithStudents the shareWithStudents to set
     */
    public void setShareWithStudents(boolean shareWithStudents) {
        _shareWithStudents = shareWithStudents;
    }

    /**
     * @return the id
     */
    public String getId() {
        return _id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        _id = id;
    }

    /**
     * @return the inputContent
     */
    public String getInputContent() {
        return _inputContent;
    }

    /**
     * @param inputContent the inputContent to set
     */
    public void setInputContent(String inputContent) {
        _inputContent = inputContent;
    }

    /**
     * Filled by the attribute setters, read once per doTag, and cleared by reset.
     */
    private String _componentName;
    private String _componentType;
    private boolean _isLabelOverridden;
    private boolean _shareWithStudents;
    private String _id;
    private String _inputContent;
}
