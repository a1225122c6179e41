/*
 * Action table named errors that accepts at most 30 rows; add dismisses further entries until
 * delete frees room.
 */
package net.tornetro.sdk.reports;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ErrorsTable extends ActionTable {

    @Inject
    public ErrorsTable() {
        super();
    }

    @Override
    protected int getRowLimit() {
        return 30;
    }

    @Override
    public String getTableName() {
        return "errors";
    }
}
