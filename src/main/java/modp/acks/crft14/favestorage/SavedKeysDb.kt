/*
 * Room database, version 1 with no exported schema, holding only the SavedKey table.
 */
package modp.acks.crft14.favestorage

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SavedKey::class], version = 1, exportSchema = false)
abstract class SavedKeysDb : RoomDatabase(){
    abstract fun savedKeyDao() : SavedKeyDao

}
