/*
 * Registers Room's step from version 4 to 5; migrate runs no SQL, so a version 4 database opens as
 * version 5 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 4 to 5. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class FourthAutoMigration : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
