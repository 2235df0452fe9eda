package blackboard.platform.ws;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WebserviceContextTest
{
  /**
   * Once a call's outcome is logged, the thread (returned to its pool) no longer sees the call's context.
   */
  @Test
  public void theContextEndsWithTheCall()
  {
    AxisHelpers.saveContext( "Context.WS", "login", "127.0.0.1", "http", "localhost" );
    AxisHelpers.logAfterMethodCall( null, null, null, null );
    assertNull( WebserviceContext.getFromThread() );
  }
}
