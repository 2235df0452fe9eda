package blackboard.admin.snapshot.authority;

import blackboard.admin.snapshot.SnapshotException;
import blackboard.admin.snapshot.serialize.IParser;
import blackboard.admin.snapshot.serialize.XmlParser;

import java.io.Reader;
import java.util.List;
import java.util.Properties;

/**
 * An Authority that only parses objects into its queue without persisting them
 */
public class RuntimeAuthority extends Authority
{
   /**
    * Uses XmlParser by default.
    */
   public RuntimeAuthority(Properties settings, Reader reader, Operation operation)
      throws Exception
   {
      this(settings, reader, new XmlParser(), operation);
   }

   public RuntimeAuthority(Properties settings, Reader reader, IParser parser, Operation operation)
      throws Exception
   {
      super(settings, null, parser, reader, operation);
      // Replaces the logger set by the base constructor. This constructor still loads data sources
      // and begins a data-source session.
      _logger = new RuntimeAuthorityLogger(getConfigurationManager(), null);
   }

   /**
    * Skips releaseResources, so the data-source session begun at construction is not ended here.
    */
   @Override
   public void execute() throws SnapshotException
   {
      // no persistence session is opened for the runtime controller

      _parser.init(this, _reader);
      _parser.execute();
   }
   
   /**
    * Executes a commit, this is a noop in our controller
    */
   @Override
   public void commit()
   {
   }
   
   /**
    * Since commit never persists or clears, this holds every object parsed so far.
    */
   public List<?> getObjectList()
   {
      return _adminObjects;
   }
}
