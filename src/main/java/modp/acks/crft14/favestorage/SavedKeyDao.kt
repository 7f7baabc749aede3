/*
 * Suspending Room access to SavedKey; delete matches rows by primeId, and the default insert
 * strategy aborts when that id already exists.
 */
package modp.acks.crft14.favestorage

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SavedKeyDao {
    @Insert
    suspend fun insert(sk : SavedKey)
    @Query("SELECT * FROM SavedKey")
    suspend fun getSaved(): List<SavedKey>
    @Delete
    suspend fun delete(sk: SavedKey)

}
