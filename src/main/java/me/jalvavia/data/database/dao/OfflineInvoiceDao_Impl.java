/*
 * Stores and reads OfflineInvoice records in the offline_invoices SQLite table through Room,
 * implementing OfflineInvoiceDao. The constructor builds three kinds of helpers: a full-row insert
 * adapter, a full-row update adapter keyed by id, and five shared single-purpose statements that
 * later methods borrow and hand back. Every write runs inside a database transaction on Room's
 * transaction path. Every read borrows a pooled query, walks a cursor and rebuilds rows through
 * the 54-argument OfflineInvoice constructor. The 54 columns appear in the same order in the
 * insert list, the update list, both bind methods and each constructor call, so a column added or
 * moved must change all of them together.
 */
package me.jalvavia.data.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import me.jalvavia.data.database.entity.OfflineInvoice;

/**
 * Every field is final and set once in the constructor, so one instance keeps its compiled
 * statements for as long as it lives, and methods share them instead of building SQL on each call.
 * Warnings about unchecked casts and deprecated Room calls are silenced for the whole class rather
 * than per method.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineInvoiceDao_Impl implements OfflineInvoiceDao {
  // The database that every adapter, statement and query in this class is bound to. Each write
  // method opens and closes its transaction on this same object, so the statement it executes
  // joins that transaction rather than running alone.
  private final RoomDatabase __db;

  // Full-row INSERT used only by insert(). It binds all 54 columns from one OfflineInvoice and
  // reports the row id SQLite gives back.
  private final EntityInsertionAdapter<OfflineInvoice> __insertionAdapterOfOfflineInvoice;

  // Full-row UPDATE keyed by id, used by update(). Unlike the targeted statements below, it
  // overwrites every column with the entity's current values, including ones the caller did not
  // mean to change.
  private final EntityDeletionOrUpdateAdapter<OfflineInvoice> __updateAdapterOfOfflineInvoice;

  // Rewrites the seven columns named in updateFiscalData's query plus nothing else, so totals,
  // customer fields and fic keep whatever they held before.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFiscalData;

  // Backs updateFic. Apart from the two full-row adapters, this is the only statement in the class
  // that writes the fic column.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFic;

  // Backs updatePosTerminalId. It changes pos_terminal_id and updated_at for one id and leaves the
  // rest of the row alone.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePosTerminalId;

  // Backs markReceiptPrinted. Its WHERE clause makes the first stored print time stick; see the
  // query text in the constructor.
  private final SharedSQLiteStatement __preparedStmtOfMarkReceiptPrinted;

  // Backs deleteById. It removes every row whose id equals the argument and reports how many went.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Only wires objects together. Each adapter and statement keeps a reference to __db and supplies
  // its SQL text, but no query runs and no row is touched until a DAO method is called.
  public OfflineInvoiceDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter subclass. Room calls createQuery for the SQL text and bind to fill the 54
    // placeholders from one entity, then executes the statement inside whatever transaction the
    // caller has open.
    this.__insertionAdapterOfOfflineInvoice = new EntityInsertionAdapter<OfflineInvoice>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR ABORT makes a constraint clash abort the statement with an exception instead
        // of replacing the existing row. The first placeholder is wrapped in nullif(?, 0). An
        // entity whose id is 0 sends NULL for id, so the id comes from the table rather than from
        // the caller. Any other id is stored as given, so id 17 is written as 17, and a clash with
        // an existing key aborts.
        return "INSERT OR ABORT INTO `offline_invoices` (`id`,`invoice_number`,`invoice_ordinal`,`issue_datetime`,`send_datetime`,`fiscal_date`,`business_unit_id`,`pos_terminal_id`,`invoice_type`,`inv_type`,`operator_code`,`tcr_code`,`business_unit_code`,`soft_code`,`company_pib`,`is_issuer_in_vat`,`ikof`,`iic`,`fic`,`signed_xml`,`qr_url`,`total_price`,`total_vat_amount`,`total_price_without_vat`,`total_discount`,`payment_methods`,`same_taxes`,`approvals`,`customer_name`,`customer_id_number`,`customer_identification_type`,`customer_secondary_vat_number`,`customer_tax_card_number`,`customer_address`,`customer_city`,`customer_country`,`customer_postal_code`,`contact_id`,`invoice_snapshot`,`operator_user_id`,`schema_name`,`subseq_deliv_type`,`pay_deadline`,`tax_period`,`supply_date`,`notes`,`iic_ref`,`iic_refs`,`original_issue_datetime`,`corrective_type`,`table_id`,`created_at`,`updated_at`,`receipt_printed_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineInvoice entity) {
        // Placeholders are filled strictly by position, so index n must match the n-th name in the
        // column list above: index 1 is id, 16 is is_issuer_in_vat and 54 is receipt_printed_at.
        // Swapping two lines here would silently store values in the wrong columns whenever their
        // types happen to be compatible.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getInvoiceNumber());
        statement.bindLong(3, entity.getInvoiceOrdinal());
        statement.bindString(4, entity.getIssueDatetime());
        statement.bindString(5, entity.getSendDatetime());
        statement.bindString(6, entity.getFiscalDate());
        // business_unit_id and pos_terminal_id are ints on the entity, widened to long for
        // binding. The readers narrow them back with getInt.
        statement.bindLong(7, entity.getBusinessUnitId());
        statement.bindLong(8, entity.getPosTerminalId());
        statement.bindString(9, entity.getInvoiceType());
        statement.bindString(10, entity.getInvType());
        statement.bindString(11, entity.getOperatorCode());
        statement.bindString(12, entity.getTcrCode());
        statement.bindString(13, entity.getBusinessUnitCode());
        statement.bindString(14, entity.getSoftCode());
        statement.bindString(15, entity.getCompanyPib());
        // SQLite has no boolean type, so the flag is stored as integer 1 for true and 0 for false.
        // The readers below turn any nonzero value back into true.
        final int _tmp = entity.isIssuerInVat() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindString(17, entity.getIkof());
        statement.bindString(18, entity.getIic());
        // fic is the first nullable column in the list: a null getter result writes SQL NULL,
        // otherwise the text. Columns without such a branch, like ikof and iic just above, are
        // bound straight from their getters. This path therefore expects those values to be
        // non-null.
        if (entity.getFic() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFic());
        }
        statement.bindString(20, entity.getSignedXml());
        statement.bindString(21, entity.getQrUrl());
        // The four totals are bound as REAL values, so they keep the entity's double value exactly
        // and come back through getDouble unchanged.
        statement.bindDouble(22, entity.getTotalPrice());
        statement.bindDouble(23, entity.getTotalVatAmount());
        statement.bindDouble(24, entity.getTotalPriceWithoutVat());
        statement.bindDouble(25, entity.getTotalDiscount());
        // payment_methods and same_taxes are single text columns. Whatever structure they carry is
        // packed into a string before it reaches this binding.
        statement.bindString(26, entity.getPaymentMethods());
        statement.bindString(27, entity.getSameTaxes());
        // From approvals through invoice_snapshot every column is optional. Each getter is
        // checked, and a null becomes SQL NULL, which the readers map back to null through isNull
        // before calling the typed getter.
        if (entity.getApprovals() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getApprovals());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getCustomerName());
        }
        if (entity.getCustomerIdNumber() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getCustomerIdNumber());
        }
        if (entity.getCustomerIdentificationType() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getCustomerIdentificationType());
        }
        if (entity.getCustomerSecondaryVatNumber() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getCustomerSecondaryVatNumber());
        }
        if (entity.getCustomerTaxCardNumber() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getCustomerTaxCardNumber());
        }
        if (entity.getCustomerAddress() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getCustomerAddress());
        }
        if (entity.getCustomerCity() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getCustomerCity());
        }
        if (entity.getCustomerCountry() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCustomerCountry());
        }
        if (entity.getCustomerPostalCode() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getCustomerPostalCode());
        }
        // contact_id is a boxed integer on the entity. A present value is widened to long for
        // binding, and readers narrow it back with getInt after an isNull test.
        if (entity.getContactId() == null) {
          statement.bindNull(38);
        } else {
          statement.bindLong(38, entity.getContactId());
        }
        if (entity.getInvoiceSnapshot() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getInvoiceSnapshot());
        }
        // operator_user_id, schema_name and subseq_deliv_type are bound without null checks.
        // schema_name is the value that the list and count queries in this class filter on, so an
        // invoice inserted under the wrong schema is invisible to them.
        statement.bindLong(40, entity.getOperatorUserId());
        statement.bindString(41, entity.getSchemaName());
        statement.bindString(42, entity.getSubseqDelivType());
        if (entity.getPayDeadline() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getPayDeadline());
        }
        if (entity.getTaxPeriod() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getTaxPeriod());
        }
        if (entity.getSupplyDate() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getSupplyDate());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getNotes());
        }
        if (entity.getIicRef() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getIicRef());
        }
        if (entity.getIicRefs() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getIicRefs());
        }
        if (entity.getOriginalIssueDatetime() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getOriginalIssueDatetime());
        }
        if (entity.getCorrectiveType() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getCorrectiveType());
        }
        if (entity.getTableId() == null) {
          statement.bindNull(51);
        } else {
          statement.bindLong(51, entity.getTableId());
        }
        // Both timestamps are plain longs supplied by the caller. Nothing in this insert fills
        // them in, so an entity built with 0 stores 0.
        statement.bindLong(52, entity.getCreatedAt());
        statement.bindLong(53, entity.getUpdatedAt());
        // receipt_printed_at may start as NULL. markReceiptPrinted only writes it while it is
        // still NULL, so an insert that already carries a value here is never overwritten by that
        // method.
        if (entity.getReceiptPrintedAt() == null) {
          statement.bindNull(54);
        } else {
          statement.bindLong(54, entity.getReceiptPrintedAt());
        }
      }
    };
    // Same binding layout as the insert adapter plus one trailing key. Room reuses this adapter
    // for every update() call made through this instance.
    this.__updateAdapterOfOfflineInvoice = new EntityDeletionOrUpdateAdapter<OfflineInvoice>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT rewrites all 54 columns, id included, for the row matched by the final
        // placeholder. SET id and WHERE id receive the same entity id, so the key never moves. A
        // conflict raised by the rewrite aborts with an exception rather than overwriting another
        // row.
        return "UPDATE OR ABORT `offline_invoices` SET `id` = ?,`invoice_number` = ?,`invoice_ordinal` = ?,`issue_datetime` = ?,`send_datetime` = ?,`fiscal_date` = ?,`business_unit_id` = ?,`pos_terminal_id` = ?,`invoice_type` = ?,`inv_type` = ?,`operator_code` = ?,`tcr_code` = ?,`business_unit_code` = ?,`soft_code` = ?,`company_pib` = ?,`is_issuer_in_vat` = ?,`ikof` = ?,`iic` = ?,`fic` = ?,`signed_xml` = ?,`qr_url` = ?,`total_price` = ?,`total_vat_amount` = ?,`total_price_without_vat` = ?,`total_discount` = ?,`payment_methods` = ?,`same_taxes` = ?,`approvals` = ?,`customer_name` = ?,`customer_id_number` = ?,`customer_identification_type` = ?,`customer_secondary_vat_number` = ?,`customer_tax_card_number` = ?,`customer_address` = ?,`customer_city` = ?,`customer_country` = ?,`customer_postal_code` = ?,`contact_id` = ?,`invoice_snapshot` = ?,`operator_user_id` = ?,`schema_name` = ?,`subseq_deliv_type` = ?,`pay_deadline` = ?,`tax_period` = ?,`supply_date` = ?,`notes` = ?,`iic_ref` = ?,`iic_refs` = ?,`original_issue_datetime` = ?,`corrective_type` = ?,`table_id` = ?,`created_at` = ?,`updated_at` = ?,`receipt_printed_at` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineInvoice entity) {
        // Indices 1 to 54 follow the SET list in the same order as the insert binding, so an edit
        // to one bind method needs the mirror edit in the other.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getInvoiceNumber());
        statement.bindLong(3, entity.getInvoiceOrdinal());
        statement.bindString(4, entity.getIssueDatetime());
        statement.bindString(5, entity.getSendDatetime());
        statement.bindString(6, entity.getFiscalDate());
        statement.bindLong(7, entity.getBusinessUnitId());
        statement.bindLong(8, entity.getPosTerminalId());
        statement.bindString(9, entity.getInvoiceType());
        statement.bindString(10, entity.getInvType());
        statement.bindString(11, entity.getOperatorCode());
        statement.bindString(12, entity.getTcrCode());
        statement.bindString(13, entity.getBusinessUnitCode());
        statement.bindString(14, entity.getSoftCode());
        statement.bindString(15, entity.getCompanyPib());
        // Same 1/0 encoding as the insert, so a row written by either adapter reads back
        // identically.
        final int _tmp = entity.isIssuerInVat() ? 1 : 0;
        statement.bindLong(16, _tmp);
        statement.bindString(17, entity.getIkof());
        statement.bindString(18, entity.getIic());
        // A null fic overwrites any stored fic with NULL here, whereas updateFic only ever writes
        // text. An entity read before updateFic ran and passed to update() afterwards therefore
        // writes NULL over the fic that updateFic stored.
        if (entity.getFic() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFic());
        }
        statement.bindString(20, entity.getSignedXml());
        statement.bindString(21, entity.getQrUrl());
        statement.bindDouble(22, entity.getTotalPrice());
        statement.bindDouble(23, entity.getTotalVatAmount());
        statement.bindDouble(24, entity.getTotalPriceWithoutVat());
        statement.bindDouble(25, entity.getTotalDiscount());
        statement.bindString(26, entity.getPaymentMethods());
        statement.bindString(27, entity.getSameTaxes());
        if (entity.getApprovals() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getApprovals());
        }
        if (entity.getCustomerName() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getCustomerName());
        }
        if (entity.getCustomerIdNumber() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.getCustomerIdNumber());
        }
        if (entity.getCustomerIdentificationType() == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.getCustomerIdentificationType());
        }
        if (entity.getCustomerSecondaryVatNumber() == null) {
          statement.bindNull(32);
        } else {
          statement.bindString(32, entity.getCustomerSecondaryVatNumber());
        }
        if (entity.getCustomerTaxCardNumber() == null) {
          statement.bindNull(33);
        } else {
          statement.bindString(33, entity.getCustomerTaxCardNumber());
        }
        if (entity.getCustomerAddress() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getCustomerAddress());
        }
        if (entity.getCustomerCity() == null) {
          statement.bindNull(35);
        } else {
          statement.bindString(35, entity.getCustomerCity());
        }
        if (entity.getCustomerCountry() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCustomerCountry());
        }
        if (entity.getCustomerPostalCode() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getCustomerPostalCode());
        }
        // Optional integer ids again take the bindNull branch when absent, so update() can clear
        // contact_id or table_id by passing an entity with null there.
        if (entity.getContactId() == null) {
          statement.bindNull(38);
        } else {
          statement.bindLong(38, entity.getContactId());
        }
        if (entity.getInvoiceSnapshot() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getInvoiceSnapshot());
        }
        statement.bindLong(40, entity.getOperatorUserId());
        statement.bindString(41, entity.getSchemaName());
        statement.bindString(42, entity.getSubseqDelivType());
        if (entity.getPayDeadline() == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, entity.getPayDeadline());
        }
        if (entity.getTaxPeriod() == null) {
          statement.bindNull(44);
        } else {
          statement.bindString(44, entity.getTaxPeriod());
        }
        if (entity.getSupplyDate() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getSupplyDate());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getNotes());
        }
        if (entity.getIicRef() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getIicRef());
        }
        if (entity.getIicRefs() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getIicRefs());
        }
        if (entity.getOriginalIssueDatetime() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getOriginalIssueDatetime());
        }
        if (entity.getCorrectiveType() == null) {
          statement.bindNull(50);
        } else {
          statement.bindString(50, entity.getCorrectiveType());
        }
        if (entity.getTableId() == null) {
          statement.bindNull(51);
        } else {
          statement.bindLong(51, entity.getTableId());
        }
        // updated_at comes from the entity itself. Unlike the targeted update methods, update()
        // receives no separate now value, so the caller must set the new time before calling.
        statement.bindLong(52, entity.getCreatedAt());
        statement.bindLong(53, entity.getUpdatedAt());
        if (entity.getReceiptPrintedAt() == null) {
          statement.bindNull(54);
        } else {
          statement.bindLong(54, entity.getReceiptPrintedAt());
        }
        // Index 55 is the WHERE id placeholder. With an entity id of 12 the statement becomes SET
        // id = 12, ... WHERE id = 12. If no row has id 12, nothing changes and no error is raised.
        statement.bindLong(55, entity.getId());
      }
    };
    // Targeted update. Only these seven columns and the key are bound, so fields outside the list
    // keep their stored values even if the caller's entity differs.
    this.__preparedStmtOfUpdateFiscalData = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholders run invoice_number, invoice_ordinal, ikof, iic, signed_xml, qr_url,
        // updated_at, then id, and updateFiscalData binds indices 1 to 8 in exactly that order.
        // The leading newline and indentation are part of the SQL text and have no effect on
        // SQLite.
        final String _query = "\n"
                + "        UPDATE offline_invoices SET\n"
                + "            invoice_number = ?,\n"
                + "            invoice_ordinal = ?,\n"
                + "            ikof = ?,\n"
                + "            iic = ?,\n"
                + "            signed_xml = ?,\n"
                + "            qr_url = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    // Two-value update used by updateFic. It stamps updated_at alongside fic, so one call changes
    // both columns together.
    this.__preparedStmtOfUpdateFic = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE offline_invoices SET fic = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    // Changes only the terminal column and updated_at for a given id. The placeholders are
    // pos_terminal_id, updated_at and id, in that order.
    this.__preparedStmtOfUpdatePosTerminalId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE offline_invoices SET\n"
                + "            pos_terminal_id = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE id = ?\n"
                + "    ";
        return _query;
      }
    };
    // Records a print time for one invoice. The placeholders are receipt_printed_at, updated_at
    // and id.
    this.__preparedStmtOfMarkReceiptPrinted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The extra condition receipt_printed_at IS NULL makes the update a no-op once a time is
        // stored. A first call with now = 1000 sets both columns to 1000. A later call with now =
        // 2000 matches no row, so receipt_printed_at and updated_at both stay 1000.
        final String _query = "\n"
                + "        UPDATE offline_invoices SET\n"
                + "            receipt_printed_at = ?,\n"
                + "            updated_at = ?\n"
                + "        WHERE id = ? AND receipt_printed_at IS NULL\n"
                + "    ";
        return _query;
      }
    };
    // Single-key delete shared by every deleteById call.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_invoices WHERE id = ?";
        return _query;
      }
    };
  }

  // Suspending insert as seen from Java. The Object return and the Continuation parameter follow
  // Kotlin's suspend calling convention, carrying either the final Long or a suspension marker
  // back to the coroutine machinery.
  @Override
  public Object insert(final OfflineInvoice invoice,
      final Continuation<? super Long> $completion) {
    // Passing true asks Room to run the callable on its transaction executor, which keeps the
    // write off the caller's thread. The Continuation resumes with the callable's return value or
    // with its exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The insert runs inside an explicit transaction, so the row is committed only if the
        // statement completes. An exception skips setTransactionSuccessful, and the finally block
        // then rolls the transaction back.
        __db.beginTransaction();
        try {
          // Returns the row id SQLite reports for the new row. For an entity whose id was 0, this
          // is the only place the caller learns which id the row ended up with.
          final Long _result = __insertionAdapterOfOfflineInvoice.insertAndReturnId(invoice);
          // Marks the transaction for commit. It must come after the insert and before
          // endTransaction, or the insert is discarded.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Always ends the transaction, even when the insert threw. It commits if the transaction
          // was marked successful and rolls back otherwise.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Full-row rewrite of one invoice by id. It completes with Unit whether or not a row matched.
  @Override
  public Object update(final OfflineInvoice invoice,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds all 55 values and runs the UPDATE. Its affected-row count is dropped, so
          // an unknown id passes silently; callers get no signal from this method about whether a
          // row matched.
          __updateAdapterOfOfflineInvoice.handle(invoice);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the value a Kotlin suspend function with no result resumes with.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the seven fields listed in its statement for one id in one transaction, using now as
  // updated_at. Nothing is returned, so a missing id looks the same as success.
  @Override
  public Object updateFiscalData(final long id, final String invoiceNumber, final int ordinal,
      final String ikof, final String iic, final String signedXml, final String qrUrl,
      final long now, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, or a fresh one if another call
        // currently holds it. The statement must be handed back through release in the outer
        // finally block so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFiscalData.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction opens. Indices 1 to 8 follow the placeholders in
        // the query, and the int ordinal is widened to long at index 2.
        _stmt.bindString(_argIndex, invoiceNumber);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, ordinal);
        _argIndex = 3;
        _stmt.bindString(_argIndex, ikof);
        _argIndex = 4;
        _stmt.bindString(_argIndex, iic);
        _argIndex = 5;
        _stmt.bindString(_argIndex, signedXml);
        _argIndex = 6;
        _stmt.bindString(_argIndex, qrUrl);
        _argIndex = 7;
        // now is stored as updated_at, and id at index 8 selects the row. Both bind as integers,
        // so SQLite would accept them swapped and simply update the wrong row or none.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, id);
        // Two nested try blocks: the inner one always ends the transaction, and the outer one
        // always releases the statement. Even a failing update therefore leaves neither an open
        // transaction nor a borrowed statement behind.
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is computed by SQLite but not returned to the caller.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared slot. Without this, the slot stays marked in use
          // and every later call would compile a new statement.
          __preparedStmtOfUpdateFiscalData.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets fic and updated_at for one id and completes with the number of rows changed.
  @Override
  public Object updateFic(final long id, final String fic, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFic.acquire();
        int _argIndex = 1;
        // fic is bound as text with no null branch, so this method always writes a string. Setting
        // fic back to NULL goes through update() with a null field instead.
        _stmt.bindString(_argIndex, fic);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete reports how many rows the WHERE id clause matched: 1 when the
            // invoice exists, 0 for an unknown id. This lets callers detect that the invoice is
            // gone.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally, after the transaction has ended, whatever the outcome.
          __preparedStmtOfUpdateFic.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves an invoice to another terminal id and stamps updated_at. It completes with Unit, so a
  // missing id is not reported.
  @Override
  public Object updatePosTerminalId(final long id, final int posTerminalId, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrowed from the shared slot and handed back in the finally block below, as in the
        // other targeted updates.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePosTerminalId.acquire();
        int _argIndex = 1;
        // The int terminal id is widened to long for binding and reads back through getInt.
        _stmt.bindLong(_argIndex, posTerminalId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The row count is discarded here, as in updateFiscalData.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePosTerminalId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stamps the first print time for an invoice. Repeated calls leave the original time in place
  // because of the IS NULL guard in the statement.
  @Override
  public Object markReceiptPrinted(final long id, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkReceiptPrinted.acquire();
        int _argIndex = 1;
        // The same now fills both receipt_printed_at at index 1 and updated_at at index 2, so on a
        // first print the two columns end up equal.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Whether the guard matched is not reported. getReceiptPrintedAt reads the stored time
            // when a caller needs to know if an earlier call already set it.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Statement returned to its slot even if the update threw.
          __preparedStmtOfMarkReceiptPrinted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes by id and completes with the number of rows removed.
  @Override
  public Object deleteById(final long id, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Shared delete statement, borrowed for the length of this call.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // 0 means no row had this id; any other value is the number removed. The delete is
            // committed only after this count is taken and the transaction is marked successful.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Handed back after the transaction has closed.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Loads one invoice by id and completes with null when none exists.
  @Override
  public Object getById(final long id,
      final Continuation<? super OfflineInvoice> $completion) {
    // SELECT * returns columns in table order, which is why the code below looks each one up by
    // name instead of assuming positions.
    final String _sql = "SELECT * FROM offline_invoices WHERE id = ?";
    // Takes a query object from Room's pool sized for one argument. It goes back to the pool
    // through release in the finally block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Created before execution so that Room can cancel the running query if the calling coroutine
    // is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false keeps the read outside a transaction. The callable runs on Room's query executor, and
    // the Continuation resumes with its result.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OfflineInvoice>() {
      @Override
      @Nullable
      public OfflineInvoice call() throws Exception {
        // The false argument leaves the cursor as SQLite returned it rather than copying it into
        // memory first. The cursor is read and closed within this callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is found once by name before any row is read. getColumnIndexOrThrow
          // fails immediately if the result lacks a column, instead of reading the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          final OfflineInvoice _result;
          // moveToFirst is false on an empty result, which leads to the null branch. Only the
          // first row is mapped, even if more rows matched.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // Non-null columns are read with their typed getter directly, because their entity
            // fields have no null alternative.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // Reverses the 1/0 encoding from the bind methods. Any nonzero stored value reads as
            // true, so a stored 2 would also become true.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            // Every nullable column is tested with isNull first. This matters most for integers
            // further down, where a plain getInt would turn NULL into 0.
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            // Totals come back as the doubles that were bound, with no rounding applied here.
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              // contact_id is narrowed to int here even though it was bound as long. The isNull
              // test above is what keeps an absent contact from reading as 0.
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Arguments go to the OfflineInvoice constructor by position, in the same order as the
            // columns. Reordering the constructor's parameters without changing this call would
            // mix up fields of the same type.
            _result = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
          } else {
            // No row with this id: the method completes with null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query happen even when mapping throws, so
          // a failed read leaks neither.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds an invoice by its ikof text and completes with null when nothing matches.
  @Override
  public Object getByIkof(final String ikof,
      final Continuation<? super OfflineInvoice> $completion) {
    // The query has no ORDER BY, so if several rows share an ikof, SQLite decides which one comes
    // first.
    final String _sql = "SELECT * FROM offline_invoices WHERE ikof = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as text at index 1, matching the single placeholder counted in acquire.
    _statement.bindString(_argIndex, ikof);
    // Lets a cancelled coroutine abort this lookup while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OfflineInvoice>() {
      @Override
      @Nullable
      public OfflineInvoice call() throws Exception {
        // Runs the query on the executor thread. The cursor stays open only for the mapping below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same by-name column lookup as getById, so this method depends on the same 54 column
          // names being present.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          final OfflineInvoice _result;
          // Only the first matching row becomes the result; any further rows with the same ikof
          // are ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // Nonzero means true, mirroring the 1/0 bind.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            // A NULL fic becomes null. updateFic is the targeted method that writes it later.
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            // isNull guards keep absent integer ids as null instead of letting getInt return 0.
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // receipt_printed_at stays null until markReceiptPrinted or a full update writes it.
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Constructor call with the same positional order as in getById.
            _result = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
          } else {
            // No invoice with this ikof.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and pooled query are returned whatever the outcome of the mapping.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds an invoice by its invoice_number text and completes with null if it is absent.
  @Override
  public Object getByInvoiceNumber(final String invoiceNumber,
      final Continuation<? super OfflineInvoice> $completion) {
    // There is no schema_name filter and no ORDER BY. An invoice number repeated across schemas or
    // rows yields whichever matching row SQLite returns first.
    final String _sql = "SELECT * FROM offline_invoices WHERE invoice_number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The invoice number fills the only placeholder as text.
    _statement.bindString(_argIndex, invoiceNumber);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OfflineInvoice>() {
      @Override
      @Nullable
      public OfflineInvoice call() throws Exception {
        // The query executes here, after the coroutine has been dispatched to Room's executor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each call; they are not cached between
          // calls.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          final OfflineInvoice _result;
          // An empty result falls through to null; otherwise only the first row is read.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // Same integer-to-boolean rule as the other readers.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            // Optional integer read, guarded by isNull.
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Boxed Long so that a NULL column stays null; a primitive long would have turned it
            // into 0.
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Positional constructor call, in the same order as the column list.
            _result = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
          } else {
            // Invoice number not present in the table.
            _result = null;
          }
          return _result;
        } finally {
          // Released in finally, like the other readers.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists up to limit invoices of one schema, newest created_at first. It completes with an empty
  // list rather than null when nothing matches.
  @Override
  public Object getRecent(final String schemaName, final int limit,
      final Continuation<? super List<OfflineInvoice>> $completion) {
    // ORDER BY created_at DESC LIMIT ? picks the latest rows by the stored long. For example, five
    // rows with created_at 100 to 500 and a limit of 3 return 500, 400, 300. Rows that tie on
    // created_at come back in an unspecified order.
    final String _sql = "SELECT * FROM offline_invoices WHERE schema_name = ? ORDER BY created_at DESC LIMIT ?";
    // Pooled query sized for two arguments, in order schema_name then limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    // limit is widened to long for the second placeholder. In SQLite a limit of 0 returns no rows,
    // and a negative limit removes the cap.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Read-only, outside a transaction, and cancellable through the signal created above.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OfflineInvoice>>() {
      @Override
      @NonNull
      public List<OfflineInvoice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          // Pre-sized to the row count so the list does not grow while it fills.
          final List<OfflineInvoice> _result = new ArrayList<OfflineInvoice>(_cursor.getCount());
          // A fresh cursor sits before its first row, so moveToNext both advances and ends the
          // loop after the last row. An empty result skips the loop entirely.
          while (_cursor.moveToNext()) {
            final OfflineInvoice _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // Same nonzero-is-true decoding.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // One entity per row, built with the same positional order as the single-row readers.
            _item = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
            // Appended in cursor order, so the list keeps the query's newest-first ordering.
            _result.add(_item);
          }
          // Never null. An empty list means no rows for this schema, or a limit of 0.
          return _result;
        } finally {
          // Cursor closed and pooled query released before the list reaches the caller.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts all invoices in one schema, including every inv_type.
  @Override
  public Object count(final String schemaName, final Continuation<? super Integer> $completion) {
    // Aggregate query that yields one row with one column, so no invoice fields are mapped.
    final String _sql = "SELECT COUNT(*) FROM offline_invoices WHERE schema_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // schema_name is the only argument, bound as text.
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always produces a row, so the else branch only guards against an unexpected
          // empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 holds the count, read as int.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // A fallback of 0 keeps the result non-null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists a schema's invoices whose fiscal_date lies in an inclusive text range, leaving out
  // PROFORMA rows, newest issue_datetime first.
  @Override
  public Object getByDateRange(final String schemaName, final String startDate, final String endDate,
      final Continuation<? super List<OfflineInvoice>> $completion) {
    // fiscal_date is bound and compared as text, so the range behaves like a date range only when
    // stored values sort lexically in date order, as zero-padded YYYY-MM-DD does. Both ends are
    // inclusive, so equal start and end return that one day's rows. inv_type != 'PROFORMA' would
    // also drop rows whose inv_type is NULL, though the insert path always binds text there.
    final String _sql = "\n"
            + "        SELECT * FROM offline_invoices\n"
            + "        WHERE schema_name = ?\n"
            + "        AND fiscal_date >= ?\n"
            + "        AND fiscal_date <= ?\n"
            + "        AND inv_type != 'PROFORMA'\n"
            + "        ORDER BY issue_datetime DESC\n"
            + "    ";
    // Three placeholders, in order: schema_name, start, end.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindString(_argIndex, startDate);
    _argIndex = 3;
    // The end bound is inclusive because the query uses <=.
    _statement.bindString(_argIndex, endDate);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OfflineInvoice>>() {
      @Override
      @NonNull
      public List<OfflineInvoice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          // Sized to the number of matching rows.
          final List<OfflineInvoice> _result = new ArrayList<OfflineInvoice>(_cursor.getCount());
          // Walks every matching row; none are skipped after the SQL filter.
          while (_cursor.moveToNext()) {
            final OfflineInvoice _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // A nonzero stored flag reads as true.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Positional construction, in the same column order as the table.
            _item = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
            _result.add(_item);
          }
          // Empty list when no non-PROFORMA invoice falls in the range.
          return _result;
        } finally {
          // Resources freed in finally.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Invoices of one schema on a single fiscal_date, PROFORMA excluded, newest issue_datetime
  // first.
  @Override
  public Object getOnFiscalDate(final String schemaName, final String fiscalDate,
      final Continuation<? super List<OfflineInvoice>> $completion) {
    // Exact text match on fiscal_date, so the argument must use the same format as the stored
    // value; a differently written string for the same day matches nothing. The issue_datetime
    // ordering is also text ordering.
    final String _sql = "\n"
            + "        SELECT * FROM offline_invoices\n"
            + "        WHERE schema_name = ?\n"
            + "        AND fiscal_date = ?\n"
            + "        AND inv_type != 'PROFORMA'\n"
            + "        ORDER BY issue_datetime DESC\n"
            + "    ";
    // Two placeholders: schema_name, then fiscal_date.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    // The fiscal date is bound as text, like the stored column it is compared with.
    _statement.bindString(_argIndex, fiscalDate);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OfflineInvoice>>() {
      @Override
      @NonNull
      public List<OfflineInvoice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          // Pre-sized result list.
          final List<OfflineInvoice> _result = new ArrayList<OfflineInvoice>(_cursor.getCount());
          // The loop ends after the last row, and an empty cursor yields an empty list.
          while (_cursor.moveToNext()) {
            final OfflineInvoice _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            // Nonzero means true.
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Same constructor order as every other reader.
            _item = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
            _result.add(_item);
          }
          // Non-null list in descending issue_datetime order.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every invoice of one schema, all inv_type values included, newest issue_datetime first. Unlike
  // getRecent, there is no cap on the number of rows.
  @Override
  public Object getAll(final String schemaName,
      final Continuation<? super List<OfflineInvoice>> $completion) {
    // Ordering is by issue_datetime text, so it follows chronological order only when the stored
    // strings sort that way.
    final String _sql = "SELECT * FROM offline_invoices WHERE schema_name = ? ORDER BY issue_datetime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The only argument is the schema name.
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OfflineInvoice>>() {
      @Override
      @NonNull
      public List<OfflineInvoice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfInvoiceOrdinal = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_ordinal");
          final int _cursorIndexOfIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_datetime");
          final int _cursorIndexOfSendDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "send_datetime");
          final int _cursorIndexOfFiscalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "fiscal_date");
          final int _cursorIndexOfBusinessUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_id");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfInvoiceType = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_type");
          final int _cursorIndexOfInvType = CursorUtil.getColumnIndexOrThrow(_cursor, "inv_type");
          final int _cursorIndexOfOperatorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_code");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfBusinessUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "business_unit_code");
          final int _cursorIndexOfSoftCode = CursorUtil.getColumnIndexOrThrow(_cursor, "soft_code");
          final int _cursorIndexOfCompanyPib = CursorUtil.getColumnIndexOrThrow(_cursor, "company_pib");
          final int _cursorIndexOfIsIssuerInVat = CursorUtil.getColumnIndexOrThrow(_cursor, "is_issuer_in_vat");
          final int _cursorIndexOfIkof = CursorUtil.getColumnIndexOrThrow(_cursor, "ikof");
          final int _cursorIndexOfIic = CursorUtil.getColumnIndexOrThrow(_cursor, "iic");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfSignedXml = CursorUtil.getColumnIndexOrThrow(_cursor, "signed_xml");
          final int _cursorIndexOfQrUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_url");
          final int _cursorIndexOfTotalPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price");
          final int _cursorIndexOfTotalVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_vat_amount");
          final int _cursorIndexOfTotalPriceWithoutVat = CursorUtil.getColumnIndexOrThrow(_cursor, "total_price_without_vat");
          final int _cursorIndexOfTotalDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "total_discount");
          final int _cursorIndexOfPaymentMethods = CursorUtil.getColumnIndexOrThrow(_cursor, "payment_methods");
          final int _cursorIndexOfSameTaxes = CursorUtil.getColumnIndexOrThrow(_cursor, "same_taxes");
          final int _cursorIndexOfApprovals = CursorUtil.getColumnIndexOrThrow(_cursor, "approvals");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_name");
          final int _cursorIndexOfCustomerIdNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_id_number");
          final int _cursorIndexOfCustomerIdentificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_identification_type");
          final int _cursorIndexOfCustomerSecondaryVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_secondary_vat_number");
          final int _cursorIndexOfCustomerTaxCardNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_tax_card_number");
          final int _cursorIndexOfCustomerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_address");
          final int _cursorIndexOfCustomerCity = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_city");
          final int _cursorIndexOfCustomerCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_country");
          final int _cursorIndexOfCustomerPostalCode = CursorUtil.getColumnIndexOrThrow(_cursor, "customer_postal_code");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
          final int _cursorIndexOfInvoiceSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_snapshot");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfSubseqDelivType = CursorUtil.getColumnIndexOrThrow(_cursor, "subseq_deliv_type");
          final int _cursorIndexOfPayDeadline = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_deadline");
          final int _cursorIndexOfTaxPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "tax_period");
          final int _cursorIndexOfSupplyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "supply_date");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfIicRef = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_ref");
          final int _cursorIndexOfIicRefs = CursorUtil.getColumnIndexOrThrow(_cursor, "iic_refs");
          final int _cursorIndexOfOriginalIssueDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "original_issue_datetime");
          final int _cursorIndexOfCorrectiveType = CursorUtil.getColumnIndexOrThrow(_cursor, "corrective_type");
          final int _cursorIndexOfTableId = CursorUtil.getColumnIndexOrThrow(_cursor, "table_id");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final int _cursorIndexOfReceiptPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_printed_at");
          // The whole result is held in memory at once, sized to the cursor's count.
          final List<OfflineInvoice> _result = new ArrayList<OfflineInvoice>(_cursor.getCount());
          // One entity per row until the cursor is exhausted.
          while (_cursor.moveToNext()) {
            final OfflineInvoice _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            final int _tmpInvoiceOrdinal;
            _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            final String _tmpIssueDatetime;
            _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            final String _tmpSendDatetime;
            _tmpSendDatetime = _cursor.getString(_cursorIndexOfSendDatetime);
            final String _tmpFiscalDate;
            _tmpFiscalDate = _cursor.getString(_cursorIndexOfFiscalDate);
            final int _tmpBusinessUnitId;
            _tmpBusinessUnitId = _cursor.getInt(_cursorIndexOfBusinessUnitId);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final String _tmpInvoiceType;
            _tmpInvoiceType = _cursor.getString(_cursorIndexOfInvoiceType);
            final String _tmpInvType;
            _tmpInvType = _cursor.getString(_cursorIndexOfInvType);
            final String _tmpOperatorCode;
            _tmpOperatorCode = _cursor.getString(_cursorIndexOfOperatorCode);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final String _tmpBusinessUnitCode;
            _tmpBusinessUnitCode = _cursor.getString(_cursorIndexOfBusinessUnitCode);
            final String _tmpSoftCode;
            _tmpSoftCode = _cursor.getString(_cursorIndexOfSoftCode);
            final String _tmpCompanyPib;
            _tmpCompanyPib = _cursor.getString(_cursorIndexOfCompanyPib);
            final boolean _tmpIsIssuerInVat;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsIssuerInVat);
            _tmpIsIssuerInVat = _tmp != 0;
            final String _tmpIkof;
            _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            final String _tmpIic;
            _tmpIic = _cursor.getString(_cursorIndexOfIic);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpSignedXml;
            _tmpSignedXml = _cursor.getString(_cursorIndexOfSignedXml);
            final String _tmpQrUrl;
            _tmpQrUrl = _cursor.getString(_cursorIndexOfQrUrl);
            final double _tmpTotalPrice;
            _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            final double _tmpTotalVatAmount;
            _tmpTotalVatAmount = _cursor.getDouble(_cursorIndexOfTotalVatAmount);
            final double _tmpTotalPriceWithoutVat;
            _tmpTotalPriceWithoutVat = _cursor.getDouble(_cursorIndexOfTotalPriceWithoutVat);
            final double _tmpTotalDiscount;
            _tmpTotalDiscount = _cursor.getDouble(_cursorIndexOfTotalDiscount);
            final String _tmpPaymentMethods;
            _tmpPaymentMethods = _cursor.getString(_cursorIndexOfPaymentMethods);
            final String _tmpSameTaxes;
            _tmpSameTaxes = _cursor.getString(_cursorIndexOfSameTaxes);
            final String _tmpApprovals;
            if (_cursor.isNull(_cursorIndexOfApprovals)) {
              _tmpApprovals = null;
            } else {
              _tmpApprovals = _cursor.getString(_cursorIndexOfApprovals);
            }
            final String _tmpCustomerName;
            if (_cursor.isNull(_cursorIndexOfCustomerName)) {
              _tmpCustomerName = null;
            } else {
              _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            }
            final String _tmpCustomerIdNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerIdNumber)) {
              _tmpCustomerIdNumber = null;
            } else {
              _tmpCustomerIdNumber = _cursor.getString(_cursorIndexOfCustomerIdNumber);
            }
            final String _tmpCustomerIdentificationType;
            if (_cursor.isNull(_cursorIndexOfCustomerIdentificationType)) {
              _tmpCustomerIdentificationType = null;
            } else {
              _tmpCustomerIdentificationType = _cursor.getString(_cursorIndexOfCustomerIdentificationType);
            }
            final String _tmpCustomerSecondaryVatNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerSecondaryVatNumber)) {
              _tmpCustomerSecondaryVatNumber = null;
            } else {
              _tmpCustomerSecondaryVatNumber = _cursor.getString(_cursorIndexOfCustomerSecondaryVatNumber);
            }
            final String _tmpCustomerTaxCardNumber;
            if (_cursor.isNull(_cursorIndexOfCustomerTaxCardNumber)) {
              _tmpCustomerTaxCardNumber = null;
            } else {
              _tmpCustomerTaxCardNumber = _cursor.getString(_cursorIndexOfCustomerTaxCardNumber);
            }
            final String _tmpCustomerAddress;
            if (_cursor.isNull(_cursorIndexOfCustomerAddress)) {
              _tmpCustomerAddress = null;
            } else {
              _tmpCustomerAddress = _cursor.getString(_cursorIndexOfCustomerAddress);
            }
            final String _tmpCustomerCity;
            if (_cursor.isNull(_cursorIndexOfCustomerCity)) {
              _tmpCustomerCity = null;
            } else {
              _tmpCustomerCity = _cursor.getString(_cursorIndexOfCustomerCity);
            }
            final String _tmpCustomerCountry;
            if (_cursor.isNull(_cursorIndexOfCustomerCountry)) {
              _tmpCustomerCountry = null;
            } else {
              _tmpCustomerCountry = _cursor.getString(_cursorIndexOfCustomerCountry);
            }
            final String _tmpCustomerPostalCode;
            if (_cursor.isNull(_cursorIndexOfCustomerPostalCode)) {
              _tmpCustomerPostalCode = null;
            } else {
              _tmpCustomerPostalCode = _cursor.getString(_cursorIndexOfCustomerPostalCode);
            }
            final Integer _tmpContactId;
            if (_cursor.isNull(_cursorIndexOfContactId)) {
              _tmpContactId = null;
            } else {
              _tmpContactId = _cursor.getInt(_cursorIndexOfContactId);
            }
            final String _tmpInvoiceSnapshot;
            if (_cursor.isNull(_cursorIndexOfInvoiceSnapshot)) {
              _tmpInvoiceSnapshot = null;
            } else {
              _tmpInvoiceSnapshot = _cursor.getString(_cursorIndexOfInvoiceSnapshot);
            }
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpSubseqDelivType;
            _tmpSubseqDelivType = _cursor.getString(_cursorIndexOfSubseqDelivType);
            final String _tmpPayDeadline;
            if (_cursor.isNull(_cursorIndexOfPayDeadline)) {
              _tmpPayDeadline = null;
            } else {
              _tmpPayDeadline = _cursor.getString(_cursorIndexOfPayDeadline);
            }
            final String _tmpTaxPeriod;
            if (_cursor.isNull(_cursorIndexOfTaxPeriod)) {
              _tmpTaxPeriod = null;
            } else {
              _tmpTaxPeriod = _cursor.getString(_cursorIndexOfTaxPeriod);
            }
            final String _tmpSupplyDate;
            if (_cursor.isNull(_cursorIndexOfSupplyDate)) {
              _tmpSupplyDate = null;
            } else {
              _tmpSupplyDate = _cursor.getString(_cursorIndexOfSupplyDate);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpIicRef;
            if (_cursor.isNull(_cursorIndexOfIicRef)) {
              _tmpIicRef = null;
            } else {
              _tmpIicRef = _cursor.getString(_cursorIndexOfIicRef);
            }
            final String _tmpIicRefs;
            if (_cursor.isNull(_cursorIndexOfIicRefs)) {
              _tmpIicRefs = null;
            } else {
              _tmpIicRefs = _cursor.getString(_cursorIndexOfIicRefs);
            }
            final String _tmpOriginalIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfOriginalIssueDatetime)) {
              _tmpOriginalIssueDatetime = null;
            } else {
              _tmpOriginalIssueDatetime = _cursor.getString(_cursorIndexOfOriginalIssueDatetime);
            }
            final String _tmpCorrectiveType;
            if (_cursor.isNull(_cursorIndexOfCorrectiveType)) {
              _tmpCorrectiveType = null;
            } else {
              _tmpCorrectiveType = _cursor.getString(_cursorIndexOfCorrectiveType);
            }
            final Integer _tmpTableId;
            if (_cursor.isNull(_cursorIndexOfTableId)) {
              _tmpTableId = null;
            } else {
              _tmpTableId = _cursor.getInt(_cursorIndexOfTableId);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpReceiptPrintedAt;
            if (_cursor.isNull(_cursorIndexOfReceiptPrintedAt)) {
              _tmpReceiptPrintedAt = null;
            } else {
              _tmpReceiptPrintedAt = _cursor.getLong(_cursorIndexOfReceiptPrintedAt);
            }
            // Positional constructor call.
            _item = new OfflineInvoice(_tmpId,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIssueDatetime,_tmpSendDatetime,_tmpFiscalDate,_tmpBusinessUnitId,_tmpPosTerminalId,_tmpInvoiceType,_tmpInvType,_tmpOperatorCode,_tmpTcrCode,_tmpBusinessUnitCode,_tmpSoftCode,_tmpCompanyPib,_tmpIsIssuerInVat,_tmpIkof,_tmpIic,_tmpFic,_tmpSignedXml,_tmpQrUrl,_tmpTotalPrice,_tmpTotalVatAmount,_tmpTotalPriceWithoutVat,_tmpTotalDiscount,_tmpPaymentMethods,_tmpSameTaxes,_tmpApprovals,_tmpCustomerName,_tmpCustomerIdNumber,_tmpCustomerIdentificationType,_tmpCustomerSecondaryVatNumber,_tmpCustomerTaxCardNumber,_tmpCustomerAddress,_tmpCustomerCity,_tmpCustomerCountry,_tmpCustomerPostalCode,_tmpContactId,_tmpInvoiceSnapshot,_tmpOperatorUserId,_tmpSchemaName,_tmpSubseqDelivType,_tmpPayDeadline,_tmpTaxPeriod,_tmpSupplyDate,_tmpNotes,_tmpIicRef,_tmpIicRefs,_tmpOriginalIssueDatetime,_tmpCorrectiveType,_tmpTableId,_tmpCreatedAt,_tmpUpdatedAt,_tmpReceiptPrintedAt);
            _result.add(_item);
          }
          // Empty list when the schema has no invoices.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads only the print time of one invoice. It completes with null in two cases: no such id, or
  // an id whose receipt_printed_at is still NULL.
  @Override
  public Object getReceiptPrintedAt(final long id,
      final Continuation<? super Long> $completion) {
    // Selects a single column, so the cursor is read by position 0 instead of by name.
    final String _sql = "SELECT receipt_printed_at FROM offline_invoices WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Plain read outside a transaction, cancellable like the other queries.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            // A row exists but the column is NULL, so the result is null. That is exactly the
            // state markReceiptPrinted's IS NULL guard will still write over.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getLong(0);
            }
          } else {
            // No row with this id also gives null, so the two cases cannot be told apart from the
            // result; getById distinguishes them.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and pooled query freed in finally.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports that this DAO needs no Room type converters. Every field maps to a text, integer or
  // real column, either directly or through the 1/0 boolean encoding.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
