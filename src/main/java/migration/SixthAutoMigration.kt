/*
 * Registers Room's step from version 6 to 7; migrate runs no SQL, so a version 6 database opens as
 * version 7 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 6 to 7. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class SixthAutoMigration : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
