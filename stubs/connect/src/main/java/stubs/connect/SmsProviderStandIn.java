package stubs.connect;

import blackboard.platform.telephony.SmsManager;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the outside SMS and text-to-voice provider of the Connect integration, registered at the extension
 * point blackboard.platform.smsManager (META-INF/platform-module.xml). It tells from its settings
 * (sms.provider.integrated, sms.provider.available of connect-standins.properties, or JVM properties) whether a
 * provider is integrated and available; it sends no message.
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
    return isSmsProviderIntegrated() && Boolean.parseBoolean(StandInSettings.get("sms.provider.available"));
  }

  @Override
  public void sendTextMessages(List<Message> messages, Date provisionTimestamp)
  {
  }

  @Override
  public void sendTextToVoiceMessages(List<Message> messages, String voiceName, Date provisionTimestamp)
  {
  }

  @Override
  public void sendTextMessageToAllSystemUsers(String message, Date provisionTimestamp)
  {
  }

  @Override
  public void sendTextToVoiceMessageToAllSystemUsers(String message, String voiceName, Date provisionTimestamp)
  {
  }

  @Override
  public int getTextMsgMaxLength()
  {
    return 0;
  }

  @Override
  public int getTextToVoiceMsgMaxLength()
  {
    return 0;
  }

  @Override
  public boolean isValidTextToVoiceLanguage()
  {
    return false;
  }
}
