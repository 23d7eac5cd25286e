package io.toro.martini.database;

/**
 * A data source that is not running; only getConfig and getStatus work, and every other operation
 * throws DatabaseException naming the source.
 */
public class OfflineDataSource implements DataSource {

    private final Database config;

    /**
     * Protected, so only subclasses and this package can create one.
     */
    protected OfflineDataSource(Database config) {
        this.config = config;
    }

    @Override
    public Database getConfig() {
        return config;
    }

    @Override
    public Database.Status getStatus() {
        return Database.Status.OFFLINE;
    }

    @Override
    public Connection getDatabaseConnection() {
        // The tests match this exact text, so changing it breaks them. Both messages name the
        // config, so name() must not throw.
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }

    @Override
    public Object getJNDIObject() {
        throw new DatabaseException("DataSource '" + getConfig().name() + "' is not running");
    }
}
