package net.tornetro.sdk.database;

/**
 * SdkCore.startComponents calls this synchronously, before background initialization begins.
 */
public interface DatabaseInitializer {

    /**
     * Creates the SdkDatabaseHelper with all the needed tables
     * and hands a DatabaseUtils instance to each table.
     */
    public void initialize();
}
