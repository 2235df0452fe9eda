package blackboard.servlet.util;

import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;

/**
 * Spell check HTML generation
 */
public class SpellCheckRenderer
{

  /**
   * Constructor.
   */
  public SpellCheckRenderer() {
    // empty
  }

  /**
   * Returns the spell-checker HTML for a named textarea with default icon width and bSpell class
   * 
   * @param name the name of the Textarea
   * @param text the text used as the default value inside of the spell-checker
   * @param rows the number of rows in the spell-checker
   * @param columns the number of columns in the spell-checker
   * @param labelText the text describing the spell-checker for accessibility
   * @return spell checker HTML that will enable a hosting page to have an 'enhanced' Textarea
   * @see #getHtml(String, String, String, String, String, String)
   */
  public static String getHtml(String name, String text, String rows, String columns, String labelText)
  {
    // 25 is the default pixel width of the spell-check icon.
    return getHtml(name, text, rows, columns, "25", labelText);
  }

  /**
   * Returns the spell-checker HTML for a named textarea with bSpell class
   * 
   * @param name the name of the Textarea
   * @param text the text used as the default value inside of the spell-checker
   * @param rows the number of rows in the spell-checker
   * @param columns the number of columns in the spell-checker
   * @param spellCheckImgWidth the pixel width of the spell-checker Spell Check icon
   * @param labelText the text describing the spell-checker for accessibility
   * @return spell checker HTML that will enable a hosting page to have an 'enhanced' Textarea
   * @see #getHtml(String, String, String, String, String, String, String)
   */
  public static String getHtml(String name, String text, String rows, String columns, String spellCheckImgWidth,
      String labelText)
  {
    return SpellCheckRenderer.getHtml(name, text, rows, columns, spellCheckImgWidth, "bSpell", labelText);
  }

  /**
   * Returns the spell-checker HTML for a named textarea
   * 
   * @param name the name of the Textarea
   * @param text the text used as the default value inside of the spell-checker
   * @param rows the number of rows in the spell-checker
   * @param columns the number of columns in the spell-checker
   * @param spellCheckImgWidth the pixel width of the spell-checker Spell Check icon
   * @param className the value of the CSS class attribute
   * @param labelText the text describing the spell-checker for accessibility
   * @return spell checker HTML that will enable a hosting page to have an 'enhanced' Textarea
   */
  public static String getHtml(String name, String text, String rows, String columns, String spellCheckImgWidth,
      String className, String labelText)
  {
    // Null text, rows and columns become empty, so the markup never contains the word null; name,
    // label text and class name are inserted as given.
    if(text == null) {
      text = "";
    }

    if(rows == null) {
      rows = "";
    }

    if(columns == null) {
      columns = "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<!-- Start textbox -->");
    sb.append("<label for='" + name + "' class='hideoff'>" + labelText + "</label>");
    sb.append("<textarea name='" + name + "'  " + " id='" + name + "' ");
    sb.append(" rows='" + rows + "' ");
    sb.append(" cols='" + columns + "' ");
    // Escaping the content stops text such as "</textarea>" from ending the element early.
    sb
        .append(" wrap='soft' " + " >" + encodeTextareaContent(text)
            + "</textarea>");
    sb.append("<script type='text/javascript'>");
    // Declares a global per textarea, so the name has to be usable in a JavaScript identifier and
    // unique on the page.
    sb.append(" var strSpellCheck" + name + " = document.getElementsByName( '" + name + "' )[0];");
    sb.append("</script>");
    // The icon and link are rendered only when spell checking is on; the script block that follows
    // is always emitted.
    if(SpellCheckUtil.isSpellCheckEnabled()) {
      sb.append("<div class='" + className + "'><a class='textBoxItem' "
          + "href='javascript:spellcheckField(strSpellCheck" + name + ")' >");
      sb.append("<IMG width='" + spellCheckImgWidth
          + "' height='18' src='/images/ci/textboxeditor/spellcheck.gif' align='middle' ");
      String msg = LocalizationUtil.getBundleString("tags", "textbox.button.spellcheck.alt");
      sb.append("border='0' alt='" + msg + "'" + "></a></div>");
    }
    sb.append("<script type='text/javascript'>");
    sb.append("<!--");
    // Registers the field with the page-level formCheckList, which must already exist before this
    // markup runs.
    sb.append("formCheckList.addElement(new inputText({name:'" + name + "', trim:'1', ");
    sb.append("activeX:false, isHtmlDoc:false}));");
    sb.append("//-->");
    sb.append("</script>");
    sb.append("<!-- End textbox -->");

    return sb.toString();
  }

  /**
   * Returns the spell-checker HTML for a named textarea laid out in a table.
   * 
   * @param name the name of the Textarea
   * @param text the text used as the default value inside of the spell-checker
   * @param rows the number of rows in the spell-checker
   * @param columns the number of columns in the spell-checker
   * @param spellCheckImgWidth the pixel width of the spell-checker Spell Check icon
   * @param labelText the text describing the spell-checker for accessibility
   * @return spell checker HTML that will enable a hosting page to have an 'enhanced' Textarea
   */
  public static String getHtmlForGrid(String name, String text, String rows, String columns, String spellCheckImgWidth,
      String labelText)
  {
    // The spell-check cell aligns opposite to the reading direction, so it sits at the trailing
    // edge for right-to-left locales too.
    String alignInverse = TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE);

    if(text == null) {
      text = "";
    }

    if(rows == null) {
      rows = "";
    }

    if(columns == null) {
      columns = "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<!-- Start textbox -->");
    sb.append("<table border='0' cellpadding='0' cellspacing='0' class='vtbeTable-legacy'>");
    sb.append(" <tbody><tr><td valign='top'>");
    sb.append("<label for='" + name + "' class='hideoff'>" + labelText + "</label>");
    sb.append("<textarea name='" + name + "'  " + " id='" + name + "' ");
    // Unlike getHtml, empty rows or columns leave the attribute out rather than writing an empty
    // value.
    if(StringUtil.notEmpty(rows)) {
      sb.append(" rows='" + rows + "' ");
    }
    if(StringUtil.notEmpty(columns)) {
      sb.append(" cols='" + columns + "' ");
    }
    sb
        .append(" wrap='soft' " + " >" + encodeTextareaContent(text)
            + "</textarea>");

    sb.append(" </td></tr> ");
    sb.append(" <tr><td>");
    sb.append("<table class='bMedium' border='0' cellpadding='1' cellspacing='0' width='100%'> ");
    sb.append("<tbody><tr> <td>");
    sb.append("<table class='bLight' border='0' cellpadding='3' cellspacing='0' width='100%'> ");
    sb.append("<tbody><tr>");
    sb.append("<td align='");
    sb.append(alignInverse);
    sb.append("' nowrap='nowrap'>");
    sb.append("<script type='text/javascript'>");
    sb.append(" var strSpellCheck" + name + " = document.getElementsByName( '" + name + "' )[0];");
    sb.append("</script>");
    if(SpellCheckUtil.isSpellCheckEnabled()) {
      sb.append("<a class='textBoxItem' " + "href='javascript:spellcheckField(strSpellCheck" + name + ")' >");
      sb.append("<IMG width='" + spellCheckImgWidth
          + "' height='18' src='/images/ci/textboxeditor/spellcheck.gif' align='middle' ");
      String msg = LocalizationUtil.getBundleString("tags", "textbox.button.spellcheck.alt");
      sb.append("border='0' alt='" + msg + "'" + "></a>");
    }
    sb.append("<script type='text/javascript'>");
    sb.append("<!--");
    sb.append("formCheckList.addElement(new inputText({name:'" + name + "', trim:'1', ");
    sb.append("activeX:false, isHtmlDoc:false}));");
    sb.append("//-->");
    sb.append("</script>");
    sb.append(" </td></tr> ");
    sb.append(" </tbody></table>");
    sb.append(" </td></tr> ");
    sb.append(" </tbody></table>");
    sb.append(" </td></tr> ");
    sb.append(" </tbody></table>");
    sb.append("<!-- End textbox -->");

    return sb.toString();
  }

  /**
   * Encodes plain text for use as the content of a textarea element.
   */
  private static String encodeTextareaContent(String value)
  {
    // Sized to the input length since most characters are copied unchanged; escapes only grow the
    // buffer.
    StringBuilder out = new StringBuilder(value.length());
    for(int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        // Quotes are escaped as well, so the same output is also safe inside a quoted attribute.
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
