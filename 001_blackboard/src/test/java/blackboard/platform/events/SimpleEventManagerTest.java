package blackboard.platform.events;

import static org.junit.Assert.assertEquals;

import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * An event reaches the handlers of its extension point that can be created, even when another of them cannot.
 */
public class SimpleEventManagerTest
{
  public static class Broken
  {
    public Broken()
    {
      throw new IllegalStateException("cannot be created");
    }
  }

  public static class Listener
  {
  }

  @Test
  public void handlerThatCannotBeCreatedDoesNotStopTheOthers() throws Exception
  {
    PlatformTestSupport.registerExtensions("<definition namespace=\"test\">"
        + "<extension id=\"broken\" point=\"test.simpleEvent\" class=\"" + Broken.class.getName() + "\"/>"
        + "<extension id=\"listener\" point=\"test.simpleEvent\" class=\"" + Listener.class.getName() + "\"/></definition>");
    List<Listener> heard = new ArrayList<Listener>();
    SimpleEventManager.<Listener>fireEvent("test.simpleEvent", heard::add);
    assertEquals(1, heard.size());
  }
}
