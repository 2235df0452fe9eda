package blackboard.admin.snapshot.authority;

import blackboard.admin.snapshot.config.ConfigurationManager;

import java.io.Writer;

/**
 * Logger of the runtime authority, which runs inside the server: nothing is written to standard
 * out, warnings and errors still go to the platform log.
 */
public class RuntimeAuthorityLogger extends AuthorityLogger
{
  public RuntimeAuthorityLogger(ConfigurationManager config, Writer errorStream)
  {
    super(config, errorStream);
  }

  @Override
  public void stdOutWriteMessage(String msg)
  {
  }

  @Override
  public void stdOutLogCount(boolean isFinal)
  {
  }
}
