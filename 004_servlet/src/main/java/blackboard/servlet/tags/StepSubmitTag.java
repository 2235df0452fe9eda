package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.data.ngui.GenericSubmitButton;
import blackboard.servlet.renderer.ngui.datacollection.SubmitStepRenderer;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Creates a Step Submit element, a fixed command area that contains the main action buttons.
 * 
 */
public class StepSubmitTag extends BodyTagSupport {
    /**
     * The name of the tag
     */
    public static final String TAG_NAME = "StepSubmitTag";

    /**
     * The name of the number id attribute.
     */
    public static final String NUMBER_ID_ATTRIBUTE = "numberId";

    /**
     * The name of the cancel url attribute.
     */
    public static final String CANCEL_URL_ATTRIBUTE = "cancelUrl";

    /**
     * The name of the has required field tag
     */
    public static final String HAS_REQUIRED_FIELD = "hasRequired";

    private String _number;
    private String _title;
    private String _cancelUrl;
    private String _instructions;
    private String _submitButton;
    private String _previewUrl;
    private String _target;

    private static final String _cancelUrlDefault = "javascript:history.go(-1)";

    // Default submit button key to use
    private static final String DEFAULT_SUBMIT_KEY = "submit";

    /**
     * Constructs a new StepSubmitTag.
     */
    public StepSubmitTag() {
        _number = null;
        _title = null;
        _cancelUrl = null;
        _instructions = null;
        _submitButton = null;
        _previewUrl = null;
        _target = "_self";
    }

    /**
     * Returns the bundle key suffix for the submit button label, or "submit" if none is set.
     * 
     * @return the key suffix of the submit button label
     */
    public String getSubmitButton() {
        // An empty or null key falls back to "submit", giving the label key "button.label.submit".
        if (StringUtil.notEmpty(_submitButton)) {
            return _submitButton;
        } else {
            return DEFAULT_SUBMIT_KEY;
        }
    }

    /**
     * @deprecated The number is now automatically generated and not set via the tag.
     */
    @Deprecated
    public void setNumberId(String number) {
        // this method is deprecated and no longer does anything
    }

    /**
     * Sets the key for the submit button label. The label is looked up in the "tags" bundle as
     * <code>button.label.<b>key</b></code>.
     * 
     * @param submitButtonKey
     *            the name of the submit_button.label to use.
     */
    public void setSubmitButton(String submitButtonKey) {
        _submitButton = submitButtonKey;
    }

    /**
     * Returns the step's number.
     * 
     * @return the step's number.
     */
    public String getNumber() {
        return _number;
    }

    /**
     * Set the step number of the submit step. If this is not set, the number of the preceding step +1 is used, or 1
     * if there is none.
     * 
     * @param number
     *            The step number.
     */
    public void setNumber(String number) {
        _number = number;
    }

    /**
     * Returns the step title.
     * 
     * @return the step title.
     */
    public String getTitle() {
        if (StringUtil.isEmpty(_title)) {
            BundleManager bundleMgr = BundleManagerFactory.getInstance();
            BbResourceBundle bundle = bundleMgr.getBundle("tags");

            // An empty or null title falls back to the localized "stepsubmit.title" from the
            // "tags" bundle.
            return bundle.getString("stepsubmit.title");
        } else {
            return _title;
        }
    }

    /**
     * Returns whether or not the caption indicating the existence of required fields on the page should be displayed.
     * 
     * @return whether or not the caption indicating the existence of required fields on the page should be displayed.
     */
    public boolean getIsRequiredCaption() {
        boolean isRequired = false;
        String hasRequired = null;
        hasRequired = (String) pageContext.getAttribute(HAS_REQUIRED_FIELD, PageContext.REQUEST_SCOPE);
        // Only the string "true" in request scope, in any case, turns on the caption; a non-String
        // value there would fail the cast.
        if (hasRequired != null && hasRequired.equalsIgnoreCase("true")) {
            isRequired = true;
        }
        return isRequired;
    }

    /**
     * Sets the title of the step. If not set, a default localized title is used.
     * 
     * @param title
     *            the title of the step
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Returns the instructions for the step.
     * 
     * @return the instructions for the step
     */
    public String getInstructions() {
        return _instructions;
    }

    /**
     * Sets instructions that can be used for the step. This is NOT required.
     * 
     * @param instructions
     *            the instructions for the step
     */
    public void setInstructions(String instructions) {
        _instructions = instructions;
    }

    /**
     * The cancel button's url. This is the url set explicitly with <code>setCancelUrl</code>, or the parent of the
     * current navigation item, or the cancel url request attribute. In that order.
     * 
     * @return the cancel button's url.
     */
    public String getCancelUrl() {
        // check for explicitly set cancel URL
        NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);

        if (null != _cancelUrl) {
            return _cancelUrl;
        } else if (null != nic) // check for nav control, and
        {
            ContextManager cm = ContextManagerFactory.getInstance();
            Context ctx = cm.getContext();

            /* We use the parent if exists, or cancel to the History */
            if (null != nic.loadParent()) {
                // loadParent is called twice, once to test and once to build the URL from the
                // current course, user and group.
                return nic.loadParent().getUrl(ctx.getCourse(), ctx.getUser(), ctx.getGroup());
            } else {
                return _cancelUrlDefault;
            }
        } else if (null != pageContext.getAttribute(CANCEL_URL_ATTRIBUTE, PageContext.REQUEST_SCOPE)) // or cancel url
                                                                                                     // from attribute
        {
            String cancelUrl = (String) pageContext.getAttribute(CANCEL_URL_ATTRIBUTE, PageContext.REQUEST_SCOPE);
            return cancelUrl;
        }
        // Otherwise go back in the browser history.
        return _cancelUrlDefault;

    }

    /**
     * Sets the url location for the cancel button.
     * 
     * @param cancelUrl
     *            the url location for the cancel button
     */
    public void setCancelUrl(String cancelUrl) {
        _cancelUrl = cancelUrl;
    }

    /**
     * Returns the preview URL. This is the URL that will be invoked when the user clicks on the Preview button.
     * 
     * @return the url that should be invoked when the user clicks on the Preview button.
     */
    public String getPreviewUrl() {
        return _previewUrl;
    }

    /**
     * Sets the URL that should be invoked when the user clicks on the Preview button.
     * 
     * @param url
     *            the url that will be invoked if the preview button is clicked.
     */
    public void setPreviewUrl(String url) {
        _previewUrl = url;
    }

    /**
     * @return the target frame for the form actions.
     */
    public String getTarget() {
        return _target;
    }

    /**
     * Sets the target frame for all the forms. Default is _self.
     * 
     * @param target
     *            the target frame
     */
    public void setTarget(String target) {
        _target = target;
    }

    @Override
    public int doEndTag() {
        BbResourceBundle tagsBundle = BundleManagerFactory.getInstance().getBundle("tags");

        // Without an explicit number, the previous step's request-scoped "number" plus one is
        // used, for example "2" becomes "3"; with no previous step it is "1".
        if (StringUtil.isEmpty(_number)) {
            _number = getNumericLabel("number");
            if (_number == null) {
                _number = "1";
            }
        }
        // Publishing the number lets any following step continue the count.
        pageContext.setAttribute(StepTag.NUMBER_ATTRIBUTE, _number, PageContext.REQUEST_SCOPE);
        // 1st button
        GenericSubmitButton primaryButton = new GenericSubmitButton(
                tagsBundle.getString("button.label." + getSubmitButton()), null, null, true);

        // 2nd and 3rd buttons
        List<GenericSubmitButton> secondaryButtons = new ArrayList<GenericSubmitButton>();

        String cancelUrl = getCancelUrl();

        GenericSubmitButton cancelButton = new GenericSubmitButton(tagsBundle.getString("button.label.cancel"),
                cancelUrl, null, false);
        secondaryButtons.add(cancelButton);

        // Core URLs are flagged so the cancel button opens in the top frame.
        if (ReceiptTag.urlIsCore(cancelUrl)) {
            cancelButton.setExplicitlyUseTop(true);
        }

        String previewUrl = getPreviewUrl();

        if (StringUtil.notEmpty(previewUrl)) {
            String onclick = null;
            // javascript preview urls are run as onclick instead of as a link
            if (getPreviewUrl().toLowerCase().indexOf("javascript") != -1) {
                onclick = previewUrl;
                previewUrl = null;
            }
            GenericSubmitButton previewButton = new GenericSubmitButton(
                    tagsBundle.getString("button.label.preview"), previewUrl, onclick, false);

            secondaryButtons.add(previewButton);

            // For a javascript preview, previewUrl is null by this point, so the check runs on
            // null.
            if (ReceiptTag.urlIsCore(previewUrl)) {
                previewButton.setExplicitlyUseTop(true);
            }
        }

        SubmitStepRenderer stepRenderer = new SubmitStepRenderer(getTitle(), getInstructions(), null, primaryButton,
                secondaryButtons, getIsRequiredCaption(), null, false);
        // A non-numeric number, whether set on the tag or carried over unchanged by
        // getNumericLabel, throws NumberFormatException here.
        stepRenderer.setNumber(Integer.parseInt(_number));
        stepRenderer.renderLegacy(pageContext.getOut());

        // The target is not reset, so a pooled instance keeps the last target set.
        reset();
        return EVAL_PAGE;
    }

    private void reset() {
        _cancelUrl = null;
        _instructions = null;
        _number = null;
        _previewUrl = null;
        _submitButton = null;
        _title = null;
    }

    // Returns a step number of one greater than the value given
    // by label. For example "1" becomes "2"
    private String getNumericLabel(String attribute) {
        // A non-numeric label is returned as is, and a missing one gives null.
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
}
