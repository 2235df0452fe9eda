package blackboard.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of receipt messages to show on the next page, kept in the order they were added.
 */
public class ReceiptOptions implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<ReceiptMessage> _messages = new ArrayList<ReceiptMessage>();

  public ReceiptOptions()
  {
  }

  /**
   * Starts with one success message.
   */
  public ReceiptOptions( String successMessage )
  {
    addSuccessMessage( successMessage );
  }

  public List<ReceiptMessage> getMessages()
  {
    // Returns the live list, so changes made through it change what is shown.
    return _messages;
  }

  public void addMessage( ReceiptMessage message )
  {
    _messages.add( message );
  }

  public void addMessages( List<ReceiptMessage> messages )
  {
    // A null list is ignored rather than causing an exception.
    if ( messages != null )
    {
      _messages.addAll( messages );
    }
  }

  public void addSuccessMessage( String message )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.messageTypeEnum.SUCCESS ) );
  }

  public void addWarningMessage( String message )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.messageTypeEnum.WARNING ) );
  }

  public void addErrorMessage( String message, Throwable exception )
  {
    addMessage( new ReceiptMessage( message, ReceiptMessage.messageTypeEnum.FAILURE, exception ) );
  }

  /**
   * Counts the messages that are not successes.
   */
  public int getErrorCount()
  {
    // Warnings and OTHER messages count as errors here. For example, two successes and one warning
    // give an error count of 1.
    return _messages.size() - getSuccessCount();
  }

  public int getSuccessCount()
  {
    int count = 0;
    for ( ReceiptMessage message : _messages )
    {
      if ( message.isSuccess() )
      {
        count++;
      }
    }
    return count;
  }
}
