/*
 * Loads ThemeType records through SimpleDAO, with one lazily built instance that every caller
 * shares through get(). The constructor is package-private, so code outside this package has to
 * use get(). loadByType builds a query aliased tt and filters it on the type field.
 */
package blackboard.platform.branding.service;

import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.branding.common.ThemeType;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

/**
 *  DAO for ThemeType objects
 *
 */
public class ThemeTypeDAO extends SimpleDAO<ThemeType>  {

    //alias name to use in queries
    private static final String THEME_TYPE_ALIAS = "tt";

    //lazily created single instance
    private static final Supplier<ThemeTypeDAO> DAO_SUPPLIER = Suppliers.memoize(new Supplier<ThemeTypeDAO>() {
        @Override
        public ThemeTypeDAO get() {
            // Suppliers.memoize calls this only on the first get(), so only one DAO is ever built.
            return new ThemeTypeDAO();
        }
    });

    public static ThemeTypeDAO get() {
        return DAO_SUPPLIER.get();
    }

    ThemeTypeDAO() {
        super(ThemeType.class);
        // Names the permission target that the DAO support uses for ThemeType operations.
        getDAOSupport().setPermissionTarget("ThemeType");
    }

    /**
     * Load ThemeType by type
     */
    public ThemeType loadByType(String themeType) throws KeyNotFoundException, PersistenceRuntimeException {
        SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap(), THEME_TYPE_ALIAS);
        query.addWhere("type", themeType);
        // A type with no match gives KeyNotFoundException, which ThemeTypeManagerImpl turns into
        // null.
        return getDAOSupport().load(query);
    }
}
