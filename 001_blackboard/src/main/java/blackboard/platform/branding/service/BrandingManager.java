package blackboard.platform.branding.service;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.role.PortalRole;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.impl.BrandingManagerImpl;

import java.util.List;

public interface BrandingManager {

    public static final IFactory<BrandingManager> Factory = SingletonFactory.getTransactionWrappedFactory(BrandingManager.class, new BrandingManagerImpl());

    /**
     * Get all the brandings in the system
     * @return list of brandings
     */
    public List<Branding> getAllBrandings() throws BrandingException;

    /**
     * Get the first available branded hostname that starts with hostName + "-"
     * @param hostName
     * @return the branded hostname which starts with hostName and has the smallest number suffix
     */
    @Transaction
    public String getFirstAvailableBrandedHostName(String hostName) throws BrandingException;

    /**
     * Get all the brandings that utilize the given theme
     * @param themeId
     * @return list of brandings which are using this theme
     */
    public List<Branding> getBrandingsByThemeId(Id themeId) throws BrandingException;

    /**
     * Get the branding by branding id
     * @param brandingId
     * @return the branding with the given ID
     */
    public Branding getBrandingById(Id brandingId)  throws BrandingException;

    /**
     * Save the Branding to the DB
     * @param branding
     * @see Branding
     */
    @Transaction
    public void createBranding(Branding branding) throws BrandingException;

    /**
     * Update the Branding to the DB
     * @param branding
     * @see Branding
     */
    @Transaction
    public void updateBranding(Branding branding) throws BrandingException;

    /**
     * Delete the branding with the given brandingId
     * @param brandingId
     * @see Branding
     */
    @Transaction
    public void deleteBrandingById(Id brandingId) throws BrandingException;

    /**
     * Retrieves the branding for the specified hostname and user
     *
     * @param hostName hostname to search on
     * @param userId userId of the user
     *
     * @return Branding for the specified user on the specified hostname
     */
    public Branding getBrandingByHostNameAndUser(String hostName, Id userId) throws BrandingException;

    /**
     * Retrieves the branding for the specified hostname and role
     *
     * @param hostName hostname to search on
     * @param role role to search on (can be a system role or custom role)
     *
     * @return Branding for users with specified role on the specified hostname
     */
    public Branding getBrandingByHostNameAndRole(String hostName, PortalRole role) throws BrandingException;

}
