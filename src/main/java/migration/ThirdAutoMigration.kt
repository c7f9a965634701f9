/*
 * Registers Room's step from version 3 to 4; migrate runs no SQL, so a version 3 database opens as
 * version 4 unchanged.
 */
package migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room's auto-migration of EzCommerceDatabase from version 3 to 4. The schemas of those versions
 * are not in the repository, so this step changes nothing.
 */
class ThirdAutoMigration : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
    }
}
