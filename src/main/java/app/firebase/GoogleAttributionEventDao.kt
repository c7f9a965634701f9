/*
 * Room DAO for the cached events: read all rows, insert one and get its generated row id, or
 * delete every row.
 */
package app.firebase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface GoogleAttributionEventDao {
    @Query("SELECT * FROM google_attribution_event")
    suspend fun getAll(): List<GoogleAttributionEvent>

    @Insert
    suspend fun insert(event: GoogleAttributionEvent): Long

    @Query("DELETE FROM google_attribution_event")
    suspend fun clear()
}
