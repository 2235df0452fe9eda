package blackboard.platform.impl.services.task;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PlatformUtil;
import blackboard.util.StringUtil;
import blackboard.xml.XmlUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class deals with describing and managing a Task for the 
 * Task Manage Service. It keeps track of the tasks basic information
 * as well as the ability to turn a task descriptor file into one or 
 * more descriptors.  It should be noted that the configuration
 * task descriptor file knows about classes and properties associated
 * with the tasks themselves.  
 * 
 *<p/>
 * 
 *  <task-descriptor default-delay="1200">  <!-- set default delay of 1.2 seconds -->
 *  
 *  <task-entry key="hello_user">
 *   <task
 *     classname="test.blackboard.platform.impl.services.task.HelloTimerTask">
 *         <property id="user">Joe Average</property>
 *   </task>
 *  </task-entry>
 *  
 *  <task-entry key="goodnight_user">
 *   <task
 *     classname="test.blackboard.platform.impl.services.task.GoodNightTimerTask">
 *         <property id="user">Joe Average</property>
 *   </task>
 *  </task-entry>
 *  
 *  </task-descriptor>
 * 
 */
public class TaskDescriptor {
  
  /**
   * Start of valid time interval
   */
  public static final String TIME_RANGE_START = "time.range.start";
  /**
   * End of valid time interval
   */
  public static final String TIME_RANGE_END = "time.range.end";
  
  /**
   * Descriptors come either from a config file, with only a class name, or from
   * BbTimerTask.registerTask, with a live task instance already set.
   */
  private String              _className;
  private String              _key;
  /**
   * Boxed so an unset delay or period stays null; parsed descriptors always get at least the
   * document default delay.
   */
  private Long                _delay;
  private Long                _period;
  private Calendar            _calendar;
  private boolean             _randomInitializer;
  /**
   * Fixed delay is the default; only a schedule-type of fixed-rate turns it off.
   */
  private boolean             _fixedDelay = true;
  private Properties          _props = new Properties();
  private ConnectionManager.Priority           _priority;
  private TimerTask           _task;
  
  
  // public methods
		
  /**
   * Get the properties of this task.
   *
   * @return Properties of the task
   */
  public Properties getTaskProperties(){
    return  _props;
  }


 /**
  * Set the task properties
  *
  * @param props
  */
  public void setTaskProperties(Properties props){
    // The same Properties object is kept, not copied, so later changes by the caller are seen
    // here.
    _props = props;
  }

  /**
   * Get the 'classname' of the task to execute.
   * @return String classname of task to create.
   */
  public String getClassName() {
    return _className;
  }

  /**
   * The 'classname' to create to represent the task
   * @param className is the 'classname' to create 
   *        to represent the task.
   */
  public void setClassName(String className) {
    _className = className;
  }

/**
 * Sets the task directly.
 * (since BbTimerTasks will have already been instantiated by the 
 * client.)
 *
 * @param task The task to set.
 */
  public void setTimerTask(TimerTask task)
  {
    _task = task;
  }

  /**
   * get the TimerTask for this task descriptor.
   * @return TimerTask
   */
  public TimerTask getTimerTask() throws TaskException {

    // A task is created at most once per descriptor; later calls return the cached instance.
    if (_task != null) return _task;
    
    try {
      /*
       * Dynamically load the handler.  
       */
      _task = (TimerTask)Class.forName(getClassName()).newInstance();
    } catch (Exception exc) {
      // Any failure to load, instantiate or cast the class becomes a TaskException, and _task
      // stays null so a later call retries.
      throw new TaskException("Failed to create task", exc);
    }

    // init runs only for newly created instances, with this descriptor, so the task can read its
    // properties; an exception from init propagates unwrapped.
    if(_task instanceof BbTimerTask)
    {
      BbTimerTask bTask = (BbTimerTask)_task;
      bTask.init(this);
    }
    
    return _task;
  }
  
  /**
   * Set this task's unique key
   *
   * @param key is the string value to uniquely identify this task.
   */
  public void setKey(String key) {
    _key = key;
  }

  /**
   * @return key the unique key for this task.
   */
  public String getKey() {
    return _key;
  }

  /**
   * Sets the delay for this task in milliseconds
   * @param delay
   */
  public void setDelay(Long delay)
  {
    _delay = delay;
  }

  /**
   * @return Delay
   */
  public Long getDelay()
  {
    return _delay;
  }


  /**
   * Sets the period of time between executions
   * @param period
   */
  public void setPeriod(Long period)
  {
    _period = period;
  }

      
  /**
   * @return Period
   */
  public Long getPeriod()
  {
    return _period;
  }

  /**
   * Sets the db priority
   * @param priority
   */
  public void setDbPriority(ConnectionManager.Priority priority) {
    _priority = priority;
  }

  /**
   * @return the DbPriority
   */
  public ConnectionManager.Priority getDbPriority() {
    return _priority;
  }

  
  /**
   * Sets the calendar for this task.
   * @param val
   */
  public void setCalendar(Calendar val)
  {
    _calendar = val;
  }


  /**
   * @return the calendar for this task
   */
  public Calendar getCalendar()
  {
    return _calendar;
  }


  /**
   * @return boolean flag to denote if task will run on a "fixed delay" or 
   * a "fixed rate".  When true the tasks delay won't change if there 
   * happens to be hang time between executions.
   */
  public boolean isFixedDelay()
  {
    return _fixedDelay;
  }

  
  /**
   * Provides for a task executed with a certain amount of randomness
   * in the initial delay.
   * 
   * @see TaskManagerService
   * 
   * @param better_not_choose_this_method whether the initial delay
   * should be randomized.
   * 
   */
  public void setRandomInitialization(boolean better_not_choose_this_method)
  {
    _randomInitializer = better_not_choose_this_method;
  }
  

  /**
   * Similar to isFixedDelay, this method is here to determine if 
   * we in fact want the initial delay to be randomly determined.
   * 
   * @see TaskDescriptor#isFixedDelay()
   * 
   * @return True if task will run on a randomly scheduled delay.
   */
  public boolean isRandomInitialization()
  {
    return _randomInitializer;
  }
  
  
  /**
   * Will set a flag to denote whether this task will run on a 
   * "fixed delay" or a "fixed rate".  
   *
   * 
   * @param fixedDelay Will denote whether we run on a "fixed delay" or not.
   */

  public void setFixedDelay(boolean fixedDelay)
  {
    _fixedDelay = fixedDelay;
  }

  /**
   * This parses the tasks listed in a configuration file.  It may also find
   * configuration files for OS-specific tasks and return those too.
   *
   * @param configFilePath a file which may contain zero or more tasks.
   * @return a List of zero or more TaskDescriptor's
   * @throws blackboard.base.InitializationException if unable to process the configFilePath.
   */
  public static List<TaskDescriptor> parseConfigFile(File configFilePath) throws InitializationException {
    return TaskConfigFileParser.parseConfigFile(configFilePath);
  }

  /**
   * Parses a configuration document.
   *
   * @param cfgDocument
   * @return List of TaskDescriptors.  May be empty but not null.
   * @throws blackboard.base.InitializationException if there's an error parsing the document
   */
  public static List<TaskDescriptor> parseConfigDocument(Document cfgDocument) throws InitializationException {
    return TaskConfigFileParser.parseConfigDocument(cfgDocument);
  }

  // ========================================================

  /**
   * Inner class, could be part of TaskDescriptor, but is not needed elsewhere,
   * so it's hidden by being an inner class.
   */
  private static class TaskConfigFileParser {
    
    private static final String DEFAULT_DELAY_ATTR  = "default-delay";
    private static final String TASK_ENTRY          = "task-entry";
    private static final String KEY_ATTR            = "key";
    private static final String TASK                = "task";
    private static final String CLASSNAME_ATTR      = "classname";
    private static final String DELAY               = "delay";
    private static final String PERIOD              = "period";
    private static final String CALENDAR            = "calendar";
    private static final String SCHEDULE_TYPE       = "schedule-type";
    private static final String DB_PRIORITY         = "db-priority";
    private static final String FIXED_RATE          = "fixed-rate";
    private static final String RANDOM_INITIALIZER  = "random-initializer";
    

    /**
     * The method that does the actual work.  It should create a Document from
     * this file, call parseConfigDocument(), and combine the list of objects returned.
     */
    static List<TaskDescriptor> parseConfigFile(File filePath) throws InitializationException
    {
      List<TaskDescriptor> tasks = getTasksFromConfigFile(filePath);

      // ======= the following is for OS-specific config files. ========

      String filename = filePath.getAbsolutePath();
      // For tasks.xml the OS file is tasks.windows.xml or tasks.unix.xml: the cut keeps the dot,
      // then the OS name and .xml are appended.
      int idx = filename.lastIndexOf(".xml");
      if (idx != -1)
      {
        String os = (PlatformUtil.osIsWindows() ? "windows" : "unix");
        filename = filename.substring(0, idx + 1) + os + ".xml";
        File osFilePath = new File(filename);
        // The OS-specific file is optional; a missing one is skipped, but a present one that fails
        // to parse aborts the whole load.
        if (osFilePath.exists() && osFilePath.isFile())
        {
          List<TaskDescriptor> osTasks = getTasksFromConfigFile(osFilePath);
          if (null != osTasks)
          {
            // OS-specific entries are appended after the base entries, so a key defined in both
            // yields two descriptors.
            tasks.addAll(osTasks);
          }
        }
      }
      return tasks;
    }

    private static List<TaskDescriptor> getTasksFromConfigFile(File filePath) throws InitializationException
    {
      Document doc = null;
      LogServiceFactory.getInstance().logInfo("TaskDescriptor: Parsing configuration file " + filePath);
      try {
        doc = XmlUtil.createDocFromFile(filePath.getAbsolutePath());
      } catch (FileNotFoundException e) {
        throw new InitializationException("Can't find config file: " + filePath, e);
      } catch (IOException e) {
        throw new InitializationException("Exception while parsing config file: " + filePath, e);
      } catch (SAXException e) {
        throw new InitializationException("Exception while parsing config file: " + filePath, e);
      } catch (Exception e) {
        throw new InitializationException("Exception while parsing config file: " + filePath, e);
      }
      // Guards against a null document even when no exception was thrown while reading it.
      if(doc == null) {
        throw new InitializationException("Unable to create doc from config file: " + filePath);
      }
      return parseConfigDocument(doc);
    }

  /**
   * Builds the task descriptors from the task entries of a configuration document.
   * 
   * @param doc is the Document that must contain the <key, classnames>  
   * with properties of each task we are defining.
   * 
   * @return a list of task descriptors.
   */
  
    static List<TaskDescriptor> parseConfigDocument(Document doc) throws InitializationException {

      if(doc == null) throw new InitializationException("Unable to locate doc from arguments.");

      List<TaskDescriptor> tasks = new ArrayList<TaskDescriptor>();
      // getAttribute returns an empty string for a missing attribute, which fails to parse and
      // falls through to the fallback.
      String defaultDelay = doc.getDocumentElement().getAttribute(DEFAULT_DELAY_ATTR);

      Long lDelay =  null;
      try
      {
        lDelay = Long.valueOf(defaultDelay);
      }
      catch(Exception exc)
      {
        // Any missing or non-numeric default-delay silently becomes 5000 ms rather than failing
        // the load.
        lDelay = 5000L; // use 5 seconds if there's a problem.
      }

      // Matches task-entry elements at any depth, not only direct children of the root.
      NodeList list = doc.getElementsByTagName(TASK_ENTRY);
      for (int i = 0; i < list.getLength(); i++) {
        if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
          tasks.add(elementToTaskDescriptor((Element) list.item(i), lDelay));
        }
      }
      return tasks;
    }


  /**
   * Create a TaskDescriptor from the XML within the config file.
   *
   * @param element The XML element.
   * @param defaultDelay
   * @return The new TaskDescriptor.
   */
  private static TaskDescriptor elementToTaskDescriptor(Element element, Long defaultDelay)
    {
      TaskDescriptor tsd = new TaskDescriptor();

      // The document default is set first so a per-task delay property below can replace it.
      tsd.setDelay(defaultDelay);

      // the unique key for this task
      tsd.setKey(element.getAttribute(KEY_ATTR));


      // A task-entry without a task child is not handled here and fails on the attribute read
      // below.
      Element taskNode = XmlUtil.getFirstNamedElement(element, TASK);

      // the classname for this task
      tsd.setClassName(taskNode.getAttribute(CLASSNAME_ATTR));

      // the task properties
      Properties props = XmlUtil.getProperties(taskNode);
      tsd.setTaskProperties(props);

      String tmp = props.getProperty(DELAY);
      // A non-numeric delay or period throws NumberFormatException, which is not wrapped in
      // InitializationException.
      if (tmp != null) {tsd.setDelay(Long.valueOf(tmp));}

      tmp = props.getProperty(PERIOD);
      if (tmp != null) { tsd.setPeriod(Long.valueOf(tmp)); }


      tmp = props.getProperty(CALENDAR);
      // The date parser is called with a null second argument; its handling of bad input is left
      // to it.
      if (tmp != null) { tsd.setCalendar(XmlUtil.parseDate(tmp, null)); }

      tmp = props.getProperty(SCHEDULE_TYPE);
      // Any value other than fixed-rate, ignoring case, keeps fixed-delay scheduling.
      if (tmp != null) {
        /* The default is fixed-delay, so we don't need to bother. */
        tsd.setFixedDelay(!FIXED_RATE.equalsIgnoreCase(tmp));
      }

      // Randomly initialize wait time
      tmp = props.getProperty(RANDOM_INITIALIZER);
      // Only the exact lowercase string true enables random initialization; True or TRUE do not.
      if (StringUtil.isEqual("true", tmp)) {
        tsd.setRandomInitialization(true);
      }

      // db-priority=high
      tmp = props.getProperty(DB_PRIORITY);
      // The value is upper-cased to match the enum constant, so high becomes HIGH; an unknown name
      // throws IllegalArgumentException.
      if (tmp != null) tsd.setDbPriority(ConnectionManager.Priority.valueOf(tmp.toUpperCase()));

        // put this at the end for now.
      tsd.setTaskProperties(props);

      return tsd;
    }

  }

}
