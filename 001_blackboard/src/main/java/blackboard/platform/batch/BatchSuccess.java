package blackboard.platform.batch;

import blackboard.persist.Id;

/**
 * Base class for successes and warnings (i.e., "exceptional successes")
 * 
 */
public class BatchSuccess
{
  private int _lineNumber;
  private String _message;
  private String[] _line;
  private boolean actuallyAnError;
  /**
   * The next two fields are set only through their setters; a plain success leaves them false and
   * null.
   */
  private boolean _isBatchEnrollment = false;
  private Id _affectedCourseId = null;

  /**
   * Constructor accepting a message.
   *
   * @param iMsg the message to be persisted
   */
  public BatchSuccess(String iMsg)
  {
    _message = iMsg;
    actuallyAnError = false;
  }

  /**
   * Accessor returning the line number of this success.
   *
   * @return the line number of this success
   */
  public int get_lineNumber()
  {
    return _lineNumber;
  }

  /**
   * Modifier used to specifying the line number.
   *
   * @param iNumber the line number
   */
  public void set_lineNumber(int iNumber)
  {
    _lineNumber = iNumber;
  }

  /**
   * Accessor returning the message.
   *
   * @return The message
   */
  public String get_message()
  {
    return _message;
  }

  /**
   * Modifier to set the message.
   *
   * @param iMsg The message to use
   */
  public void set_message(String iMsg)
  {
    this._message = iMsg;
  }

  /**
   * Accessor to retrieve the data contained in the line.
   *
   * @return the line's data
   */
  public String[] get_line()
  {
    return _line;
  }

  /**
   * Modifier to set the line's contents
   *
   * @param iLine the line's data
   */
  public void set_line(String[] iLine)
  {
    this._line = iLine;
  }

  public boolean isActuallyAnError()
  {
    return actuallyAnError;
  }

  public void setActuallyAnError(boolean actuallyAnError)
  {
    this.actuallyAnError = actuallyAnError;
  }

  public boolean getIsBatchEnrollment()
  {
    return _isBatchEnrollment;
  }

  public void setIsBatchEnrollment(boolean iBatchEnrollment)
  {
    _isBatchEnrollment = iBatchEnrollment;
  }

  public Id getAffectedCourseId()
  {
    return _affectedCourseId;
  }

  public void setAffectedCourseId(Id iCourseId)
  {
    _affectedCourseId = iCourseId;
  }
}
