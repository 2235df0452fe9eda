/*
 * Reads the free-memory threshold from configuration and starts the shared PanicRoom thread with
 * it. serviceInit must run before serviceStartup for the configured value to be used; otherwise
 * the default size applies.
 */
package blackboard.util.memory;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.config.ConfigurationService;

public class PanicRoomServiceImpl implements PanicRoomService
{
  private long _panicSize = PanicRoom.DEFAULT_PANIC_SIZE;

  public Class<?> getServiceInterface()
  {
    return this.getClass();
  }

  public void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    // A property value that is not a number makes Long.valueOf throw NumberFormatException.
    _panicSize = Long.valueOf(config.getBbProperty("blackboard.service.panicroom.param.minfree",
        "" + PanicRoom.DEFAULT_PANIC_SIZE));
  }

  public void serviceShutdown() throws BbServiceException
  {
  }

  public void serviceStartup() throws BbServiceException
  {
    PanicRoom panicRoom = PanicRoom.getInstance();
    // Start is skipped while the thread is running, so the panic size is set only just before a
    // start.
    if (!panicRoom.isAlive())
    {
      panicRoom.setPanicSize(_panicSize);
      panicRoom.start();
    }
  }
}
