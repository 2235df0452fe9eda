package blackboard.collab.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * This BbObject describes a collaboration session archive recording.
 */
public class CollabArchiveDescriptor extends BbObject
{
  private static final long serialVersionUID = -1113052381723908166L;

  // DataType identifies this class as a Blackboard type.
  public static final DataType DATA_TYPE = new DataType(CollabArchiveDescriptor.class);

  /**
   * Creates a new CollabArchiveDescriptor object.
   */
  public CollabArchiveDescriptor()
  {
    // Defaults: no session, no dates or title, and a file size of -1, which a real size of zero
    // bytes cannot be confused with.
    _bbAttributes.setId("CollabSessionId", Id.UNSET_ID);
    _bbAttributes.setCalendar("CreateDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setString("Title", null);
    _bbAttributes.setInteger("FileSizeBytes", -1);    
    _bbAttributes.setBoolean("IsAvailable", true);
  }

  /**
   * @return the collabSessionId
   */
  public Id getCollabSessionId()
  {
    return _bbAttributes.getSafeId("CollabSessionId");
  }

  /**
   * @param collabSessionId
   *          the collabSessionId to set
   */
  public void setCollabSessionId(final Id collabSessionId)
  {
    _bbAttributes.setId("CollabSessionId", collabSessionId);
  }

  public Calendar getCreateDate()
  {
    return _bbAttributes.getCalendar("CreateDate");
  }

  public void setCreateDate(final Calendar createDate)
  {
    _bbAttributes.setCalendar("CreateDate", createDate);
  }
  
  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("EndDate");
  }

  public void setEndDate(final Calendar endDate)
  {
    _bbAttributes.setCalendar("EndDate", endDate);
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString("Title");
  }

  public void setTitle(final String strTitle)
  {
    _bbAttributes.setString("Title", strTitle);
  }

  /**
   * @return the fileSizeBytes
   */
  public int getFileSizeBytes()
  {
    return _bbAttributes.getSafeInteger("FileSizeBytes");
  }

  /**
   * @param bytes
   *          the fileSizeBytes to set
   */
  public void setFileSizeBytes(final int bytes)
  {
    _bbAttributes.setInteger("FileSizeBytes", bytes);
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean("IsAvailable");
  }

  public void setIsAvailable(final boolean isAvailable)
  {
    _bbAttributes.setBoolean("IsAvailable", isAvailable);
  }
  
  /**
   * Returns the duration of recording in a string format for display purposes
   *
   * @return The duration string as colon-delimited days, hours, minutes,
   *         seconds and milliseconds; empty if there is no end date
   */
  public String getDuration()
  {
    // Stays empty when there is no end date.
    String duration = "";
    // Get record duration between end and start date and write into
    // a colon delimited String of time
    if (getEndDate() != null) {
      
      // Needs a create date whenever an end date is set; a null create date throws here. A
      // negative span is not guarded and gives negative fields.
      final long durationMillis = getEndDate().getTime().getTime() -
          getCreateDate().getTime().getTime();
      
      long temp1 = 0, temp2 = 0;
      long millis = 0, secs = 0, mins = 0, hours = 0, days = 0;

      // Each step splits off one unit only if the larger unit is at least 1, e.g. 3,723,004 ms
      // gives 3723 s, 62 min, 1 h, so the result is 0:1:2:3:004.
      temp1 = durationMillis / 1000;

      if (temp1 >= 1) {

        millis = durationMillis % 1000;
        temp2 = temp1 / 60;

        if (temp2 >= 1) {

          secs = temp1 % 60;
          temp1 = temp2 / 60;

          if (temp1 >= 1) {

            mins = temp2 % 60;
            temp2 = temp1 / 24;

            if (temp2 >= 1) {
              hours = temp1 % 24;
              days = temp2;
            } else {
              hours = temp1;
            }
          } else {
            mins = temp2;
          }
        } else {
          secs = temp1;
        }
      } else {
        // Under one second, the whole span is milliseconds.
        millis = durationMillis;
      }

      // Only zero fields are padded; other values are not zero-filled, so 5 s prints "5" and 7 ms
      // prints "7", not "05" or "007".
      duration = days + ":" +
          (hours  == 0 ? "00" : String.valueOf(hours)) + ":" +
          (mins  == 0 ? "00" : String.valueOf(mins)) + ":" +
          (secs == 0 ? "00" : String.valueOf(secs)) + ":" +
          (millis == 0 ? "000" : String.valueOf(millis));
    }
    
    return duration;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
