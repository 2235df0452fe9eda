package blackboard.admin.snapshot.serialize.integration;

import blackboard.admin.data.IAdminObject;
import blackboard.admin.integration.IntegrationImportContext;
import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.authority.Authority;
import blackboard.admin.snapshot.serialize.IParser;
import blackboard.admin.snapshot.util.ConversionUtility;
import blackboard.platform.StatusCode;
import blackboard.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.util.BitSet;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * LMS Snapshot implementation
 * <p>
 * <p>
 * This class serves as governing instance for LMS service API processing of non-Bb origin XML
 * snapshot data imports.
 * 
 */
public class LMSSnapshotParser implements IParser
{

  private Authority _authority;
  private Reader _in;
  protected BitSet _ovrMask;
  private int _iBatchSize = 0;
  private int _iMaxBatchSize = -1;
  private int _iWaitLength = -1;
  protected ConversionUtility _cvUtility;
  private boolean _xListProcessing;

  public Authority getAuthority()
  {
    return _authority;
  }

  /**
   * No licensing check is performed for LMS snapshot imports.<br>
   */
  public void checkApiLicensing()
  {
  }

  public void init(Authority authority, Reader in)
  {
    _authority = authority;
    // The first pass reads this reader; the later passes reopen the import file because a stream
    // can be read only once.
    _in = new BufferedReader(in);
    _cvUtility = new ConversionUtility(_authority.getConfigurationManager());
    _iMaxBatchSize = _authority.getConfigurationManager().getNumericSetting("snapshot.batch.size");
    _iWaitLength = _authority.getConfigurationManager().getNumericSetting("wait.length");
  }

  /**
   * Method indicates if a pre-processing pass is being used to examine the xlist superset and child
   * relationships of the LMSSnapshot.<br>
   * Helps provide context for the LMSSnapshotReader in a passing streaming content model.
   *
   * @return true if the import is parsing the administratively ordered
   *         XHD list of relationship metadata.
   */
  public boolean getIsXListActive()
  {
    return _xListProcessing;
  }

  /**
   * Creates a SAX reader that resolves no external entities or DTDs.
   */
  private SAXReader createReader() throws SAXException
  {
    SAXReader reader = new SAXReader();
    // External entities and external DTDs are turned off so a snapshot cannot pull in outside
    // content.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return reader;
  }

  /**
   * Executes the import.
   *
   * @throws SnapshotException
   *           upon a problem parsing the import file or persisting the objects
   */
  public void execute() throws SnapshotException
  {

    InputSource src = new InputSource(_in);

    IntegrationImportContext ctx = IntegrationImportContext.getInstance();
    String importFile = ctx.getLMSImportFile();

    try
    {
      // use SAXReader to avoid loading the document into memory
      // use a no-op Element handler, since it is the amount of cache memory
      // required to implement dom4j's act-on-self processing model
      LMSSnapshotReader rdrObj = new LMSSnapshotReader();

      rdrObj.setParser(this);
      ElementHandler noOpHandler = new NoOpElementHandler();
      SAXReader reader = createReader();
      // Pass one handles only properties, which picks the SnapshotReader; other elements are
      // detached to keep memory low.
      reader.addHandler("/enterprise/properties", rdrObj);
      reader.addHandler("/enterprise/person", noOpHandler);
      reader.addHandler("/enterprise/group", noOpHandler);
      reader.addHandler("/enterprise/membership/member", noOpHandler);
      reader.addHandler("/enterprise/membership", noOpHandler);
      reader.read(src);

      // assert: for effectiveness, Bb designed cross-list containers must be estimated (generated as data rather
      // than simply navigated directly. -- To this end a standard hierarchical NODE/CHILD
      // structure is optimal. This is a problem inasmuch as the vendor does not intrinsically embody a
      // specifically supportive model for same... we must flatten the source.
      //

      String[] xListHandle = rdrObj.getXListHandles();

      // The flag must be set before this pass starts, because onEnd sends every element to
      // unmarshallXListNode while it is true.
      this._xListProcessing = true;
      reader = createReader();
      for (String handle : xListHandle)
      {
        reader.addHandler(handle, rdrObj);
      }
      reader.addHandler("/enterprise/person", noOpHandler);

      _in = new BufferedReader(FileUtil.getPreparedFileReader(new File(importFile)));
      src = new InputSource(_in);
      reader.read(src);

      // LMSReader will look for a pre-processing pass to set the pseudo-course master relationship data
      // any further processing on xlist parents must occur AFTER preprocessing completes
      //
      this._xListProcessing = false;
      reader = createReader();
      reader.addHandler("/enterprise", rdrObj);
      reader.addHandler("/enterprise/person", rdrObj);
      reader.addHandler("/enterprise/group", rdrObj);
      reader.addHandler("/enterprise/membership/member", rdrObj);
      _in = new BufferedReader(FileUtil.getPreparedFileReader(new File(importFile)));
      src = new InputSource(_in);
      reader.read(src);
    }
    catch (Exception pce)
    {
      // Errors during an abort are swallowed because the abort itself is the expected result.
      if (_authority.getStatus() != StatusCode.ABORTING)
      {
        throw new SnapshotException(pce.getLocalizedMessage(), pce);
      }
    }
    finally
    {
      try
      {
        // The finally block commits whatever is still queued, even after a failure.
        _authority.commit();
      }
      catch (SnapshotException se)
      {
        _authority.getLogger().logError(
            _authority.getConfigurationManager().getMessage("db.general.failure"), se);
      }
      _authority.getLogger().stdOutLogCount(true);
    }
  }

  public BitSet getOverrideMask()
  {
    return _ovrMask;
  }

  public void queue(IAdminObject eObject)
  {
    // We use RunTime Exception in order to avoid catches all the way up
    // the line and return a success status upstream and to open
    // the overall health of the APIs -- abort and rollback is only done in rare
    // cases where an imported/bundle is more tightly associated - for
    // example a memory error, overly bad file format, etc. --
    // in general this is to be discouraged

    if (_authority.getStatus() == StatusCode.ABORTING)
    {
      // An unchecked exception stops the SAX parse from inside the handler once an abort is in
      // progress.
      throw new RuntimeException();
    }

    if (eObject == null) // handle anomalous signals from Synchronous Application Units.
    {
      return;
    }

    if (_authority.getDataSource() != null)
    {
      eObject.getBbAttributes().setId("DataSourceId", _authority.getDataSource().getId());
    }

    _authority.getLogger().stdOutLogCount(false);
    _authority.queue(eObject);

    _iBatchSize++;

    // A commit happens once the count exceeds the maximum, so each batch holds max+1 items; with
    // the default of -1 every queue call commits.
    if (_iBatchSize > _iMaxBatchSize)
    {
      delegateCommit();
    }

    if (_iWaitLength > 0)
    {
      Thread.yield();
      try
      {
        // The wait setting is in seconds, so 2 means a 2000 ms pause after every queued object.
        Thread.sleep(_iWaitLength * 1000);
      }
      catch (InterruptedException ie)
      {
      }
    }
  }

  public void delegateCommit()
  {
    try
    {
      _authority.commit();
    }
    catch (SnapshotException se)
    {
      throw new RuntimeException(se);
    }
    catch (RuntimeException re)
    {
      throw re;
    }
    // The count is reset only after a commit succeeds.
    _iBatchSize = 0;
  }

  /**
   * Zap the <person> and <group> elements after processing to prevent memory consumptions
   */
  private static class NoOpElementHandler implements ElementHandler
  {

    /**
     * Detaching each element once it ends stops dom4j from keeping the whole tree in memory.
     */
    public void onEnd(ElementPath elementPath)
    {
      Element row = elementPath.getCurrent();
      row.detach();
    }

    public void onStart(ElementPath elementPath)
    {
    }

  }
}
