/*
 * Registers Room's step from version 1 to 2; migrate runs no SQL, so a version 1 database opens as
 * version 2 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 1 to 2. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class FirstAutoMigration : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
