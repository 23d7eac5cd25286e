package io.toro.martini.database;

/**
 * Base of the data sources that are running; the status is always RUNNING.
 */
public abstract class RunningDataSource<C extends Database, K extends Connection> implements DataSource {

    private final C config;

    protected RunningDataSource(C config) {
        this.config = config;
    }

    /**
     * Returns C rather than Database, so subclasses get typed config access without a cast.
     */
    @Override
    public C getConfig() {
        return config;
    }

    @Override
    public Database.Status getStatus() {
        return Database.Status.RUNNING;
    }

    /**
     * Narrowed to K, so callers get the concrete connection type without a cast.
     */
    @Override
    public abstract K getDatabaseConnection();
}
