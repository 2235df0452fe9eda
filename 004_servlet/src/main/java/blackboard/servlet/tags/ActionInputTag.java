package blackboard.servlet.tags;

import blackboard.servlet.data.ActionInputBean;
import blackboard.servlet.data.ActionItemBean;

/**
 * Same as an action item, but it produces an ActionInputBean, which the bar renders as an input
 * field.
 */
public class ActionInputTag extends ActionItemTag
{
    @Override
    public ActionItemBean getActionItem()
    {
        // This argument order must match the ActionInputBean constructor; onClick and inputSize
        // are both Strings, so swapping them would still compile.
        return new ActionInputBean(getTitle(), getHref(), getImgUrl(), getTarget(), getFolder(), getFormInput(),
                                   getOnClick(), getInputSize());
    }

    /**
     * Get the form input associated with the action.
     *
     * @unity.facesTagAttribute
     * @return the formInput
     */
    public String getFormInput()
    {
        return _formInput;
    }

    /**
     * Set the form input associated with the action.
     *
     * @param formInput the formInput to set
     */
    public void setFormInput(String formInput)
    {
        this._formInput = formInput;
    }

    /**
     * Gets the length of the input box.
     *
     * @unity.facesTagAttribute
     *
     * @return the inputSize
     */
    public String getInputSize()
    {
        // Kept as a String and passed on unparsed; no numeric range is checked here.
        return _inputSize;
    }

    /**
     * Sets the length of the input box.
     *
     * @param inputSize the inputSize to set
     */
    public void setInputSize(String inputSize)
    {
        this._inputSize = inputSize;
    }
    
    public String getOnClick()
    {
        return _onClick;
    }
    
    public void setOnClick(String onClick)
    {
        _onClick = onClick;
    }

    private String _formInput;

    private String _onClick;
    
    private String _inputSize;
    
    }
