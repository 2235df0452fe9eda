/*
 * Renders one named Velocity template with values supplied by the caller. Callers set parameters
 * with setParameter and then call evaluate. evaluate copies the parameters into a fresh
 * VelocityContext, adds the default "util" helper, and merges the template into the writer using
 * the configured default encoding.
 */
package blackboard.platform.resource;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class Template
{
  public Template(String templateName, VelocityEngine engine)
  {
    _templateName = templateName;
    _engine = engine;
    _parameters = new HashMap<String, Object>();
  }

  public void setParameter(String name, Object value)
  {
    _parameters.put(name, value);
  }

  public void evaluate(Writer w)
  {
    String encoding = ConfigurationServiceFactory.getInstance().getDefaultEncoding();

    VelocityContext context = new VelocityContext();
    if (_parameters.size() > 0)
    {
      for (Map.Entry<String, Object> entry : _parameters.entrySet())
      {
        context.put(entry.getKey(), entry.getValue());
      }
    }
    // Added after the caller's parameters, so a parameter named "util" is replaced by the helper.
    addDefaultParameters(context);

    boolean success = false;
    try
    {
      success = _engine.mergeTemplate(_templateName, encoding, context, w);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Renderer template processing failed.", e);
    }

    // mergeTemplate can report failure by returning false without throwing, so both paths end in a
    // RuntimeException.
    if (success == false)
      throw new RuntimeException("Renderer template processing failed.");
  }

  protected void addDefaultParameters(VelocityContext context)
  {
    context.put("util", new TemplateUtil());
  }

  protected final Map<String, Object> _parameters;
  protected final String _templateName;
  protected final VelocityEngine _engine;
}
