package blackboard.platform.telephony;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Manager for sending SMS messages from Blackboard
 *
 */
public interface SmsManager {

    /**
     * Send messages consisting of the message text to the users identified by the ids.
     *
     * @param messages Each element of this list corresponds to a different text message and all the users associated with
     *                 it should receive the same message. This parameter divides the messages into separate batches.
     *                 Each batch of messages should be sent as one request.
     * @param provisionTimestamp Aparatus for opting out of send request.
     * @throws SmsInitializeSendException If an error occurs initializing the operation to send a text message. SMS
     *             provider not integrated with Blackboard, SMS provider not available, system error
     * @throws SmsTransportLayerException Generic exception which provides the root cause as an argument. Includes
     *             time out for asynchronous send and communication errors with the provider.
     */
    public void sendTextMessages(List<Message> messages, Date provisionTimestamp) throws SmsInitializeSendException, SmsTransportLayerException;

    /**
     * Send Text to speech messages consisting of the message text to the users identified by the ids.
     *
     * @param messages Each element of this list corresponds to a different text message and all the users associated with
     *                 it should receive the same message. This parameter divides the messages into separate batches.
     *                 Each batch of messages should be sent as one request.
     * @param voiceName Text-to-Voice language
     * @param provisionTimestamp Aparatus for opting out of send request.
     * @throws SmsInitializeSendException If an error occurs initializing the operation to send a text message. SMS
     *             provider not integrated with Blackboard, SMS provider not available, system error
     * @throws SmsTransportLayerException Generic exception which provides the root cause as an argument. Includes
     *             time out for asynchronous send and communication errors with the provider.
     */
    public void sendTextToVoiceMessages(List<Message> messages, String voiceName, Date provisionTimestamp) throws SmsInitializeSendException, SmsTransportLayerException;

    /**
     * Send a text message to all system users.
     *
     * @param message the text of the text message
     * @param provisionTimestamp Aparatus for opting out of send request.
     * @throws SmsInitializeSendException If an error occurs initializing the operation to send a text message. SMS
     *             provider not integrated with Blackboard, SMS provider not available, system error
     * @throws SmsTransportLayerException Generic exception which provides the root cause as an argument. Includes
     *             time out for asynchronous send and communication errors with the provider.
     */
    public void sendTextMessageToAllSystemUsers (String message, Date provisionTimestamp) throws SmsInitializeSendException, SmsTransportLayerException;

    /**
     * Send a text to speech message to all system users.
     *
     * @param message the text of the text message
     * @param voiceName the text to speech language
     * @param provisionTimestamp Aparatus for opting out of send request.
     * @throws SmsInitializeSendException If an error occurs initializing the operation to send a text message. SMS
     *             provider not integrated with Blackboard, SMS provider not available, system error
     * @throws SmsTransportLayerException Generic exception which provides the root cause as an argument. Includes
     *             time out for asynchronous send and communication errors with the provider.
     */
    public void sendTextToVoiceMessageToAllSystemUsers (String message, String voiceName, Date provisionTimestamp) throws SmsInitializeSendException, SmsTransportLayerException;

    /**
     * Indicates whether the SMS provider is available.
     *
     * @return there is an SMS provider integrated with Blackboard and it is available
     */
    public boolean isSmsProviderAvailable();

    /**
     * Indicates whether the SMS provider is integrated with Blackboard
     *
     * @return there is an SMS provider integrated with Blackboard
     */
    public boolean isSmsProviderIntegrated();

    /**
     * Maximum length of a single text message.
     *
     * @return the character length of the allowed message
     */
    public int getTextMsgMaxLength();
    
    /**
     * Maximum length of a single text to speech message.
     *
     * @return the character length of the allowed message
     */
    public int getTextToVoiceMsgMaxLength();
    
    /**
     * Text to speech language on institution settings is valid or not
     * 
     * @return true if the text to speech language is valid
     */
    public boolean isValidTextToVoiceLanguage();
  
    
	/**
	 * A simple wrapper class around a String and List
	 *
	 */
	public static class Message {
		/**
		 * Holds one message text and the users who all receive that same text.
		 */
		private final String _message;
		private final List<Id> _userIds;

		public Message(final String message, final Collection<? extends Id> userIds) {
			_message = message;
			// Copies the ids so later changes to the caller's collection do not alter this
			// message; a null collection throws here.
			_userIds = new ArrayList<Id>(userIds);
		}

		public String getMessage() {
			return _message;
		}
		/**
		 * Returns the internal list itself, so callers that modify it change this message's
		 * recipients.
		 */
		public List<Id> getUserIds() {
			return _userIds;
		}

	}

    
}
