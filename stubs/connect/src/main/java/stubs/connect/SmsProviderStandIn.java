package stubs.connect;

import blackboard.platform.telephony.SmsManager;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the outside SMS and text-to-voice provider of the Connect integration, registered at the extension
 * point blackboard.platform.smsManager (META-INF/platform-module.xml). It tells from its setting
 * (sms.provider.integrated of connect-standins.properties, or a JVM property) whether a provider is integrated; its
 * other members have no caller.
 */
public class SmsProviderStandIn implements SmsManager
{
  @Override
  public boolean isSmsProviderIntegrated()
  {
    return Boolean.parseBoolean(StandInSettings.get("sms.provider.integrated"));
  }

  @Override
  public boolean isSmsProviderAvailable()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendTextMessages(List<Message> messages, Date provisionTimestamp)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendTextToVoiceMessages(List<Message> messages, String voiceName, Date provisionTimestamp)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendTextMessageToAllSystemUsers(String message, Date provisionTimestamp)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void sendTextToVoiceMessageToAllSystemUsers(String message, String voiceName, Date provisionTimestamp)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTextMsgMaxLength()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTextToVoiceMsgMaxLength()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isValidTextToVoiceLanguage()
  {
    throw new UnsupportedOperationException();
  }
}
