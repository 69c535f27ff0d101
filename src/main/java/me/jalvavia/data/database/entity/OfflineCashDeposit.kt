package me.jalvavia.data.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cash movement captured while offline.
 */
@Entity(tableName = "offline_cash_deposits", indices = [Index("requestUuid", unique = true)])
data class OfflineCashDeposit(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    val requestUuid: String,
    val operation: String,
    val amount: Double,
    val posTerminalId: Int,
    val operatorUserId: Int,
    val changeDatetime: String,
    val schemaName: String,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
