/*
 * Opens the app's single on-device Room database for offline sales data and upgrades older files
 * in place. getInstance builds it once per process and gives every caller the same object. From
 * that object come the DAOs for invoices, lines, deposits, ordinal counters, the sync outbox and
 * the print queue. When an older file is opened, Room runs the registered migrations one version
 * step at a time up to the declared version, then checks the resulting tables against the
 * entities.
 */
package me.jalvavia.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import me.jalvavia.data.database.dao.OfflineCashDepositDao
import me.jalvavia.data.database.dao.OfflineInvoiceDao
import me.jalvavia.data.database.dao.OfflineInvoiceLineDao
import me.jalvavia.data.database.dao.OrdinalCounterDao
import me.jalvavia.data.database.dao.PrintQueueDao
import me.jalvavia.data.database.dao.SyncOutboxDao
import me.jalvavia.data.database.entity.OfflineCashDeposit
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.OfflineInvoiceLine
import me.jalvavia.data.database.entity.OrdinalCounter
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.data.database.entity.SyncOutbox

/**
 * Local Room database holding offline invoices and their lines, cash deposits,
 * ordinal counters, the sync outbox and the print queue.
 */
@Database(
    entities = [
        OfflineInvoice::class,
        OfflineInvoiceLine::class,
        OfflineCashDeposit::class,
        OrdinalCounter::class,
        SyncOutbox::class,
        PrintQueueEntry::class
    ],
    version = 6,
    exportSchema = false
)
abstract class OfflineDatabase : RoomDatabase() {

    /**
     * Each accessor returns a DAO bound to this database; Room supplies the implementations.
     */
    abstract fun offlineInvoiceDao(): OfflineInvoiceDao
    abstract fun offlineInvoiceLineDao(): OfflineInvoiceLineDao
    abstract fun offlineCashDepositDao(): OfflineCashDepositDao
    abstract fun ordinalCounterDao(): OrdinalCounterDao
    abstract fun syncOutboxDao(): SyncOutboxDao
    abstract fun printQueueDao(): PrintQueueDao

    companion object {
        /**
         * File name on disk; changing it would make Room open a new, empty database instead of the
         * existing one.
         */
        private const val DATABASE_NAME = "pos_offline.db"

        /**
         * Volatile so a reference set inside the synchronized block is seen by threads that read
         * it without taking the lock.
         */
        @Volatile
        private var instance: OfflineDatabase? = null

        /**
         * Adds the print_queue table (entity added in v2) plus the
         * offline_invoices.receipt_printed_at column.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Table, column and index definitions here must match the PrintQueueEntry entity
            // exactly, since Room compares the schema after migrating and refuses to open on a
            // mismatch; IF NOT EXISTS guards the table and indexes, while the ALTER TABLE has no
            // such guard.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `print_queue` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `invoice_number` TEXT,
                        `schema_name` TEXT NOT NULL,
                        `receipt_json` TEXT NOT NULL,
                        `pdf_path` TEXT,
                        `status` TEXT NOT NULL DEFAULT 'pending',
                        `attempts` INTEGER NOT NULL DEFAULT 0,
                        `last_error` TEXT,
                        `last_attempt_at` INTEGER,
                        `started_at` INTEGER,
                        `printed_at` INTEGER,
                        `created_at` INTEGER NOT NULL,
                        `updated_at` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_print_queue_status` ON `print_queue` (`status`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_print_queue_invoice_number` ON `print_queue` (`invoice_number`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_print_queue_created_at` ON `print_queue` (`created_at`)"
                )
                db.execSQL(
                    "ALTER TABLE `offline_invoices` ADD COLUMN `receipt_printed_at` INTEGER"
                )
            }
        }

        /**
         * Adds a nullable column, so existing invoices read it as NULL and no backfill is needed.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `offline_invoices` ADD COLUMN `customer_secondary_vat_number` TEXT"
                )
            }
        }

        /**
         * Same pattern on the lines table: the new barcode column is NULL for lines stored before
         * the upgrade.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `offline_invoice_lines` ADD COLUMN `barcode` TEXT"
                )
            }
        }

        /**
         * The fic column starts NULL for existing invoices and is later written by updateFic.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `offline_invoices` ADD COLUMN `fic` TEXT"
                )
            }
        }

        /**
         * Adds the offline_invoices.customer_tax_card_number column.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // Like the earlier steps, only adds a nullable column, leaving existing rows intact.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `offline_invoices` ADD COLUMN `customer_tax_card_number` TEXT"
                )
            }
        }

        /**
         * The first null check skips the lock once the database is built; the second, inside
         * synchronized, stops two racing threads from each building one.
         */
        fun getInstance(context: Context): OfflineDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        /**
         * Uses the application context so the process-wide instance holds no Activity; a file at
         * version 3, for example, runs 3→4, 4→5 and 5→6 in that order on open.
         */
        private fun buildDatabase(context: Context): OfflineDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                OfflineDatabase::class.java,
                DATABASE_NAME
            )
                // Only explicit migrations; no destructive fallback.
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6
                )
                .build()
        }
    }
}
