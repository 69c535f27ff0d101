package me.jalvavia.data.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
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
import kotlinx.coroutines.flow.Flow;

import me.jalvavia.data.database.entity.PrintQueueEntry;

/**
 * Room implementation of PrintQueueDao over the print_queue table. Each guarded status transition is one
 * shared statement run in its own transaction; the observe queries are Flows that re-run when print_queue
 * changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PrintQueueDao_Impl implements PrintQueueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PrintQueueEntry> __insertionAdapterOfPrintQueueEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByInvoiceNumber;

  private final SharedSQLiteStatement __preparedStmtOfReleaseClaimed;

  private final SharedSQLiteStatement __preparedStmtOfReleaseBlocked;

  private final SharedSQLiteStatement __preparedStmtOfDismiss;

  private final SharedSQLiteStatement __preparedStmtOfReassertClaim;

  private final SharedSQLiteStatement __preparedStmtOfMarkPrinted;

  private final SharedSQLiteStatement __preparedStmtOfMarkAttemptFailed;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePdfPath;

  private final SharedSQLiteStatement __preparedStmtOfExpireStalePending;

  private final SharedSQLiteStatement __preparedStmtOfManualRetry;

  private final SharedSQLiteStatement __preparedStmtOfRecoverStale;

  private final SharedSQLiteStatement __preparedStmtOfClaimPending;

  private final SharedSQLiteStatement __preparedStmtOfClaimIfIdle;

  private final SharedSQLiteStatement __preparedStmtOfCleanupTerminal;

  private final SharedSQLiteStatement __preparedStmtOfCleanupOld;

  public PrintQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrintQueueEntry = new EntityInsertionAdapter<PrintQueueEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `print_queue` (`id`,`invoice_number`,`schema_name`,`receipt_json`,`pdf_path`,`status`,`attempts`,`last_error`,`last_attempt_at`,`started_at`,`printed_at`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PrintQueueEntry entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getInvoiceNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getInvoiceNumber());
        }
        statement.bindString(3, entity.getSchemaName());
        statement.bindString(4, entity.getReceiptJson());
        if (entity.getPdfPath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPdfPath());
        }
        statement.bindString(6, entity.getStatus());
        statement.bindLong(7, entity.getAttempts());
        if (entity.getLastError() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLastError());
        }
        if (entity.getLastAttemptAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getLastAttemptAt());
        }
        if (entity.getStartedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getStartedAt());
        }
        if (entity.getPrintedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getPrintedAt());
        }
        statement.bindLong(12, entity.getCreatedAt());
        statement.bindLong(13, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteByInvoiceNumber = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM print_queue WHERE schema_name = ? AND invoice_number = ? AND status = 'pending'";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseClaimed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'pending', started_at = NULL, last_error = ?, updated_at = ? WHERE id = ? AND status = 'printing'";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseBlocked = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'pending', started_at = NULL, last_error = ?, updated_at = ? WHERE id = ? AND status = 'printing'";
        return _query;
      }
    };
    this.__preparedStmtOfDismiss = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'dismissed', started_at = NULL, updated_at = ? WHERE id = ? AND status IN ('printing', 'failed', 'triggered', 'unverified')";
        return _query;
      }
    };
    this.__preparedStmtOfReassertClaim = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'printing', updated_at = ? WHERE id = ? AND status = 'printing' AND started_at IS NOT NULL";
        return _query;
      }
    };
    this.__preparedStmtOfMarkPrinted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'printed', printed_at = ?, updated_at = ? WHERE id = ? AND status = 'printing' AND started_at IS NOT NULL";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAttemptFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = ?, attempts = attempts + 1, last_error = ?, last_attempt_at = ?, started_at = NULL, updated_at = ? WHERE id = ? AND status = 'printing'";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePdfPath = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET pdf_path = ?, updated_at = ? WHERE id = ? AND status = 'pending' AND attempts = 0 AND last_attempt_at IS NULL AND last_error IS NULL AND started_at IS NULL AND printed_at IS NULL AND pdf_path IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfExpireStalePending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'expired', last_error = ?, started_at = NULL,     updated_at = MAX(updated_at, ?) + 1 WHERE schema_name = ? AND status = 'pending' AND attempts = 0 AND (created_at < ? OR (last_attempt_at IS NOT NULL AND last_attempt_at < ?)      OR ? < created_at OR (? < last_attempt_at AND last_attempt_at IS NOT NULL))";
        return _query;
      }
    };
    this.__preparedStmtOfManualRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'pending', started_at = ?, attempts = 0, last_error = NULL, updated_at = ? WHERE id = ? AND status IN ('failed', 'triggered', 'unverified')";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverStale = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'pending', started_at = NULL, updated_at = ? WHERE status = 'printing' AND started_at IS NOT NULL AND started_at < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClaimPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'printing', started_at = ?, updated_at = ? WHERE id = ? AND status = 'pending' AND printed_at IS NULL AND (pdf_path IS NULL OR started_at IS NOT NULL)";
        return _query;
      }
    };
    this.__preparedStmtOfClaimIfIdle = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE print_queue SET status = 'printing', attempts = 0, started_at = ?, updated_at = ? WHERE id = ? AND status IN ('pending', 'failed', 'expired') AND started_at IS NULL AND printed_at IS NULL AND pdf_path IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfCleanupTerminal = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM print_queue WHERE (status = 'printed' AND printed_at < ?) OR (status = 'dismissed' AND updated_at < ?)";
        return _query;
      }
    };
    this.__preparedStmtOfCleanupOld = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM print_queue WHERE created_at < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PrintQueueEntry entry,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPrintQueueEntry.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByInvoiceNumber(final String invoiceNumber, final String schemaName,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByInvoiceNumber.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, schemaName);
        _argIndex = 2;
        _stmt.bindString(_argIndex, invoiceNumber);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByInvoiceNumber.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getRetryable(final String schemaName, final int limit, final long afterCreatedAt, final long afterId,
      final Continuation<? super List<PrintQueueEntry>> $completion) {
    final String _sql = "SELECT * FROM print_queue WHERE schema_name = ? AND status = 'pending' AND invoice_number IS NOT NULL AND (created_at > ? OR (created_at = ? AND id > ?)) ORDER BY created_at ASC, id ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 3;
    _statement.bindLong(_argIndex, afterCreatedAt);
    _argIndex = 4;
    _statement.bindLong(_argIndex, afterId);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PrintQueueEntry>>() {
      @Override
      @NonNull
      public List<PrintQueueEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<PrintQueueEntry> _result = new ArrayList<PrintQueueEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintQueueEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id,
      final Continuation<? super PrintQueueEntry> $completion) {
    final String _sql = "SELECT * FROM print_queue WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PrintQueueEntry>() {
      @Override
      @Nullable
      public PrintQueueEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final PrintQueueEntry _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<PrintQueueEntry> observeById(final long id) {
    final String _sql = "SELECT * FROM print_queue WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"print_queue"}, new Callable<PrintQueueEntry>() {
      @Override
      @Nullable
      public PrintQueueEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final PrintQueueEntry _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<PrintQueueEntry>> observeUnprinted(final String schemaName, final long since) {
    final String _sql = "SELECT * FROM print_queue WHERE schema_name = ? AND status IN ('failed', 'triggered', 'unverified') AND invoice_number IS NOT NULL AND created_at >= ? ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindLong(_argIndex, since);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"print_queue"}, new Callable<List<PrintQueueEntry>>() {
      @Override
      @NonNull
      public List<PrintQueueEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<PrintQueueEntry> _result = new ArrayList<PrintQueueEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintQueueEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<PrintQueueEntry>> observeAll(final String schemaName) {
    final String _sql = "SELECT * FROM print_queue WHERE schema_name = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"print_queue"}, new Callable<List<PrintQueueEntry>>() {
      @Override
      @NonNull
      public List<PrintQueueEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<PrintQueueEntry> _result = new ArrayList<PrintQueueEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintQueueEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object countPending(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM print_queue WHERE schema_name = ? AND status = 'pending'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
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

  @Override
  public Object releaseClaimed(final long id, final String error, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseClaimed.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, error);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseClaimed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object releaseBlocked(final long id, final String error, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseBlocked.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, error);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseBlocked.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object dismiss(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDismiss.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDismiss.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object reassertClaim(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReassertClaim.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReassertClaim.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markPrinted(final long id, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPrinted.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkPrinted.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markAttemptFailed(final long id, final String status, final String error, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAttemptFailed.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, error);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAttemptFailed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updatePdfPath(final long id, final String pdfPath, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePdfPath.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, pdfPath);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePdfPath.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object expireStalePending(final String schemaName, final long cutoff, final String reason, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpireStalePending.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, reason);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindString(_argIndex, schemaName);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, cutoff);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, cutoff);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, now);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfExpireStalePending.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object manualRetry(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfManualRetry.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfManualRetry.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getStaleClaims(final long staleCutoff,
      final Continuation<? super List<PrintQueueEntry>> $completion) {
    final String _sql = "SELECT * FROM print_queue WHERE status = 'printing' AND started_at IS NOT NULL AND started_at < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, staleCutoff);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PrintQueueEntry>>() {
      @Override
      @NonNull
      public List<PrintQueueEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfInvoiceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice_number");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_json");
          final int _cursorIndexOfPdfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "pdf_path");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "last_error");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "started_at");
          final int _cursorIndexOfPrintedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "printed_at");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<PrintQueueEntry> _result = new ArrayList<PrintQueueEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PrintQueueEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpReceiptJson;
            _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
            final String _tmpPdfPath;
            if (_cursor.isNull(_cursorIndexOfPdfPath)) {
              _tmpPdfPath = null;
            } else {
              _tmpPdfPath = _cursor.getString(_cursorIndexOfPdfPath);
            }
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final String _tmpLastError;
            if (_cursor.isNull(_cursorIndexOfLastError)) {
              _tmpLastError = null;
            } else {
              _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final Long _tmpStartedAt;
            if (_cursor.isNull(_cursorIndexOfStartedAt)) {
              _tmpStartedAt = null;
            } else {
              _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            }
            final Long _tmpPrintedAt;
            if (_cursor.isNull(_cursorIndexOfPrintedAt)) {
              _tmpPrintedAt = null;
            } else {
              _tmpPrintedAt = _cursor.getLong(_cursorIndexOfPrintedAt);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new PrintQueueEntry(_tmpId,_tmpInvoiceNumber,_tmpSchemaName,_tmpReceiptJson,_tmpPdfPath,_tmpStatus,_tmpAttempts,_tmpLastError,_tmpLastAttemptAt,_tmpStartedAt,_tmpPrintedAt,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object recoverStale(final long staleCutoff, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverStale.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, staleCutoff);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRecoverStale.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object claimPending(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimPending.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimPending.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object claimIfIdle(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClaimIfIdle.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClaimIfIdle.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object countOutstanding(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM print_queue WHERE schema_name = ? AND status IN ('failed', 'triggered', 'unverified') AND invoice_number IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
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

  @Override
  public Object cleanupTerminal(final long retentionCutoff,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupTerminal.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, retentionCutoff);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, retentionCutoff);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCleanupTerminal.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object cleanupOld(final long retentionCutoff,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupOld.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, retentionCutoff);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCleanupOld.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
