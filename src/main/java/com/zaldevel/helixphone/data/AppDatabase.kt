/*
 * Keeps call history in one Room table. A row is inserted per call and its duration is patched
 * later by callId, and getAll emits the list newest first whenever the table changes. One database
 * instance is shared app-wide through getDatabase.
 */
package com.zaldevel.helixphone.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

/** One placed or received call; durationSeconds is set when the call ends. */
@Entity(tableName = "call_history")
data class CallRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val callId: String,
    val number: String,
    val name: String,
    val isOutbound: Boolean,
    val startTime: Long,
    val durationSeconds: Long = 0
)

@Dao
interface CallRecordDao {
    @Insert
    suspend fun insert(record: CallRecord)

    /**
     * Sets the duration on every row with that callId, and changes nothing when no row matches.
     */
    @Query("UPDATE call_history SET durationSeconds = :durationSeconds WHERE callId = :callId")
    suspend fun updateDuration(callId: String, durationSeconds: Long)

    /**
     * Calls with equal startTime are ordered by id, so the later insert comes first.
     */
    @Query("SELECT * FROM call_history ORDER BY startTime DESC, id DESC")
    fun getAll(): Flow<List<CallRecord>>

    @Query("DELETE FROM call_history")
    suspend fun clear()
}

@Database(entities = [CallRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callRecordDao(): CallRecordDao

    suspend fun updateCallResult(callId: String, durationSeconds: Long) =
        callRecordDao().updateDuration(callId, durationSeconds)

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        // Double-checked locking on the volatile field builds only one instance, and
        // applicationContext keeps an activity from being held by it.
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "helixphone.db")
                .build().also { instance = it }
        }
    }
}
