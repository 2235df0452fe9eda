package blackboard.data;

import java.io.Serializable;

/**
 * One message shown in an inline receipt: its text, its kind, and for nested receipts the page
 * elements it is shown next to.
 */
public class ReceiptMessage implements Serializable
{
  private static final long serialVersionUID = 1L;

  public enum messageTypeEnum
  {
    SUCCESS, WARNING, FAILURE, OTHER, NESTED_SUCCESS, NESTED_FAILURE
  }

  private String _message;
  private messageTypeEnum _type;
  private Throwable _exception;
  /**
   * The nested location ids apply to the NESTED_SUCCESS and NESTED_FAILURE kinds.
   */
  private String _nestedLocationId;
  private String _focusLocationId;
  private String _receiptDivId;
  /**
   * _extraCss starts empty rather than null, so it can be appended to without a check.
   */
  private String _extraCss = "";
  /**
   * New messages fade away and take focus when shown, unless these flags are turned off.
   */
  private boolean _fadeAway = true;
  private boolean _focusOnRender = true;

  public ReceiptMessage( String message, messageTypeEnum type )
  {
    this( message, type, null );
  }

  public ReceiptMessage( String message, messageTypeEnum type, Throwable exception )
  {
    _message = message;
    _type = type;
    _exception = exception;
  }

  public String getMessage()
  {
    return _message;
  }

  public messageTypeEnum getType()
  {
    return _type;
  }

  /**
   * True for the success kinds, plain or nested.
   */
  public boolean isSuccess()
  {
    // WARNING, FAILURE and OTHER all count as not successful, so ReceiptOptions.getErrorCount
    // includes each of them.
    return _type == messageTypeEnum.SUCCESS || _type == messageTypeEnum.NESTED_SUCCESS;
  }

  public boolean hasException()
  {
    return _exception != null;
  }

  public Throwable getException()
  {
    return _exception;
  }

  public String getNestedLocationId()
  {
    return _nestedLocationId;
  }

  public void setNestedLocationId( String nestedLocationId )
  {
    _nestedLocationId = nestedLocationId;
  }

  public String getFocusLocationId()
  {
    return _focusLocationId;
  }

  public void setFocusLocationId( String focusLocationId )
  {
    _focusLocationId = focusLocationId;
  }

  public String getReceiptDivId()
  {
    return _receiptDivId;
  }

  public void setReceiptDivId( String receiptDivId )
  {
    _receiptDivId = receiptDivId;
  }

  public String getExtraCss()
  {
    return _extraCss;
  }

  public void setExtraCss( String extraCss )
  {
    _extraCss = extraCss;
  }

  public boolean getFadeAway()
  {
    return _fadeAway;
  }

  public void setFadeAway( boolean fadeAway )
  {
    _fadeAway = fadeAway;
  }

  public boolean getFocusOnRender()
  {
    return _focusOnRender;
  }

  public void setFocusOnRender( boolean focusOnRender )
  {
    _focusOnRender = focusOnRender;
  }
}
