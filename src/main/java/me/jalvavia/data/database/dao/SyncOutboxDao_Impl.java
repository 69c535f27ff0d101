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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import me.jalvavia.data.database.entity.SyncOutbox;

/**
 * Room implementation of SyncOutboxDao over the sync_outbox table. Writes run in their own transaction
 * through Room's transaction dispatcher; reads map rows to SyncOutbox by column name, and the export and
 * status-count projections by their fixed column positions.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncOutboxDao_Impl implements SyncOutboxDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncOutbox> __insertionAdapterOfSyncOutbox;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateResult;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTransientFailure;

  private final SharedSQLiteStatement __preparedStmtOfResurrectAuthRejected;

  private final SharedSQLiteStatement __preparedStmtOfRecoverStale;

  private final SharedSQLiteStatement __preparedStmtOfManualRetry;

  private final SharedSQLiteStatement __preparedStmtOfMarkCode44RetryPending;

  private final SharedSQLiteStatement __preparedStmtOfCleanupOld;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public SyncOutboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncOutbox = new EntityInsertionAdapter<SyncOutbox>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `sync_outbox` (`id`,`entity_type`,`entity_id`,`schema_name`,`status`,`fic`,`fcdc`,`error_message`,`error_code`,`attempts`,`last_attempt_at`,`rejection_source`,`offline_idempotency_key`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncOutbox entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getEntityType());
        statement.bindLong(3, entity.getEntityId());
        statement.bindString(4, entity.getSchemaName());
        statement.bindString(5, entity.getStatus());
        if (entity.getFic() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getFic());
        }
        if (entity.getFcdc() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFcdc());
        }
        if (entity.getErrorMessage() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getErrorMessage());
        }
        if (entity.getErrorCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getErrorCode());
        }
        statement.bindLong(10, entity.getAttempts());
        if (entity.getLastAttemptAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLastAttemptAt());
        }
        if (entity.getRejectionSource() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRejectionSource());
        }
        if (entity.getOfflineIdempotencyKey() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getOfflineIdempotencyKey());
        }
        statement.bindLong(14, entity.getCreatedAt());
        statement.bindLong(15, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sync_outbox SET status = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateResult = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sync_outbox SET status = ?, error_message = ?, error_code = ?, rejection_source = ?, fic = ?, attempts = attempts + 1, last_attempt_at = ?, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTransientFailure = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE sync_outbox SET status = ?, error_message = ?, attempts = attempts + 1, updated_at = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResurrectAuthRejected = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
            + "        UPDATE sync_outbox\n"
            + "        SET status = 'pending',\n"
            + "            attempts = 0,\n"
            + "            error_message = NULL,\n"
            + "            error_code = NULL,\n"
            + "            rejection_source = NULL,\n"
            + "            updated_at = ?\n"
            + "        WHERE schema_name = ?\n"
            + "          AND status = 'rejected'\n"
            + "          AND error_code = 'COMPUTER_META_MISMATCH'\n"
            + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfRecoverStale = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
            + "        UPDATE sync_outbox\n"
            + "        SET status = 'awaiting_fic',\n"
            + "            error_message = COALESCE(error_message, 'stalled_in_flight_recovered'),\n"
            + "            updated_at = ?\n"
            + "        WHERE status = 'syncing'\n"
            + "          AND created_at < ?\n"
            + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfManualRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
            + "        UPDATE sync_outbox\n"
            + "        SET status = 'failed',\n"
            + "            attempts = attempts + 1,\n"
            + "            updated_at = ?\n"
            + "        WHERE id = ? AND status = 'rejected'\n"
            + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkCode44RetryPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
            + "        UPDATE sync_outbox\n"
            + "        SET status = 'awaiting_fic',\n"
            + "            error_code = 'code44_retry',\n"
            + "            last_attempt_at = ?,\n"
            + "            updated_at = ?\n"
            + "        WHERE id = ?\n"
            + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfCleanupOld = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sync_outbox WHERE (status = 'synced' AND updated_at < ?) OR (status = 'rejected' AND updated_at < ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sync_outbox WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final SyncOutbox entry,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfSyncOutbox.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPendingEntries(final String schemaName, final int limit,
      final Continuation<? super List<SyncOutbox>> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE schema_name = ? AND status IN ('pending', 'failed') ORDER BY created_at ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutbox>>() {
      @Override
      @NonNull
      public List<SyncOutbox> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfFcdc = CursorUtil.getColumnIndexOrThrow(_cursor, "fcdc");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfRejectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "rejection_source");
          final int _cursorIndexOfOfflineIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_idempotency_key");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<SyncOutbox> _result = new ArrayList<SyncOutbox>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutbox _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpFcdc;
            if (_cursor.isNull(_cursorIndexOfFcdc)) {
              _tmpFcdc = null;
            } else {
              _tmpFcdc = _cursor.getString(_cursorIndexOfFcdc);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpRejectionSource;
            if (_cursor.isNull(_cursorIndexOfRejectionSource)) {
              _tmpRejectionSource = null;
            } else {
              _tmpRejectionSource = _cursor.getString(_cursorIndexOfRejectionSource);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new SyncOutbox(_tmpId,_tmpEntityType,_tmpEntityId,_tmpSchemaName,_tmpStatus,_tmpFic,_tmpFcdc,_tmpErrorMessage,_tmpErrorCode,_tmpAttempts,_tmpLastAttemptAt,_tmpRejectionSource,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object updateStatus(final long id, final String status, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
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
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateResult(final long id, final String status, final String fic, final String errorMessage, final String errorCode, final String rejectionSource, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateResult.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 3;
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorCode);
        }
        _argIndex = 4;
        if (rejectionSource == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, rejectionSource);
        }
        _argIndex = 5;
        if (fic == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fic);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 8;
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
          __preparedStmtOfUpdateResult.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateTransientFailure(final long id, final String status, final String errorMessage, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTransientFailure.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 4;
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
          __preparedStmtOfUpdateTransientFailure.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object countUnsynced(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_outbox WHERE schema_name = ? AND status IN ('pending', 'syncing', 'failed')";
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
  public Object countAwaitingFic(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_outbox WHERE schema_name = ? AND fic IS NULL AND status = 'awaiting_fic'";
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
  public Object getRejected(final String schemaName,
      final Continuation<? super List<SyncOutbox>> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE schema_name = ? AND status = 'rejected' ORDER BY updated_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutbox>>() {
      @Override
      @NonNull
      public List<SyncOutbox> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfFcdc = CursorUtil.getColumnIndexOrThrow(_cursor, "fcdc");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfRejectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "rejection_source");
          final int _cursorIndexOfOfflineIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_idempotency_key");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<SyncOutbox> _result = new ArrayList<SyncOutbox>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutbox _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpFcdc;
            if (_cursor.isNull(_cursorIndexOfFcdc)) {
              _tmpFcdc = null;
            } else {
              _tmpFcdc = _cursor.getString(_cursorIndexOfFcdc);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpRejectionSource;
            if (_cursor.isNull(_cursorIndexOfRejectionSource)) {
              _tmpRejectionSource = null;
            } else {
              _tmpRejectionSource = _cursor.getString(_cursorIndexOfRejectionSource);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new SyncOutbox(_tmpId,_tmpEntityType,_tmpEntityId,_tmpSchemaName,_tmpStatus,_tmpFic,_tmpFcdc,_tmpErrorMessage,_tmpErrorCode,_tmpAttempts,_tmpLastAttemptAt,_tmpRejectionSource,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object countRejected(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM sync_outbox WHERE schema_name = ? AND status = 'rejected'";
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
  public Object countUnsyncedInvoicesUnderTcr(final String schemaName, final String tcrCode,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox o\n"
          + "        JOIN offline_invoices i ON i.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "          AND o.entity_type = 'invoice'\n"
          + "          AND (? IS NULL OR i.tcr_code = ?)\n"
          + "          AND o.status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    if (tcrCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tcrCode);
    }
    _argIndex = 3;
    if (tcrCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tcrCode);
    }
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
  public Object countUnsyncedDeposits(final String schemaName,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox\n"
          + "        WHERE schema_name = ?\n"
          + "          AND entity_type = 'cash_deposit'\n"
          + "          AND status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')\n"
          + "        ";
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
  public Object countUnsyncedDepositsForDate(final String schemaName, final String fiscalDate,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox\n"
          + "        WHERE schema_name = ?\n"
          + "          AND entity_type = 'cash_deposit'\n"
          + "          AND status IN ('pending', 'syncing', 'failed', 'rejected', 'awaiting_fic')\n"
          + "          AND date(created_at / 1000, 'unixepoch', 'localtime') = ?\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindString(_argIndex, fiscalDate);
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
  public Object countUnsyncedInitialDepositsForHold(final String schemaName, final int posTerminalId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox o\n"
          + "        JOIN offline_cash_deposits d ON d.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "          AND o.entity_type = 'cash_deposit'\n"
          + "          AND d.operation = 'INITIAL'\n"
          + "          AND d.pos_terminal_id = ?\n"
          + "          AND o.status NOT IN ('synced', 'rejected')\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindLong(_argIndex, posTerminalId);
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
  public Object countBlockingDepositsForOtherTerminal(final String schemaName, final int targetTerminalId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox o\n"
          + "        JOIN offline_cash_deposits d ON d.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "          AND o.entity_type = 'cash_deposit'\n"
          + "          AND d.pos_terminal_id <> ?\n"
          + "          AND o.status IN ('pending', 'syncing', 'failed', 'rejected')\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindLong(_argIndex, targetTerminalId);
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
  public Object countBlockingInvoicesUnderOtherTcr(final String schemaName, final String targetFiscalCode,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox o\n"
          + "        JOIN offline_invoices i ON i.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "          AND o.entity_type = 'invoice'\n"
          + "          AND i.tcr_code <> ?\n"
          + "          AND o.status IN ('pending', 'syncing', 'failed')\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindString(_argIndex, targetFiscalCode);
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
  public Object countBlockingAwaitingFicInvoicesUnderOtherTcr(final String schemaName, final String targetFiscalCode,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
          + "        SELECT COUNT(*) FROM sync_outbox o\n"
          + "        JOIN offline_invoices i ON i.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "          AND o.entity_type = 'invoice'\n"
          + "          AND i.tcr_code <> ?\n"
          + "          AND o.status = 'awaiting_fic'\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindString(_argIndex, targetFiscalCode);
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
  public Object getById(final long id,
      final Continuation<? super SyncOutbox> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncOutbox>() {
      @Override
      @Nullable
      public SyncOutbox call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfFcdc = CursorUtil.getColumnIndexOrThrow(_cursor, "fcdc");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfRejectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "rejection_source");
          final int _cursorIndexOfOfflineIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_idempotency_key");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final SyncOutbox _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpFcdc;
            if (_cursor.isNull(_cursorIndexOfFcdc)) {
              _tmpFcdc = null;
            } else {
              _tmpFcdc = _cursor.getString(_cursorIndexOfFcdc);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpRejectionSource;
            if (_cursor.isNull(_cursorIndexOfRejectionSource)) {
              _tmpRejectionSource = null;
            } else {
              _tmpRejectionSource = _cursor.getString(_cursorIndexOfRejectionSource);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new SyncOutbox(_tmpId,_tmpEntityType,_tmpEntityId,_tmpSchemaName,_tmpStatus,_tmpFic,_tmpFcdc,_tmpErrorMessage,_tmpErrorCode,_tmpAttempts,_tmpLastAttemptAt,_tmpRejectionSource,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object getAwaitingFic(final String schemaName,
      final Continuation<? super List<SyncOutbox>> $completion) {
    final String _sql = "SELECT * FROM sync_outbox WHERE schema_name = ? AND status = 'awaiting_fic' ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutbox>>() {
      @Override
      @NonNull
      public List<SyncOutbox> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfFcdc = CursorUtil.getColumnIndexOrThrow(_cursor, "fcdc");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfRejectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "rejection_source");
          final int _cursorIndexOfOfflineIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_idempotency_key");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<SyncOutbox> _result = new ArrayList<SyncOutbox>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutbox _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpFcdc;
            if (_cursor.isNull(_cursorIndexOfFcdc)) {
              _tmpFcdc = null;
            } else {
              _tmpFcdc = _cursor.getString(_cursorIndexOfFcdc);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpRejectionSource;
            if (_cursor.isNull(_cursorIndexOfRejectionSource)) {
              _tmpRejectionSource = null;
            } else {
              _tmpRejectionSource = _cursor.getString(_cursorIndexOfRejectionSource);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new SyncOutbox(_tmpId,_tmpEntityType,_tmpEntityId,_tmpSchemaName,_tmpStatus,_tmpFic,_tmpFcdc,_tmpErrorMessage,_tmpErrorCode,_tmpAttempts,_tmpLastAttemptAt,_tmpRejectionSource,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object getByEntityTypeAndId(final String entityType, final long entityId,
      final Continuation<? super SyncOutbox> $completion) {
    final String _sql = "\n"
          + "        SELECT * FROM sync_outbox\n"
          + "        WHERE entity_type = ? AND entity_id = ?\n"
          + "        ORDER BY created_at DESC\n"
          + "        LIMIT 1\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entityType);
    _argIndex = 2;
    _statement.bindLong(_argIndex, entityId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncOutbox>() {
      @Override
      @Nullable
      public SyncOutbox call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_type");
          final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entity_id");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfFic = CursorUtil.getColumnIndexOrThrow(_cursor, "fic");
          final int _cursorIndexOfFcdc = CursorUtil.getColumnIndexOrThrow(_cursor, "fcdc");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "error_message");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "error_code");
          final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_attempt_at");
          final int _cursorIndexOfRejectionSource = CursorUtil.getColumnIndexOrThrow(_cursor, "rejection_source");
          final int _cursorIndexOfOfflineIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_idempotency_key");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final SyncOutbox _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpFcdc;
            if (_cursor.isNull(_cursorIndexOfFcdc)) {
              _tmpFcdc = null;
            } else {
              _tmpFcdc = _cursor.getString(_cursorIndexOfFcdc);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final int _tmpAttempts;
            _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpRejectionSource;
            if (_cursor.isNull(_cursorIndexOfRejectionSource)) {
              _tmpRejectionSource = null;
            } else {
              _tmpRejectionSource = _cursor.getString(_cursorIndexOfRejectionSource);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new SyncOutbox(_tmpId,_tmpEntityType,_tmpEntityId,_tmpSchemaName,_tmpStatus,_tmpFic,_tmpFcdc,_tmpErrorMessage,_tmpErrorCode,_tmpAttempts,_tmpLastAttemptAt,_tmpRejectionSource,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object resurrectAuthRejected(final String schemaName, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResurrectAuthRejected.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindString(_argIndex, schemaName);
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
          __preparedStmtOfResurrectAuthRejected.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllForExport(final String schemaName,
      final Continuation<? super List<SyncOutboxDao.OutboxRowExport>> $completion) {
    final String _sql = "\n"
          + "        SELECT o.id AS outboxId,\n"
          + "               o.entity_type AS entityType,\n"
          + "               o.entity_id AS entityId,\n"
          + "               o.status AS status,\n"
          + "               o.fic AS fic,\n"
          + "               o.error_code AS errorCode,\n"
          + "               o.error_message AS errorMessage,\n"
          + "               o.attempts AS attempts,\n"
          + "               o.offline_idempotency_key AS offlineIdempotencyKey,\n"
          + "               o.created_at AS createdAt,\n"
          + "               o.last_attempt_at AS lastAttemptAt,\n"
          + "               i.issue_datetime AS issueDatetime,\n"
          + "               i.invoice_number AS invoiceNumber,\n"
          + "               i.invoice_ordinal AS invoiceOrdinal,\n"
          + "               i.ikof AS ikof,\n"
          + "               i.total_price AS totalPrice\n"
          + "        FROM sync_outbox o\n"
          + "        LEFT JOIN offline_invoices i ON o.entity_type = 'invoice' AND i.id = o.entity_id\n"
          + "        WHERE o.schema_name = ?\n"
          + "        ORDER BY o.created_at DESC\n"
          + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutboxDao.OutboxRowExport>>() {
      @Override
      @NonNull
      public List<SyncOutboxDao.OutboxRowExport> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOutboxId = 0;
          final int _cursorIndexOfEntityType = 1;
          final int _cursorIndexOfEntityId = 2;
          final int _cursorIndexOfStatus = 3;
          final int _cursorIndexOfFic = 4;
          final int _cursorIndexOfErrorCode = 5;
          final int _cursorIndexOfErrorMessage = 6;
          final int _cursorIndexOfAttempts = 7;
          final int _cursorIndexOfOfflineIdempotencyKey = 8;
          final int _cursorIndexOfCreatedAt = 9;
          final int _cursorIndexOfLastAttemptAt = 10;
          final int _cursorIndexOfIssueDatetime = 11;
          final int _cursorIndexOfInvoiceNumber = 12;
          final int _cursorIndexOfInvoiceOrdinal = 13;
          final int _cursorIndexOfIkof = 14;
          final int _cursorIndexOfTotalPrice = 15;
          final List<SyncOutboxDao.OutboxRowExport> _result = new ArrayList<SyncOutboxDao.OutboxRowExport>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutboxDao.OutboxRowExport _item;
            final long _tmpOutboxId;
            _tmpOutboxId = _cursor.getLong(_cursorIndexOfOutboxId);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpEntityId;
            _tmpEntityId = _cursor.getLong(_cursorIndexOfEntityId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpFic;
            if (_cursor.isNull(_cursorIndexOfFic)) {
              _tmpFic = null;
            } else {
              _tmpFic = _cursor.getString(_cursorIndexOfFic);
            }
            final String _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Integer _tmpAttempts;
            if (_cursor.isNull(_cursorIndexOfAttempts)) {
              _tmpAttempts = null;
            } else {
              _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
            }
            final String _tmpOfflineIdempotencyKey;
            if (_cursor.isNull(_cursorIndexOfOfflineIdempotencyKey)) {
              _tmpOfflineIdempotencyKey = null;
            } else {
              _tmpOfflineIdempotencyKey = _cursor.getString(_cursorIndexOfOfflineIdempotencyKey);
            }
            final Long _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Long _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getLong(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpIssueDatetime;
            if (_cursor.isNull(_cursorIndexOfIssueDatetime)) {
              _tmpIssueDatetime = null;
            } else {
              _tmpIssueDatetime = _cursor.getString(_cursorIndexOfIssueDatetime);
            }
            final String _tmpInvoiceNumber;
            if (_cursor.isNull(_cursorIndexOfInvoiceNumber)) {
              _tmpInvoiceNumber = null;
            } else {
              _tmpInvoiceNumber = _cursor.getString(_cursorIndexOfInvoiceNumber);
            }
            final Integer _tmpInvoiceOrdinal;
            if (_cursor.isNull(_cursorIndexOfInvoiceOrdinal)) {
              _tmpInvoiceOrdinal = null;
            } else {
              _tmpInvoiceOrdinal = _cursor.getInt(_cursorIndexOfInvoiceOrdinal);
            }
            final String _tmpIkof;
            if (_cursor.isNull(_cursorIndexOfIkof)) {
              _tmpIkof = null;
            } else {
              _tmpIkof = _cursor.getString(_cursorIndexOfIkof);
            }
            final Double _tmpTotalPrice;
            if (_cursor.isNull(_cursorIndexOfTotalPrice)) {
              _tmpTotalPrice = null;
            } else {
              _tmpTotalPrice = _cursor.getDouble(_cursorIndexOfTotalPrice);
            }
            _item = new SyncOutboxDao.OutboxRowExport(_tmpOutboxId,_tmpEntityType,_tmpEntityId,_tmpStatus,_tmpFic,_tmpErrorCode,_tmpErrorMessage,_tmpAttempts,_tmpOfflineIdempotencyKey,_tmpCreatedAt,_tmpLastAttemptAt,_tmpIssueDatetime,_tmpInvoiceNumber,_tmpInvoiceOrdinal,_tmpIkof,_tmpTotalPrice);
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
  public Object updateStatusBatch(final List<Long> ids, final String status, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("\n"
          + "        UPDATE sync_outbox\n"
          + "        SET status = ?,\n"
          + "            updated_at = ?\n"
          + "        WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")\n"
          + "        ");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex++;
        _stmt.bindLong(_argIndex, now);
        _argIndex++;
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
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
  public Object manualRetry(final long id, final long now,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfManualRetry.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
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
          __preparedStmtOfManualRetry.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markCode44RetryPending(final long id, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkCode44RetryPending.acquire();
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
          __preparedStmtOfMarkCode44RetryPending.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object cleanupOld(final long retentionCutoff, final long rejectedCutoff,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupOld.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, retentionCutoff);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rejectedCutoff);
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

  @Override
  public Object deleteById(final long id,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getStatusCounts(final String schemaName,
      final Continuation<? super List<SyncOutboxDao.StatusCount>> $completion) {
    final String _sql = "SELECT status, COUNT(*) as count FROM sync_outbox WHERE schema_name = ? GROUP BY status";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutboxDao.StatusCount>>() {
      @Override
      @NonNull
      public List<SyncOutboxDao.StatusCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStatus = 0;
          final int _cursorIndexOfCount = 1;
          final List<SyncOutboxDao.StatusCount> _result = new ArrayList<SyncOutboxDao.StatusCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutboxDao.StatusCount _item;
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final int _tmpCount;
            _tmpCount = _cursor.getInt(_cursorIndexOfCount);
            _item = new SyncOutboxDao.StatusCount(_tmpStatus,_tmpCount);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
