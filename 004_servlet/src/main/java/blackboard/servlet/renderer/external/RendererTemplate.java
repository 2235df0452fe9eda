/*
 * Evaluates a named Velocity template to a writer. When the INTERNAL_DEVELOPER license component
 * is available, it first writes a marker naming the template. HTML gets an HTML comment, CSS gets
 * a CSS comment, and any other type gets no marker. The normal template output is written in every
 * case.
 */
package blackboard.servlet.renderer.external;

import blackboard.platform.LicenseComponent;
import blackboard.platform.resource.Template;
import blackboard.platform.resource.TemplateType;

import java.io.Writer;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A stand alone, bbServlet-independent Template which can easily be evaluated to output
 * using Velocity Templating Language (VTL).
 *
 */
public class RendererTemplate extends Template
{
  /**
   * @see Template#Template(String, VelocityEngine)
   */
  public RendererTemplate(String templateName, VelocityEngine ve)
  {
    super(templateName, ve);
  }

  @Override
  public void evaluate(Writer w)
  {
    // With no type given, the HTML marker form is used.
    evaluate(w, TemplateType.HTML);
  }

  public void evaluate(Writer w, TemplateType templateType)
  {
    if (LicenseComponent.INTERNAL_DEVELOPER.isAvailable())
    {
      try
      {
        if (templateType == TemplateType.HTML)
        {
          // For example, the name /actionmenu/legacyActionItem.vm gives a newline, then <!--
          // /actionmenu/legacyActionItem.vm -->, then a newline.
          w.write(String.format("\n<!-- %s -->\n", _templateName));        
        }
        else if (templateType == TemplateType.CSS)
        {
          w.write(String.format("\n/* %s */\n", _templateName));
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException("Renderer template processing failed.", e);
      }
    }

    // Runs whether or not a marker was written.
    super.evaluate(w);
  }

  protected void addDefaultParameters(VelocityContext vc)
  {
    // Puts a new RendererTemplateUtil into the given context under the key util.
    vc.put("util", new RendererTemplateUtil());
  }
}
