package blackboard.servlet.tags;

import blackboard.servlet.renderer.ngui.datacollection.StepRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Used to create a numbered step in a large form, with a title.
 * 
 */
public class StepTag extends BodyTagSupport {
    private static final long serialVersionUID = -3222720663861221504L;

    /**
     * The name for the title attribute.
     */
    public static final String TITLE_ATTRIBUTE = "title";

    /**
     * The name for the width attribute.
     */
    public static final String WIDTH_ATTRIBUTE = "width";

    /**
     * The name for the number label attribute.
     */
    public static final String NUMBER_LABEL_ATTRIBUTE = "numberLabel";

    /**
     * The name for the number id attribute.
     */
    public static final String NUMBER_ID_ATTRIBUTE = "numberId";

    /**
     * The name for the number attribute.
     */
    public static final String NUMBER_ATTRIBUTE = "number";

    private String _number;
    private String _title;
    private transient StepRenderer _stepRenderer;

    /**
     * Set the step number. If not set, the number of the preceding step +1 is used, or 1 if there is none.
     * 
     * @param number
     *            The step number.
     */
    public void setNumber(String number) {
        _number = number;
    }

    /**
     * Get the step number.
     * 
     * @return The step number.
     */
    public String getNumber() {
        return _number;
    }

    /**
     * @deprecated The Step number is now generated automatically and not set via the tag.
     */
    @Deprecated
    public void setNumberId(@SuppressWarnings("unused") final String number) {
        // this method is not used
    }

    /**
     * @deprecated The Step number is now generated automatically and not set via the tag.
     */
    @Deprecated
    public void setNumberLabel(@SuppressWarnings("unused") String numberLabel) {
        // this method is not used
    }

    /**
     * @deprecated The Step number is now generated automatically and not set via the tag.
     */
    @Deprecated
    public void setNumbered(@SuppressWarnings("unused") boolean numbered) {
        // this method is not used
    }

    /**
     * Set the step title.
     * 
     * @param title
     *            The step title.
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * @deprecated This is no longer used.
     */
    @Deprecated
    public void setWidth(@SuppressWarnings("unused") String width) {
        // this method is not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int doStartTag() {
        Boolean trueFlag = Boolean.TRUE;
        // This page-scope flag lets nested components detect, through isEnclosedWithinStepTag,
        // that they are inside a step.
        pageContext.setAttribute(STEP_TAG_PRESENT_FLAG, trueFlag);

        // Without an explicit number the previous step's number plus one is used, for example "1"
        // becomes "2"; with none it starts at "1".
        if (StringUtil.isEmpty(_number)) {
            _number = getNumericLabel("number");
            if (_number == null) {
                _number = "1";
            }
        }
        // Stored in request scope so the next StepTag or StepSubmitTag continues the numbering.
        pageContext.setAttribute(StepTag.NUMBER_ATTRIBUTE, _number, PageContext.REQUEST_SCOPE);
        _stepRenderer = new StepRenderer(null, _title, null);
        // A non-numeric number throws NumberFormatException here before anything is rendered.
        _stepRenderer.setNumber(Integer.parseInt(_number));
        _stepRenderer.renderLegacyStart(pageContext.getOut());

        // The body is written directly between the renderer's start and end markup.
        return EVAL_BODY_INCLUDE;
    }

    // Returns a step number of one greater than the value given
    // by label. For example "1" becomes "2"
    private String getNumericLabel(String attribute) {
        String label = (String) pageContext.getAttribute(attribute, PageContext.REQUEST_SCOPE);
        if (label != null) {
            try {
                label = Integer.toString(Integer.parseInt(label) + 1);
            } catch (NumberFormatException ex) {
                // a non-numeric label is returned unchanged
                ;
            }
        }

        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int doEndTag() {
        _stepRenderer.renderLegacyEnd(pageContext.getOut());
        // Removing the flag ends the enclosed region, so the flag does not survive past a single
        // step. Nested steps would clear it early.
        pageContext.removeAttribute(STEP_TAG_PRESENT_FLAG);

        reset();
        return EVAL_PAGE;
    }

    private void reset() {
        _number = null;
        _title = null;
        _stepRenderer = null;
    }

    private static final String STEP_TAG_PRESENT_FLAG = "blackboard.servlet.tags.STEP_TAG_PRESENT_FLAG";

    /**
     * @param pageContext
     *            the current page context
     * @return whether the current position on the page is inside a step tag
     */
    public static boolean isEnclosedWithinStepTag(PageContext pageContext) {
        // The flag is checked in page scope only, matching where doStartTag sets it.
        return pageContext.getAttribute(STEP_TAG_PRESENT_FLAG) != null;
    }

}
