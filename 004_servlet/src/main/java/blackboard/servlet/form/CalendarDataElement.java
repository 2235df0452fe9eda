/*
 * Wraps the edit view of a date or time field in a switchable span. renderStartEdit writes the use
 * or ignore controls and opens a span whose id is "deadlineSelection" plus the field name. The
 * subclass is expected to write its inputs between renderStartEdit and renderEndEdit.
 * renderEndEdit closes the span and adds a load-time script. Both scripts call
 * date_utils.enableDateField on that span, so the span id and the generated function name must
 * stay in step.
 */
package blackboard.servlet.form;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.form.element.HiddenElement;
import blackboard.servlet.form.element.TimeElement;
import blackboard.servlet.form.enumeration.OptionContainerElement;
import blackboard.servlet.form.enumeration.RadioElement;

import javax.servlet.jsp.PageContext;

public abstract class CalendarDataElement extends DataElement
{
  /**
   * Suffix when doing a toggle date or not
   */
  public static final String CAL_CHK_SUFFIX = "_chk";
  //
  // PROTECTED
  //

  protected void renderStartEdit(PageContext pageContext) throws Exception
  {
    renderSelectionRadios(pageContext);
    // start deadline selection
    pageContext.getOut().append('\n');
    pageContext.getOut().append("<br>");
    // The id must match the string built in getToggleHtml and getOnLoadHtml, or the scripts will
    // not find the span.
    pageContext.getOut().write(
        "<span id='deadlineSelection" + getName() + "'>");
  }

  protected void renderEndEdit(PageContext pageContext) throws Exception
  {
    // end deadline selection
    pageContext.getOut().write("</span>");
    pageContext.getOut().append('\n');
    // Written after the closing span, so the span already exists in the page when this inline
    // script runs.
    pageContext.getOut().write(getOnLoadHtml());

  }

  //
  // PRIVATE
  //

  private void renderSelectionRadios(PageContext pageContext) throws Exception
  {
    // Read-only fields get no radios and no toggle function.
    if (!getIsWritable())
      return;

    String bundleKeyUse = "field.calendar.usedate";
    String bundleKeyIgnore = "field.calendar.ignoredate";

    //
    // if this a TimeElement need to set labels to different values
    //
    if (this instanceof TimeElement)
    {
      bundleKeyUse = "field.calendar.usetime";
      bundleKeyIgnore = "field.calendar.ignoretime";
    }

    // The group is named with the _chk suffix. The hidden field in the required case uses the same
    // name, so the request carries the same parameter either way.
    OptionContainerElement group = new OptionContainerElement(_name + CAL_CHK_SUFFIX);
    group.setIsWritable(true);
    group.setIsHorizontal(true);

    BundleManager bundleMgr = BundleManagerFactory.getInstance();
    BbResourceBundle bundle = bundleMgr.getBundle("field");

    RadioElement noDate = (RadioElement)group
        .addOptionElement(DataElement.Type.RADIO);
    noDate.setLabel(bundle.getString(bundleKeyIgnore));
    noDate.setValue("false");
    noDate.setOnClick("toggle_" + getName() + "(false)");

    RadioElement yesDate = (RadioElement)group
        .addOptionElement(DataElement.Type.RADIO);
    yesDate.setLabel(bundle.getString(bundleKeyUse));
    yesDate.setValue("true");
    yesDate.setOnClick("toggle_" + getName() + "(true)");

    // The toggle function is written before any radio, so the radios' onclick handlers call a
    // function that is already defined.
    pageContext.getOut().write(getToggleHtml());

    // a required date cannot be switched off
    if (getIsRequired())
    {
      // For a required field, only a hidden "true" value is written and the method returns before
      // the group is rendered.
      yesDate.setIsDisabled(true);
      noDate.setIsDisabled(true);
      yesDate.setIsSelected(true);
      noDate.setIsSelected(false);

      // We need to register as hidden field to pass validation
      HiddenElement hidden = new HiddenElement();
      hidden.setName(_name + CAL_CHK_SUFFIX);
      hidden.setValue("true");
      hidden.render(pageContext);

      return;
    }
    else
    {
      // For an optional field, the preselected radio reflects whether a value is already present.
      if (_value != null)
      {
        yesDate.setIsSelected(true);
      }
      else
      {
        noDate.setIsSelected(true);
      }
    }

    group.render(pageContext);

  }

  private String getOnLoadHtml()
  {
    // if we have a date then skip this
    if (getValue() != null)
    {
      // With a value present, nothing is emitted and the span stays as rendered.
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<script language='javascript'>\n");

    // With no value, an optional field starts disabled and a required one starts enabled.
    if (getIsRequired())
    {
      sb.append("  date_utils.enableDateField('deadlineSelection" + getName()
          + "' ,true)");
    }
    else
    {
      sb.append("  date_utils.enableDateField('deadlineSelection" + getName()
          + "' ,false)");
    }

    sb.append("</script>\n");

    return sb.toString();
  }

  private String getToggleHtml()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<script language='javascript'>\n");
    sb.append("function toggle_" + getName() + "(toggleValue) {\n");
    sb.append("  // turn the date field on/off, depending on whether the task has a deadline\n");
    sb
        .append("  date_utils.enableDateField('deadlineSelection" + getName()
            + "' ,toggleValue)");

    sb.append("}\n");
    sb.append("</script>\n");

    return sb.toString();
  }
}
