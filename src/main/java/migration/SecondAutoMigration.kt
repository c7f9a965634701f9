/*
 * Registers Room's step from version 2 to 3; migrate runs no SQL, so a version 2 database opens as
 * version 3 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 2 to 3. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class SecondAutoMigration : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
