package blackboard.platform.security.algorithm;

import blackboard.data.ValidationException;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;

import java.security.NoSuchAlgorithmException;

/**
 * Wraps the initialization and management of the {@link SaltedSHAAlgorithm}
 * algorithm's settings.
 */
public abstract class SaltedSHAAlgorithmManager extends BaseCryptoAlgorithm
{

  /** Key indicating which algorithm to use for salt generation. */
  private static final String REGISTRY_SALTING_ALGORITHM = "blackboard.secure.auth.ssha.salting.algorithm";

  /** Key indicating which algorithm to use for hash generation. */
  private static final String REGISTRY_HASHING_ALGORITHM = "blackboard.secure.auth.ssha.hashing.algorithm";

  /** Key indicating the number of times to hash the password/seed value. */
  private static final String REGISTRY_ITERATIONS = "blackboard.secure.auth.ssha.iterations";

  /**
   * Retrieves the information used to generate salt.
   * 
   * @return the algorithm used
   */
  abstract String getSaltingAlgorithm();

  /**
   * Gets the hashing algorithm used by this instance.
   * 
   * @return the hashing algorithm used.
   */
  abstract String getHashingAlgorithm();

  /**
   * Returns the number of iterations of to do for the hashing algorithm.
   * 
   * @return the number of iterations.
   */
  abstract int getIterations();

  /**
   * Updates the salting, hashing and iteration settings for the password
   * algorithm.
   * 
   * @param saltingAlgorithm algorithm to use for salting
   * @param hashingAlgorithm algorithm to use for hashing
   * @param iterations number of times to process the salt/password combo
   */
  abstract void updateSettings(String saltingAlgorithm, String hashingAlgorithm, int iterations)
      throws NoSuchAlgorithmException,
        InstantiationException,
        ValidationException;

  /**
   * Constructs a new algorithm from the settings embedded in the system
   * registry.
   */
  @Override
  public void loadSettings()
  {
    // The current in-memory values serve as defaults, so missing registry keys leave those
    // settings unchanged.
    String salting = SystemRegistryUtil.getString(REGISTRY_SALTING_ALGORITHM, getSaltingAlgorithm());
    String hashing = SystemRegistryUtil.getString(REGISTRY_HASHING_ALGORITHM, getHashingAlgorithm());
    String strIter = SystemRegistryUtil.getString(REGISTRY_ITERATIONS, Integer
        .toString(getIterations()));

    try
    {
      int iter = Integer.parseInt(strIter);
      // Any failure, including a non-numeric iteration count, is logged and the previous settings
      // remain in effect.
      updateSettings(salting, hashing, iter);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Error updating SSHA settings", e);
    }
  }

  @Override
  public void saveSettings()
  {
    // Writes the instance's current values so a later loadSettings restores the same
    // configuration.
    SystemRegistryUtil.setString(REGISTRY_SALTING_ALGORITHM, getSaltingAlgorithm());
    SystemRegistryUtil.setString(REGISTRY_HASHING_ALGORITHM, getHashingAlgorithm());
    SystemRegistryUtil.setString(REGISTRY_ITERATIONS, Integer.toString(getIterations()));
  }

}
