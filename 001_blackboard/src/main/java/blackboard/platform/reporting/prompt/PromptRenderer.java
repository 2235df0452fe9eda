package blackboard.platform.reporting.prompt;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * Renders report prompts into a page: each prompt's form field is named after the prompt and starts
 * with the value the request carries for it.
 */
public class PromptRenderer
{
  private PromptRenderer()
  {
  }

  public static void render( final Prompt prompt, final PageContext ctx ) throws IOException
  {
    prompt.render( ctx, new RenderHelper()
    {
      // The field name equals the parameter name, so the submitted value comes back under that
      // request parameter.
      public String getFieldName()
      {
        return prompt.getName();
      }

      public String getDefaultValue()
      {
        // Null when the request carries no such parameter.
        return ctx.getRequest().getParameter( prompt.getName() );
      }
    } );
  }
}
