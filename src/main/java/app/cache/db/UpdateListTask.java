/*
 * Updates a list of cache records by id inside one transaction, using the owner DAO's update
 * adapter; ServerCacheDao.updateItems hands it to CoroutinesRoom.
 */
package app.cache.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class UpdateListTask implements Callable {
    public final ServerCacheDao owner;

    public final List<ServerCacheRecordItem> ids;

    public UpdateListTask(ServerCacheDao dao, ArrayList<ServerCacheRecordItem> items) {
        this.owner = dao;
        this.ids = items;
    }

    @Override
    public Object call() throws Exception {
        owner.database.beginTransaction();
        try {
            // An exception on any item skips the success mark, so endTransaction rolls back the
            // whole list.
            owner.updateAdapter.handleMultiple(this.ids);
            owner.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            owner.database.endTransaction();
        }
    }
}
