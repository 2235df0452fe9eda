package blackboard.db.schema.taskdefs;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A Velocity template of the schema documentation, rendered with named parameters.
 */
public class SchemaTemplate
{
  private static final String ENCODING = "UTF-8";

  private final String _templateName;
  private final VelocityEngine _engine;
  private final Map<String, Object> _parameters = new HashMap<String, Object>();

  public SchemaTemplate(String templateName, VelocityEngine engine)
  {
    _templateName = templateName;
    _engine = engine;
  }

  public void setParameters(Map<String, Object> parameters)
  {
    _parameters.clear();
    if (parameters != null)
    {
      _parameters.putAll(parameters);
    }
  }

  /** Renders the template with the parameters to the writer. */
  public void evaluate(Writer writer) throws IOException
  {
    // The context gets a copy, so variables a template sets do not leak into the parameters kept
    // for the next evaluate.
    VelocityContext context = new VelocityContext(new HashMap<String, Object>(_parameters));
    try
    {
      // A false result is a failure without an exception; it becomes an IOException like the
      // others.
      if (!_engine.mergeTemplate(_templateName, ENCODING, context, writer))
      {
        throw new IOException("Rendering of template " + _templateName + " failed");
      }
    }
    catch (IOException e)
    {
      // Rethrown as is, so the catch below does not wrap it a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("Rendering of template " + _templateName + " failed", e);
    }
    // Reached only after a successful render.
    writer.flush();
  }
}
