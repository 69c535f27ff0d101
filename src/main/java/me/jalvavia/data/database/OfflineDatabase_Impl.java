/*
 * Implements the offline store as a Room database of six tables: ordinal counters, offline
 * invoices and their lines, cash deposits, a sync outbox and a print queue. Room drives the schema
 * through the RoomOpenHelper delegate built in createOpenHelper. That delegate creates the tables
 * on a fresh file, checks the live schema against the expected one after migrations, and on every
 * open enables foreign keys and starts invalidation tracking. Each DAO accessor builds its
 * implementation once and caches it in a volatile field under the database's lock. clearAllTables
 * empties every table in one transaction, then checkpoints and vacuums the file.
 */
package me.jalvavia.data.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jalvavia.data.database.dao.OfflineCashDepositDao;
import me.jalvavia.data.database.dao.OfflineCashDepositDao_Impl;
import me.jalvavia.data.database.dao.OfflineInvoiceDao;
import me.jalvavia.data.database.dao.OfflineInvoiceDao_Impl;
import me.jalvavia.data.database.dao.OfflineInvoiceLineDao;
import me.jalvavia.data.database.dao.OfflineInvoiceLineDao_Impl;
import me.jalvavia.data.database.dao.OrdinalCounterDao;
import me.jalvavia.data.database.dao.OrdinalCounterDao_Impl;
import me.jalvavia.data.database.dao.PrintQueueDao;
import me.jalvavia.data.database.dao.PrintQueueDao_Impl;
import me.jalvavia.data.database.dao.SyncOutboxDao;
import me.jalvavia.data.database.dao.SyncOutboxDao_Impl;

/**
 * Concrete subclass of OfflineDatabase. It implements the abstract DAO accessors and the schema
 * hooks Room calls while opening, migrating, validating and clearing the database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineDatabase_Impl extends OfflineDatabase {
  // Stays null until ordinalCounterDao() first runs, and is written only inside that method's
  // synchronized block. It is volatile so that a thread reading it without the lock sees a fully
  // constructed instance, not a half-published reference.
  private volatile OrdinalCounterDao _ordinalCounterDao;

  // Cache for offlineInvoiceDao(), filled the same way as the counter DAO field.
  private volatile OfflineInvoiceDao _offlineInvoiceDao;

  // Cache for offlineInvoiceLineDao(), filled once under the lock.
  private volatile OfflineInvoiceLineDao _offlineInvoiceLineDao;

  // Cache for offlineCashDepositDao(), filled once under the lock.
  private volatile OfflineCashDepositDao _offlineCashDepositDao;

  // Cache for syncOutboxDao(), filled once under the lock.
  private volatile SyncOutboxDao _syncOutboxDao;

  // Cache for printQueueDao(), filled once under the lock.
  private volatile PrintQueueDao _printQueueDao;

  // Room calls this once while building the database. The returned helper owns the SQLite
  // connection, and the RoomOpenHelper callback decides whether to create, migrate or only
  // validate the file.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate carries schema version 6. When the file's stored version differs,
    // RoomOpenHelper runs the registered migrations and then onValidateSchema. If no migration
    // path exists and destructive fallback is allowed, it calls dropAllTables and then
    // createAllTables instead.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The unique index on (tcr_code, year) allows at most one counter row per pair. A second
        // insert for the same pair therefore conflicts, and the DAO's conflict strategy decides
        // whether it fails or replaces.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ordinal_counters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tcr_code` TEXT NOT NULL, `year` INTEGER NOT NULL, `current_value` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ordinal_counters_tcr_code_year` ON `ordinal_counters` (`tcr_code`, `year`)");
        // fic is one of the few nullable identifier columns, while ikof and iic are NOT NULL.
        // subseq_deliv_type falls back to 'NOINTERNET' only when an insert leaves it out. Every
        // timestamp is stored as INTEGER except the *_datetime and date columns, which are TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_invoices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `invoice_number` TEXT NOT NULL, `invoice_ordinal` INTEGER NOT NULL, `issue_datetime` TEXT NOT NULL, `send_datetime` TEXT NOT NULL, `fiscal_date` TEXT NOT NULL, `business_unit_id` INTEGER NOT NULL, `pos_terminal_id` INTEGER NOT NULL, `invoice_type` TEXT NOT NULL, `inv_type` TEXT NOT NULL, `operator_code` TEXT NOT NULL, `tcr_code` TEXT NOT NULL, `business_unit_code` TEXT NOT NULL, `soft_code` TEXT NOT NULL, `company_pib` TEXT NOT NULL, `is_issuer_in_vat` INTEGER NOT NULL, `ikof` TEXT NOT NULL, `iic` TEXT NOT NULL, `fic` TEXT, `signed_xml` TEXT NOT NULL, `qr_url` TEXT NOT NULL, `total_price` REAL NOT NULL, `total_vat_amount` REAL NOT NULL, `total_price_without_vat` REAL NOT NULL, `total_discount` REAL NOT NULL, `payment_methods` TEXT NOT NULL, `same_taxes` TEXT NOT NULL, `approvals` TEXT, `customer_name` TEXT, `customer_id_number` TEXT, `customer_identification_type` TEXT, `customer_secondary_vat_number` TEXT, `customer_tax_card_number` TEXT, `customer_address` TEXT, `customer_city` TEXT, `customer_country` TEXT, `customer_postal_code` TEXT, `contact_id` INTEGER, `invoice_snapshot` TEXT, `operator_user_id` INTEGER NOT NULL, `schema_name` TEXT NOT NULL, `subseq_deliv_type` TEXT NOT NULL DEFAULT 'NOINTERNET', `pay_deadline` TEXT, `tax_period` TEXT, `supply_date` TEXT, `notes` TEXT, `iic_ref` TEXT, `iic_refs` TEXT, `original_issue_datetime` TEXT, `corrective_type` TEXT, `table_id` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `receipt_printed_at` INTEGER)");
        // Two invoices with the same invoice_number are rejected, so the number works as a natural
        // key alongside the autoincrement id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_offline_invoices_invoice_number` ON `offline_invoices` (`invoice_number`)");
        // Non-unique, so several rows may share an ikof value; the index only speeds up lookups by
        // it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_invoices_ikof` ON `offline_invoices` (`ikof`)");
        // Deleting an offline_invoices row also deletes its lines through ON DELETE CASCADE.
        // SQLite enforces this only while foreign_keys is ON for the connection, which onOpen
        // sets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_invoice_lines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `offline_invoice_id` INTEGER NOT NULL, `line_number` INTEGER NOT NULL, `product_id` INTEGER, `vat_group_id` INTEGER NOT NULL, `measure_unit_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `code` TEXT, `barcode` TEXT, `quantity` REAL NOT NULL, `unit_price_before_vat` REAL NOT NULL, `unit_price_after_vat` REAL NOT NULL, `price_before_vat` REAL NOT NULL, `vat_amount` REAL NOT NULL, `price_after_vat` REAL NOT NULL, `vat_rate` REAL NOT NULL, `is_vat_exempt` INTEGER NOT NULL, `vat_exemption_code` TEXT, `discount_percent` REAL NOT NULL, `original_unit_price_after_vat` REAL, `measure_unit_code` TEXT, `rebate_reducing_base` INTEGER NOT NULL, `note` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, FOREIGN KEY(`offline_invoice_id`) REFERENCES `offline_invoices`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign key column so that both the cascade and line lookups by invoice
        // avoid scanning every line.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_offline_invoice_lines_offline_invoice_id` ON `offline_invoice_lines` (`offline_invoice_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_cash_deposits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `request_uuid` TEXT NOT NULL, `operation` TEXT NOT NULL, `amount` REAL NOT NULL, `pos_terminal_id` INTEGER NOT NULL, `operator_user_id` INTEGER NOT NULL, `change_datetime` TEXT NOT NULL, `schema_name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        // Each cash deposit request_uuid may appear once, so recording the same request twice hits
        // a unique constraint.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_offline_cash_deposits_request_uuid` ON `offline_cash_deposits` (`request_uuid`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` INTEGER NOT NULL, `schema_name` TEXT NOT NULL, `status` TEXT NOT NULL, `fic` TEXT, `fcdc` TEXT, `error_message` TEXT, `error_code` TEXT, `attempts` INTEGER NOT NULL, `last_attempt_at` INTEGER, `rejection_source` TEXT, `offline_idempotency_key` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        // The column order matters. The index serves filters on status alone or on status plus
        // schema_name, but not on schema_name alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_status_schema_name` ON `sync_outbox` (`status`, `schema_name`)");
        // status defaults to 'pending' and attempts to 0, so an insert that omits them starts as
        // an untried pending job.
        db.execSQL("CREATE TABLE IF NOT EXISTS `print_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `invoice_number` TEXT, `schema_name` TEXT NOT NULL, `receipt_json` TEXT NOT NULL, `pdf_path` TEXT, `status` TEXT NOT NULL DEFAULT 'pending', `attempts` INTEGER NOT NULL DEFAULT 0, `last_error` TEXT, `last_attempt_at` INTEGER, `started_at` INTEGER, `printed_at` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_print_queue_status` ON `print_queue` (`status`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_print_queue_invoice_number` ON `print_queue` (`invoice_number`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_print_queue_created_at` ON `print_queue` (`created_at`)");
        // Room keeps a single fixed-id row here holding the schema identity hash.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash must equal the first hash passed at the end of the delegate. On later
        // opens a mismatch makes Room refuse to open the file, so the two strings change together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bf34ac48d30ffbc4c19642a09ec86020')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ordinal_counters`");
        db.execSQL("DROP TABLE IF EXISTS `offline_invoices`");
        db.execSQL("DROP TABLE IF EXISTS `offline_invoice_lines`");
        db.execSQL("DROP TABLE IF EXISTS `offline_cash_deposits`");
        db.execSQL("DROP TABLE IF EXISTS `sync_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `print_queue`");
        // Reads mCallbacks into a local once, so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Lets application callbacks react after the data has been wiped.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stored before anything else, so the RoomDatabase has its handle when the tracker and the
        // callbacks use it.
        mDatabase = db;
        // SQLite keeps this setting per connection and starts with it off, so it must be reapplied
        // on every open. Without it, the cascade from invoices to lines would not fire.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the invalidation tracker on this connection before user callbacks run, so their
        // writes are already tracked.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column takes a name, a type affinity, a not-null flag, a primary key position, a
        // default value literal and its origin. For example, id is "INTEGER", not null, at
        // position 1; every other column has position 0, meaning it is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsOrdinalCounters = new HashMap<String, TableInfo.Column>(6);
        _columnsOrdinalCounters.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrdinalCounters.put("tcr_code", new TableInfo.Column("tcr_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrdinalCounters.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrdinalCounters.put("current_value", new TableInfo.Column("current_value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrdinalCounters.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOrdinalCounters.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty set, because ordinal_counters declares no foreign keys. An extra foreign key found
        // in the file would still make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrdinalCounters = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrdinalCounters = new HashSet<TableInfo.Index>(1);
        // An index matches only if its name, uniqueness, column list and sort orders are all
        // equal. Renaming the index in the DDL without changing it here breaks validation.
        _indicesOrdinalCounters.add(new TableInfo.Index("index_ordinal_counters_tcr_code_year", true, Arrays.asList("tcr_code", "year"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoOrdinalCounters = new TableInfo("ordinal_counters", _columnsOrdinalCounters, _foreignKeysOrdinalCounters, _indicesOrdinalCounters);
        final TableInfo _existingOrdinalCounters = TableInfo.read(db, "ordinal_counters");
        if (!_infoOrdinalCounters.equals(_existingOrdinalCounters)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions for comparison.
          return new RoomOpenHelper.ValidationResult(false, "ordinal_counters(me.jalvavia.data.database.entity.OrdinalCounter).\n"
                  + " Expected:\n" + _infoOrdinalCounters + "\n"
                  + " Found:\n" + _existingOrdinalCounters);
        }
        // The map capacity is sized to the number of columns put into it below.
        final HashMap<String, TableInfo.Column> _columnsOfflineInvoices = new HashMap<String, TableInfo.Column>(54);
        _columnsOfflineInvoices.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("invoice_number", new TableInfo.Column("invoice_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("invoice_ordinal", new TableInfo.Column("invoice_ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("issue_datetime", new TableInfo.Column("issue_datetime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("send_datetime", new TableInfo.Column("send_datetime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("fiscal_date", new TableInfo.Column("fiscal_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("business_unit_id", new TableInfo.Column("business_unit_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("pos_terminal_id", new TableInfo.Column("pos_terminal_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("invoice_type", new TableInfo.Column("invoice_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("inv_type", new TableInfo.Column("inv_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("operator_code", new TableInfo.Column("operator_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("tcr_code", new TableInfo.Column("tcr_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("business_unit_code", new TableInfo.Column("business_unit_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("soft_code", new TableInfo.Column("soft_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("company_pib", new TableInfo.Column("company_pib", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("is_issuer_in_vat", new TableInfo.Column("is_issuer_in_vat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("ikof", new TableInfo.Column("ikof", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("iic", new TableInfo.Column("iic", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Declared nullable here to match the DDL. Flipping the flag on one side only, in the DDL
        // or here, fails validation on the next migrated open.
        _columnsOfflineInvoices.put("fic", new TableInfo.Column("fic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("signed_xml", new TableInfo.Column("signed_xml", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("qr_url", new TableInfo.Column("qr_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("total_price", new TableInfo.Column("total_price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("total_vat_amount", new TableInfo.Column("total_vat_amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("total_price_without_vat", new TableInfo.Column("total_price_without_vat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("total_discount", new TableInfo.Column("total_discount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("payment_methods", new TableInfo.Column("payment_methods", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("same_taxes", new TableInfo.Column("same_taxes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("approvals", new TableInfo.Column("approvals", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_name", new TableInfo.Column("customer_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_id_number", new TableInfo.Column("customer_id_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_identification_type", new TableInfo.Column("customer_identification_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_secondary_vat_number", new TableInfo.Column("customer_secondary_vat_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_tax_card_number", new TableInfo.Column("customer_tax_card_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_address", new TableInfo.Column("customer_address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_city", new TableInfo.Column("customer_city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_country", new TableInfo.Column("customer_country", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("customer_postal_code", new TableInfo.Column("customer_postal_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("invoice_snapshot", new TableInfo.Column("invoice_snapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("operator_user_id", new TableInfo.Column("operator_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("schema_name", new TableInfo.Column("schema_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is compared as the literal SQL text, quotes included. So "'NOINTERNET'" must
        // match the DEFAULT clause exactly, or validation fails even though the value is the same.
        _columnsOfflineInvoices.put("subseq_deliv_type", new TableInfo.Column("subseq_deliv_type", "TEXT", true, 0, "'NOINTERNET'", TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("pay_deadline", new TableInfo.Column("pay_deadline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("tax_period", new TableInfo.Column("tax_period", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("supply_date", new TableInfo.Column("supply_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("iic_ref", new TableInfo.Column("iic_ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("iic_refs", new TableInfo.Column("iic_refs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("original_issue_datetime", new TableInfo.Column("original_issue_datetime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("corrective_type", new TableInfo.Column("corrective_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("table_id", new TableInfo.Column("table_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoices.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The last column of the table. Nullable, so an invoice without a printed receipt keeps it
        // NULL.
        _columnsOfflineInvoices.put("receipt_printed_at", new TableInfo.Column("receipt_printed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // offline_invoices itself references nothing; the only foreign key in the schema points
        // into it from the lines table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineInvoices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineInvoices = new HashSet<TableInfo.Index>(2);
        _indicesOfflineInvoices.add(new TableInfo.Index("index_offline_invoices_invoice_number", true, Arrays.asList("invoice_number"), Arrays.asList("ASC")));
        _indicesOfflineInvoices.add(new TableInfo.Index("index_offline_invoices_ikof", false, Arrays.asList("ikof"), Arrays.asList("ASC")));
        // Brings the column map, foreign keys and indices together into the single description
        // that is compared against the file.
        final TableInfo _infoOfflineInvoices = new TableInfo("offline_invoices", _columnsOfflineInvoices, _foreignKeysOfflineInvoices, _indicesOfflineInvoices);
        final TableInfo _existingOfflineInvoices = TableInfo.read(db, "offline_invoices");
        if (!_infoOfflineInvoices.equals(_existingOfflineInvoices)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_invoices(me.jalvavia.data.database.entity.OfflineInvoice).\n"
                  + " Expected:\n" + _infoOfflineInvoices + "\n"
                  + " Found:\n" + _existingOfflineInvoices);
        }
        // Capacity matches the column count put into the map below.
        final HashMap<String, TableInfo.Column> _columnsOfflineInvoiceLines = new HashMap<String, TableInfo.Column>(25);
        _columnsOfflineInvoiceLines.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("offline_invoice_id", new TableInfo.Column("offline_invoice_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("line_number", new TableInfo.Column("line_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("product_id", new TableInfo.Column("product_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("vat_group_id", new TableInfo.Column("vat_group_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("measure_unit_id", new TableInfo.Column("measure_unit_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("code", new TableInfo.Column("code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("barcode", new TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("quantity", new TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("unit_price_before_vat", new TableInfo.Column("unit_price_before_vat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("unit_price_after_vat", new TableInfo.Column("unit_price_after_vat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("price_before_vat", new TableInfo.Column("price_before_vat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("vat_amount", new TableInfo.Column("vat_amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("price_after_vat", new TableInfo.Column("price_after_vat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("vat_rate", new TableInfo.Column("vat_rate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Booleans such as is_vat_exempt are stored as INTEGER, since SQLite has no separate
        // boolean type.
        _columnsOfflineInvoiceLines.put("is_vat_exempt", new TableInfo.Column("is_vat_exempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("vat_exemption_code", new TableInfo.Column("vat_exemption_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("discount_percent", new TableInfo.Column("discount_percent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("original_unit_price_after_vat", new TableInfo.Column("original_unit_price_after_vat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("measure_unit_code", new TableInfo.Column("measure_unit_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("rebate_reducing_base", new TableInfo.Column("rebate_reducing_base", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineInvoiceLines.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineInvoiceLines = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments run in this order: referenced table, on-delete action, on-update action,
        // local columns, referenced columns. This matches ON DELETE CASCADE and ON UPDATE NO
        // ACTION in the DDL.
        _foreignKeysOfflineInvoiceLines.add(new TableInfo.ForeignKey("offline_invoices", "CASCADE", "NO ACTION", Arrays.asList("offline_invoice_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesOfflineInvoiceLines = new HashSet<TableInfo.Index>(1);
        // Non-unique, because many lines share one offline_invoice_id.
        _indicesOfflineInvoiceLines.add(new TableInfo.Index("index_offline_invoice_lines_offline_invoice_id", false, Arrays.asList("offline_invoice_id"), Arrays.asList("ASC")));
        final TableInfo _infoOfflineInvoiceLines = new TableInfo("offline_invoice_lines", _columnsOfflineInvoiceLines, _foreignKeysOfflineInvoiceLines, _indicesOfflineInvoiceLines);
        final TableInfo _existingOfflineInvoiceLines = TableInfo.read(db, "offline_invoice_lines");
        // Also fails if the cascade action recorded in the file differs, since foreign keys are
        // part of the comparison.
        if (!_infoOfflineInvoiceLines.equals(_existingOfflineInvoiceLines)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_invoice_lines(me.jalvavia.data.database.entity.OfflineInvoiceLine).\n"
                  + " Expected:\n" + _infoOfflineInvoiceLines + "\n"
                  + " Found:\n" + _existingOfflineInvoiceLines);
        }
        // Capacity matches the column count put into the map below.
        final HashMap<String, TableInfo.Column> _columnsOfflineCashDeposits = new HashMap<String, TableInfo.Column>(10);
        _columnsOfflineCashDeposits.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("request_uuid", new TableInfo.Column("request_uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Amounts are REAL, so they are stored as floating-point values in SQLite.
        _columnsOfflineCashDeposits.put("amount", new TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("pos_terminal_id", new TableInfo.Column("pos_terminal_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("operator_user_id", new TableInfo.Column("operator_user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("change_datetime", new TableInfo.Column("change_datetime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("schema_name", new TableInfo.Column("schema_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCashDeposits.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineCashDeposits = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineCashDeposits = new HashSet<TableInfo.Index>(1);
        // Flagged unique to match the CREATE UNIQUE INDEX statement; a plain index of the same
        // name would not match.
        _indicesOfflineCashDeposits.add(new TableInfo.Index("index_offline_cash_deposits_request_uuid", true, Arrays.asList("request_uuid"), Arrays.asList("ASC")));
        final TableInfo _infoOfflineCashDeposits = new TableInfo("offline_cash_deposits", _columnsOfflineCashDeposits, _foreignKeysOfflineCashDeposits, _indicesOfflineCashDeposits);
        // Reads the deposit table from the file for comparison.
        final TableInfo _existingOfflineCashDeposits = TableInfo.read(db, "offline_cash_deposits");
        if (!_infoOfflineCashDeposits.equals(_existingOfflineCashDeposits)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_cash_deposits(me.jalvavia.data.database.entity.OfflineCashDeposit).\n"
                  + " Expected:\n" + _infoOfflineCashDeposits + "\n"
                  + " Found:\n" + _existingOfflineCashDeposits);
        }
        // Capacity matches the column count put into the map below.
        final HashMap<String, TableInfo.Column> _columnsSyncOutbox = new HashMap<String, TableInfo.Column>(15);
        _columnsSyncOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("entity_type", new TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("entity_id", new TableInfo.Column("entity_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("schema_name", new TableInfo.Column("schema_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // status is NOT NULL with no default, so every outbox insert must supply it.
        _columnsSyncOutbox.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("fic", new TableInfo.Column("fic", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("fcdc", new TableInfo.Column("fcdc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("error_message", new TableInfo.Column("error_message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("error_code", new TableInfo.Column("error_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("last_attempt_at", new TableInfo.Column("last_attempt_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("rejection_source", new TableInfo.Column("rejection_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullable and not indexed, so nothing at the schema level prevents duplicate keys here.
        _columnsSyncOutbox.put("offline_idempotency_key", new TableInfo.Column("offline_idempotency_key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncOutbox = new HashSet<TableInfo.Index>(1);
        // Column order is status, then schema_name, matching the DDL. Swapping them fails the
        // comparison.
        _indicesSyncOutbox.add(new TableInfo.Index("index_sync_outbox_status_schema_name", false, Arrays.asList("status", "schema_name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSyncOutbox = new TableInfo("sync_outbox", _columnsSyncOutbox, _foreignKeysSyncOutbox, _indicesSyncOutbox);
        final TableInfo _existingSyncOutbox = TableInfo.read(db, "sync_outbox");
        // Any drift in the outbox table stops the open before the sync code can touch it.
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_outbox(me.jalvavia.data.database.entity.SyncOutbox).\n"
                  + " Expected:\n" + _infoSyncOutbox + "\n"
                  + " Found:\n" + _existingSyncOutbox);
        }
        // Capacity matches the column count put into the map below.
        final HashMap<String, TableInfo.Column> _columnsPrintQueue = new HashMap<String, TableInfo.Column>(13);
        _columnsPrintQueue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // invoice_number is nullable here, unlike in offline_invoices, so a print job need not
        // belong to an invoice.
        _columnsPrintQueue.put("invoice_number", new TableInfo.Column("invoice_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("schema_name", new TableInfo.Column("schema_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("receipt_json", new TableInfo.Column("receipt_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("pdf_path", new TableInfo.Column("pdf_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The defaults are given as the SQL literals "'pending'" and "0", exactly as written in
        // the DDL.
        _columnsPrintQueue.put("status", new TableInfo.Column("status", "TEXT", true, 0, "'pending'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("last_error", new TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("last_attempt_at", new TableInfo.Column("last_attempt_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("started_at", new TableInfo.Column("started_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("printed_at", new TableInfo.Column("printed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintQueue.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrintQueue = new HashSet<TableInfo.ForeignKey>(0);
        // Three separate single-column indexes: status, invoice_number and created_at.
        final HashSet<TableInfo.Index> _indicesPrintQueue = new HashSet<TableInfo.Index>(3);
        _indicesPrintQueue.add(new TableInfo.Index("index_print_queue_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        _indicesPrintQueue.add(new TableInfo.Index("index_print_queue_invoice_number", false, Arrays.asList("invoice_number"), Arrays.asList("ASC")));
        _indicesPrintQueue.add(new TableInfo.Index("index_print_queue_created_at", false, Arrays.asList("created_at"), Arrays.asList("ASC")));
        final TableInfo _infoPrintQueue = new TableInfo("print_queue", _columnsPrintQueue, _foreignKeysPrintQueue, _indicesPrintQueue);
        final TableInfo _existingPrintQueue = TableInfo.read(db, "print_queue");
        // The print queue is the last table checked. Reaching the next line means all six tables
        // matched.
        if (!_infoPrintQueue.equals(_existingPrintQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "print_queue(me.jalvavia.data.database.entity.PrintQueueEntry).\n"
                  + " Expected:\n" + _infoPrintQueue + "\n"
                  + " Found:\n" + _existingPrintQueue);
        }
        // A valid result with no message lets RoomOpenHelper finish opening and then call onOpen.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bf34ac48d30ffbc4c19642a09ec86020", "90a61211c9fe9e0d6d54e209d2e0bada");
    // A null config.name would give an in-memory database, so the name passed to the builder
    // decides whether the data persists across restarts.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database builder configuration, so the SQLite backend can be
    // swapped without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // All six tables are tracked, so a write to any of them notifies the observers registered for
    // that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ordinal_counters","offline_invoices","offline_invoice_lines","offline_cash_deposits","sync_outbox","print_queue");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Opens the writable connection first, so the finally block has a handle even if starting the
    // transaction fails.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through RoomDatabase rather than the raw connection, so the invalidation tracker
      // stays in step with the transaction.
      super.beginTransaction();
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `ordinal_counters`");
      _db.execSQL("DELETE FROM `offline_invoices`");
      _db.execSQL("DELETE FROM `offline_invoice_lines`");
      _db.execSQL("DELETE FROM `offline_cash_deposits`");
      _db.execSQL("DELETE FROM `sync_outbox`");
      _db.execSQL("DELETE FROM `print_queue`");
      // If any DELETE throws, this line is skipped and endTransaction rolls every deletion back.
      super.setTransactionSuccessful();
    } finally {
      // Runs whether or not the deletes succeeded. The checkpoint and vacuum below still run after
      // a rollback.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log into the main file. The query returns a
      // cursor, which is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. Since this method has already ended its own, a
      // true result here means a caller holds an outer transaction, and the vacuum is skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file to release the pages freed by the deletes.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each entry comes from the static list in the matching DAO implementation, so adding a DAO
    // means adding an entry here too.
    _typeConvertersMap.put(OrdinalCounterDao.class, OrdinalCounterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineInvoiceDao.class, OfflineInvoiceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineInvoiceLineDao.class, OfflineInvoiceLineDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineCashDepositDao.class, OfflineCashDepositDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncOutboxDao.class, SyncOutboxDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PrintQueueDao.class, PrintQueueDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OrdinalCounterDao ordinalCounterDao() {
    if (_ordinalCounterDao != null) {
      return _ordinalCounterDao;
    } else {
      synchronized(this) {
        if(_ordinalCounterDao == null) {
          // The implementation receives this database, so all its queries share the same
          // connection, transactions and invalidation tracker.
          _ordinalCounterDao = new OrdinalCounterDao_Impl(this);
        }
        return _ordinalCounterDao;
      }
    }
  }

  @Override
  public OfflineInvoiceDao offlineInvoiceDao() {
    if (_offlineInvoiceDao != null) {
      return _offlineInvoiceDao;
    } else {
      synchronized(this) {
        if(_offlineInvoiceDao == null) {
          _offlineInvoiceDao = new OfflineInvoiceDao_Impl(this);
        }
        return _offlineInvoiceDao;
      }
    }
  }

  @Override
  public OfflineInvoiceLineDao offlineInvoiceLineDao() {
    if (_offlineInvoiceLineDao != null) {
      return _offlineInvoiceLineDao;
    } else {
      synchronized(this) {
        if(_offlineInvoiceLineDao == null) {
          _offlineInvoiceLineDao = new OfflineInvoiceLineDao_Impl(this);
        }
        return _offlineInvoiceLineDao;
      }
    }
  }

  @Override
  public OfflineCashDepositDao offlineCashDepositDao() {
    if (_offlineCashDepositDao != null) {
      return _offlineCashDepositDao;
    } else {
      synchronized(this) {
        if(_offlineCashDepositDao == null) {
          _offlineCashDepositDao = new OfflineCashDepositDao_Impl(this);
        }
        return _offlineCashDepositDao;
      }
    }
  }

  @Override
  public SyncOutboxDao syncOutboxDao() {
    if (_syncOutboxDao != null) {
      return _syncOutboxDao;
    } else {
      synchronized(this) {
        if(_syncOutboxDao == null) {
          _syncOutboxDao = new SyncOutboxDao_Impl(this);
        }
        return _syncOutboxDao;
      }
    }
  }

  @Override
  public PrintQueueDao printQueueDao() {
    if (_printQueueDao != null) {
      return _printQueueDao;
    } else {
      synchronized(this) {
        if(_printQueueDao == null) {
          _printQueueDao = new PrintQueueDao_Impl(this);
        }
        return _printQueueDao;
      }
    }
  }
}
