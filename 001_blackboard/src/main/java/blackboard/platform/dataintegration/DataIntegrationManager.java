/*
 * Public API for storing, finding, and deleting data integrations, and for reading an
 * integration's state and the available integration documentation. Only loadById and loadByGuid
 * declare KeyNotFoundException for a missing record.
 */
package blackboard.platform.dataintegration;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.api.PublicAPI;

import java.util.List;

@PublicAPI
public interface DataIntegrationManager
{
    void saveDataIntegration(DataIntegration dataIntegration);

    List<DataIntegration> loadDataIntegrationsByType(String vendorId);

    List<DataIntegration> loadAllDataIntegrations();

    DataIntegration loadById(Id id) throws KeyNotFoundException, PersistenceRuntimeException;

    DataIntegration loadByGuid(String guid) throws KeyNotFoundException;

    void deleteDataIntegrationById(Id dataIntegrationId);

    DataIntegration.IntegrationState getIntegrationState(DataIntegration dataIntegration);

    List<DataIntegrationDocument> getDocumentation();
}
