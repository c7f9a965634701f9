/*
 * Registers Room's step from version 5 to 6; migrate runs no SQL, so a version 5 database opens as
 * version 6 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 5 to 6. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class FifthAutoMigration : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
