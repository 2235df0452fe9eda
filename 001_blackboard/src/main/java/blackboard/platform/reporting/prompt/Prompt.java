package blackboard.platform.reporting.prompt;

import blackboard.platform.reporting.ParameterInfo;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * The input field a user fills in for one report parameter.
 */
public interface Prompt
{
  /**
   * @return the name of the report parameter
   */
  String getName();

  /**
   * The text shown to the user for the field.
   */
  String getLabel();

  /**
   * @return the id of the prompt's field in the page
   */
  String getHtmlId();

  ParameterInfo getParameterInfo();

  /**
   * @return true when the prompt offers several options to choose from
   */
  boolean isMultiOption();

  /**
   * @return the class that renders the prompt
   */
  Class<?> getDelegateType();

  /**
   * Writes the field markup to the page; the helper supplies its name and starting value.
   */
  void render( PageContext ctx, RenderHelper helper ) throws IOException;
}
