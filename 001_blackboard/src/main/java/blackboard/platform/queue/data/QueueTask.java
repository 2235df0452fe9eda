package blackboard.platform.queue.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.intl.LocalizationUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Properties;

/**
 * A task waiting in, or run from, the queued_tasks table. Title and results may hold embedded
 * bundle strings ("bundle|key|args"), resolved by getTitle and getResults.
 */
public class QueueTask extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(QueueTask.class);

  /**
   * Life cycle of a task: WAITING in the queue, ASSIGNED to a node, RUNNING, then one of the end
   * states.
   */
  public enum Status
  {
    /**
     * ASSIGNED and RUNNING are the states recoverDuringStartup is called for.
     */
    WAITING, ASSIGNED, RUNNING, COMPLETE, COMPLETE_ERRORS, INCOMPLETE
  }

  public QueueTask()
  {
    super();
    // Each attribute is declared with its type, so getters work before any setter is called.
    _bbAttributes.setString("Title", null);
    _bbAttributes.setString("Type", null);
    // A new task starts WAITING.
    _bbAttributes.setJavaEnum("Status", Status.WAITING);
    // UNSET_ID until an initiator is set.
    _bbAttributes.setId("InitiatorUserId", Id.UNSET_ID);
    _bbAttributes.setString("EntryNode", null);
    _bbAttributes.setString("ProcessNode", null);
    _bbAttributes.setCalendar("StartDate", null);
    _bbAttributes.setCalendar("EndDate", null);
    _bbAttributes.setString("Arguments", null);
    _bbAttributes.setString("Results", null);
  }

  /**
   * The title as stored, possibly an embedded bundle string.
   */
  public String getPersistentTitle()
  {
    return _bbAttributes.getString("Title");
  }

  /**
   * The title resolved for the current locale.
   */
  public String getTitle()
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle());
  }

  public String getTitle(String locale)
  {
    return LocalizationUtil.getEmbeddedBundleString(getPersistentTitle(), locale);
  }

  public void setTitle(String title)
  {
    _bbAttributes.setString("Title", title);
  }

  /**
   * The type code of the QueuedOperation that runs this task.
   */
  public String getType()
  {
    return _bbAttributes.getString("Type");
  }

  public void setType(String type)
  {
    _bbAttributes.setString("Type", type);
  }

  public Status getStatus()
  {
    return (Status) _bbAttributes.getJavaEnum("Status");
  }

  public void setStatus(Status status)
  {
    _bbAttributes.setJavaEnum("Status", status);
  }

  public Id getInitiatorUserId()
  {
    return _bbAttributes.getSafeId("InitiatorUserId");
  }

  public void setInitiatorUserId(Id userId)
  {
    _bbAttributes.setId("InitiatorUserId", userId);
  }

  /**
   * The node that queued the task.
   */
  public String getEntryNode()
  {
    return _bbAttributes.getString("EntryNode");
  }

  public void setEntryNode(String node)
  {
    _bbAttributes.setString("EntryNode", node);
  }

  /**
   * The node that runs the task.
   */
  public String getProcessNode()
  {
    return _bbAttributes.getString("ProcessNode");
  }

  public void setProcessNode(String node)
  {
    _bbAttributes.setString("ProcessNode", node);
  }

  public Calendar getStartDate()
  {
    return _bbAttributes.getCalendar("StartDate");
  }

  public void setStartDate(Calendar date)
  {
    _bbAttributes.setCalendar("StartDate", date);
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar("EndDate");
  }

  public void setEndDate(Calendar date)
  {
    _bbAttributes.setCalendar("EndDate", date);
  }

  public String getArguments()
  {
    return _bbAttributes.getString("Arguments");
  }

  public void setArguments(String arguments)
  {
    _bbAttributes.setString("Arguments", arguments);
  }

  /**
   * Stores the properties in their text form as the arguments.
   */
  public void setArguments(Properties arguments)
  {
    // Properties.store writes a timestamp comment line and no fixed key order, so the same
    // properties can give different text.
    StringWriter sw = new StringWriter();
    try
    {
      arguments.store(sw, null);
    }
    catch (IOException e)
    {
      // A StringWriter throws no IOException; a null argument fails at store with
      // NullPointerException.
      throw new IllegalArgumentException(e);
    }
    setArguments(sw.toString());
  }

  /**
   * Reads arguments stored by setArguments(Properties); empty when there are none.
   */
  public Properties getArgumentsAsProperties()
  {
    Properties props = new Properties();
    String args = getArguments();
    // With no arguments, the result is an empty Properties, not null.
    if (args != null)
    {
      try
      {
        // Text not written by setArguments(Properties) is still parsed: "abc" becomes key "abc"
        // with an empty value.
        props.load(new StringReader(args));
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return props;
  }

  /**
   * The results as stored, possibly an embedded bundle string.
   */
  public String getPersistentResults()
  {
    return _bbAttributes.getString("Results");
  }

  public String getResults()
  {
    // Resolved for the current locale; getStatusDetail resolves it for a given one.
    return LocalizationUtil.getEmbeddedBundleString(getPersistentResults());
  }

  public void setResults(String results)
  {
    _bbAttributes.setString("Results", results);
  }
}
