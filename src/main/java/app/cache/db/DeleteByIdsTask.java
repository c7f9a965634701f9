/*
 * Deletes every server_cache_record row whose id is in a given list, using one statement run
 * inside a transaction. ServerCacheDao.deleteByIds hands this task to CoroutinesRoom, and call
 * reaches the database through the owner's public database field.
 */
package app.cache.db;

import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

public final class DeleteByIdsTask implements Callable {
    public final ServerCacheDao owner;

    public final List<Long> ids;

    public DeleteByIdsTask(ServerCacheDao dao, ArrayList<Long> items) {
        this.owner = dao;
        this.ids = items;
    }

    @Override
    public Object call() throws Exception {
        final StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM server_cache_record WHERE id IN (");
        // Adds one ? per id, separated by commas, so three ids give (?,?,?).
        StringUtil.appendPlaceholders(builder, this.ids.size());
        builder.append(")");

        final SupportSQLiteStatement statement = owner.database.compileStatement(builder.toString());

        // SQLite arguments are 1-based, so the first id binds at 1 and the nth id at n.
        int argIndex = 1;
        for (Long item : this.ids) {
            statement.bindLong(argIndex, item);
            argIndex++;
        }

        owner.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            owner.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            owner.database.endTransaction();
        }
    }
}
