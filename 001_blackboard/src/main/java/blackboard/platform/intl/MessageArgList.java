package blackboard.platform.intl;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Permits non-sequential placement of message arguments.
 * 
 */
public class MessageArgList
{
  private int _iArgCount = 0;
  private final Vector<Object> _vMsgArgs;
  private final Map<String,String> _argsList;


  /**
   * Instantiates a new MessageArgList
   */
  public MessageArgList()
  {
    _vMsgArgs = new Vector<Object>();
    _argsList = new Hashtable<String,String>();
  }

  /**
   * Sets an argument with the specified key
   * @param key
   * @param arg
   */
  public void put(String key, MessageArgument arg)
  {
    // A duplicate key is ignored entirely; the first argument stays and the count and placeholder
    // numbering do not advance.
    if (!_argsList.containsKey(key))
    {
      // The object is stored at position _iArgCount, the same index the tag built below refers to,
      // so placeholders and arguments stay aligned.
      _vMsgArgs.addElement(arg.getObject());
      
      final String argTag = _getArgTag(arg);
      _argsList.put(key, argTag);
      _iArgCount++;
    }
  }

  /**
   * Returns the argument for a key
   * 
   * @param key
   * @return the argument for the key, or null
   */
  public String get(String key)
  {
    return _argsList.get(key);
  }

  /**
   * Returns the number of arguments in the list
   * @return int number of arguments
   */
  public int size()
  {
    return _iArgCount;
  }
  
  /**
   * Returns all the arguments for the message.
   * @return Object[] array of arguments
   */
  public Object[] getArgObjects()
  {
    return _vMsgArgs.toArray();
  }

  private String _getArgTag(MessageArgument arg)
  {
    // The tag is a MessageFormat placeholder, e.g. the third argument of type date with style
    // short becomes "{2, date, short}".
    String argTag = "{" + _iArgCount;
    
    final String objType = arg.getObjectType().getArgumentValue();
    final String objStyle = arg.getObjectStyle();
    if (objType != null && objType.length() > 0)
    {
      argTag += ", " + objType;
      // A style is appended only together with a type; the STRING type has an empty value, so its
      // style is dropped and the tag is just "{n}".
      if (objStyle != null && objStyle.length() > 0)
        argTag += ", " + objStyle;
    }

    argTag += "}";
    return argTag;
  }

  private Set<String> getKeys()
  {
    return _argsList.keySet();
  }

  private static String _shiftArgTag(String argTag, int offset)
  {
    int end = 1;
    while (end < argTag.length() && Character.isDigit(argTag.charAt(end)))
      end++;
    final int index = Integer.parseInt(argTag.substring(1, end));
    return "{" + (index + offset) + argTag.substring(end);
  }

  /**
   * Adds a list of arguments
   * @param list
   */
  public void addArgList(MessageArgList list)
  {
    final Set<String> keys = list.getKeys();
    final Object[] argObjects = list.getArgObjects();

    // Transfer all the arguments
    for (int i = 0; i < argObjects.length; i++)
    {
      // Keys from the other list are copied with their placeholder numbers shifted by this list's
      // count, and _iArgCount is increased once all arguments are transferred.
      _vMsgArgs.addElement(argObjects[i]);

      // Every key is re-put once for each argument object, so the result equals a single pass; an
      // empty source list copies no keys at all.
      for (String key : keys)
      {
        String value = list.get(key);      
        _argsList.put(key, _shiftArgTag(value, _iArgCount));
      }
    }
    _iArgCount += argObjects.length;

  }

}
