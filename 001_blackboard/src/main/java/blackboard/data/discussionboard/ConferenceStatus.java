package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

/**
 * Status information about a conference: its forum, participant and message counts.
 * 
 *
 */
@PublicAPI
@Prerelease
public class ConferenceStatus extends BbObject
{
	private static final long serialVersionUID = -2388603966761968068L;

	/**
     * The data type identifier
     */
    public static final DataType DATA_TYPE = new DataType(ConferenceStatus.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public DataType getDataType()
    {
        return DATA_TYPE;
    }

    /**
     * Create a ConferenceStatus instance
     * 
     */
    public ConferenceStatus()
    {
        // All three counts start at 0, so a new status reads as an empty conference until the
        // setters are called.
        _bbAttributes.setInteger(ConferenceStatusDef.FORUM_COUNT, 0);
        _bbAttributes.setInteger(ConferenceStatusDef.PARTICIPANT_COUNT, 0);
        _bbAttributes.setInteger(ConferenceStatusDef.MSG_COUNT, 0);
    }

    /**
     * set the total count of forums for this conference
     * 
     * @param forum_count
     */
    public void setForumCount(int forum_count)
    {
        // The setters store the value as given. No check rejects negative counts or keeps the
        // three counts consistent with each other.
        _bbAttributes.setInteger(ConferenceStatusDef.FORUM_COUNT, forum_count);
    }

    /**
     * get the number of forums for this conference
     * 
     * @return the forum count
     */
    public int getForumCount()
    {
        return _bbAttributes.getInteger(ConferenceStatusDef.FORUM_COUNT);
    }

    /**
     * Set the number of participants for this conference
     * 
     * @param participant_count
     */
    public void setParticipantCount(int participant_count)
    {
        _bbAttributes.setInteger(ConferenceStatusDef.PARTICIPANT_COUNT, participant_count);
    }

    /**
     * get the number of participants for this conference
     * 
     * @return the participant count
     */
    public int getParticipantCount()
    {
        return _bbAttributes.getInteger(ConferenceStatusDef.PARTICIPANT_COUNT);
    }

    /**
     * set the message count for this conference
     * 
     * @param msg_count
     */
    public void setMsgCount(int msg_count)
    {
        _bbAttributes.setInteger(ConferenceStatusDef.MSG_COUNT, msg_count);
    }

    /**
     * Get the number of messages for this conference
     * 
     * @return the message count
     */
    public int getMsgCount()
    {
        return _bbAttributes.getInteger(ConferenceStatusDef.MSG_COUNT);
    }
}
