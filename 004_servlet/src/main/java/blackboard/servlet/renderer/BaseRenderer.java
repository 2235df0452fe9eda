package blackboard.servlet.renderer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Base for renderers: subclasses implement {@link #render(java.io.Writer)}, and the string form is
 * derived from it.
 */
public abstract class BaseRenderer implements Renderer
{
  /**
   * @see Renderer#render()
   */
  public String render() throws IOException
  {
    // Each call renders afresh into a new in-memory buffer, so nothing is kept between calls.
    StringWriter w = new StringWriter();
    render(w);
    return w.toString();
  }
}
