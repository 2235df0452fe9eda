package blackboard.servlet.renderer;

import java.io.IOException;
import java.io.Writer;

/**
 * Produces a piece of markup, either onto a writer or as a string.
 */
public interface Renderer
{
  /**
   * Renders the markup onto the given writer.
   */
  public void render(Writer w) throws IOException;

  /**
   * @return the markup as a string
   */
  public String render() throws IOException;
}
