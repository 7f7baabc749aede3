/*
 * Room table whose only column, primeId, is its primary key.
 */
package modp.acks.crft14.favestorage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SavedKey(
    @PrimaryKey
    val primeId: Int,
)
