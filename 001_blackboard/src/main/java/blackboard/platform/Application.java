package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;

/**
 * A command-line application run on the platform: initialized from its arguments, executed once
 * and abortable while it runs.
 */
public interface Application
{
  /**
   * params holds the command-line arguments that follow the application class name.
   */
  public void init(ConfigurationService configurationService, String[] params) throws InitializationException;

  /**
   * The launcher calls this only after init succeeded, then prints the result's message.
   */
  public ResultCode execute() throws BbServiceException;

  /** Asks a running application to stop. */
  public void abort();

  public StatusCode getStatusCode();
}
