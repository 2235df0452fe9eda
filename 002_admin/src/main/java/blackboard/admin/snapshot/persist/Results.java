package blackboard.admin.snapshot.persist;

import blackboard.data.BbObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a batch save or remove: one Error per object that failed, with its exceptions.
 */
public class Results implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final List<Error> _errors;

  public Results()
  {
    _errors = new ArrayList<Error>();
  }

  public Results(int iCapacity)
  {
    _errors = new ArrayList<Error>(iCapacity);
  }

  public void addError(BbObject obj, Exception exc)
  {
    _errors.add(new Error(obj, exc));
  }

  public void addError(Error error)
  {
    _errors.add(error);
  }

  /**
   * Adds the errors of the other results to these.
   */
  public void addAllResults(Results other)
  {
    _errors.addAll(other.getList());
  }

  public Error getError(int index)
  {
    return _errors.get(index);
  }

  public List<Error> getList()
  {
    return _errors;
  }

  public int getErrorCount()
  {
    return _errors.size();
  }

  /**
   * The failures of one object; the first exception is the one reported by getException.
   */
  public static class Error implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final BbObject _obj;
    private final List<Exception> _exceptions = new ArrayList<Exception>();

    public Error(BbObject obj, Exception exc)
    {
      _obj = obj;
      _exceptions.add(exc);
    }

    public BbObject getObject()
    {
      return _obj;
    }

    public Exception getException()
    {
      return _exceptions.get(0);
    }

    public List<Exception> getExceptions()
    {
      return _exceptions;
    }

    public void addException(Exception exc)
    {
      _exceptions.add(exc);
    }
  }
}
