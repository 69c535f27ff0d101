/*
 * Stores, looks up, counts and removes cash deposit records in the offline_cash_deposits table by
 * mapping OfflineCashDeposit objects to and from its ten columns. Each method is the Java side of
 * a Kotlin suspend function: it wraps its SQL in a Callable and hands it to CoroutinesRoom.execute
 * with the caller's continuation. Writes run inside an explicit transaction, and reads build
 * objects column by column from a cursor. All methods share one RoomDatabase plus two
 * prepared-statement holders made once in the constructor. Every statement or cursor taken for a
 * call is closed or released in a finally block, so a failing query does not leak it.
 */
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

import kotlin.coroutines.Continuation;

import me.jalvavia.data.database.entity.OfflineCashDeposit;

/**
 * Implements OfflineCashDepositDao against one RoomDatabase; every query method returns Object,
 * which under the Kotlin coroutine convention is either the result or a suspension marker resolved
 * later through the continuation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineCashDepositDao_Impl implements OfflineCashDepositDao {
  // Database that every method queries; it also supplies the transaction calls used by the two
  // write methods.
  private final RoomDatabase db;

  // Builds and binds the INSERT statement for one entity; created once in the constructor and
  // reused by every insert call.
  private final EntityInsertionAdapter<OfflineCashDeposit> insertionAdapter;

  // Holds the compiled DELETE statement so repeated deleteById calls reuse it; each call must pair
  // acquire with release.
  private final SharedSQLiteStatement deleteByIdStatement;

  // Needs the database before anything else, because both statement holders are bound to it here.
  public OfflineCashDepositDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Anonymous subclass that supplies the SQL text and the order in which entity fields fill its
    // placeholders.
    this.insertionAdapter = new EntityInsertionAdapter<OfflineCashDeposit>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, which for an integer primary key lets SQLite
        // choose the row id. OR ABORT means a constraint conflict, such as a duplicate unique
        // value, fails the statement with an exception instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `offline_cash_deposits` (`id`,`request_uuid`,`operation`,`amount`,`pos_terminal_id`,`operator_user_id`,`change_datetime`,`schema_name`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      // Fills the ten placeholders in the same order as the column list in createQuery. Adding or
      // reordering a column requires changing both places together, or values land in the wrong
      // columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineCashDeposit entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getRequestUuid());
        statement.bindString(3, entity.getOperation());
        // The amount is stored as a floating-point double, so it carries binary rounding, for
        // example 0.1 + 0.2 is not exactly 0.3.
        statement.bindDouble(4, entity.getAmount());
        statement.bindLong(5, entity.getPosTerminalId());
        statement.bindLong(6, entity.getOperatorUserId());
        statement.bindString(7, entity.getChangeDatetime());
        statement.bindString(8, entity.getSchemaName());
        statement.bindLong(9, entity.getCreatedAt());
        statement.bindLong(10, entity.getUpdatedAt());
      }
    };
    // Parameterised by id so one compiled statement serves every deleteById call.
    this.deleteByIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cash_deposits WHERE id = ?";
        return _query;
      }
    };
  }

  // The second argument, true, asks CoroutinesRoom to run the callable in a transaction context.
  // The id returned is the new row id, or the supplied id when it is non-zero.
  @Override
  public Object insert(final OfflineCashDeposit deposit, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The explicit transaction ensures that a thrown insert never reaches
        // setTransactionSuccessful, so endTransaction rolls it back.
        db.beginTransaction();
        try {
          // Returns the row id SQLite assigned. With id 0 on the entity, the first row in an empty
          // table gets 1.
          final Long _result = insertionAdapter.insertAndReturnId(deposit);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Resolves to the number of rows removed: 0 when no row has that id and at most 1 when id is a
  // primary key.
  @Override
  public Object deleteById(final long id, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Acquiring takes the shared compiled statement, so it must be released in the outer
        // finally even if binding or execution throws.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          // The transaction wraps only the execution; a throw skips setTransactionSuccessful, so
          // endTransaction undoes the delete.
          db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return _result;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Returns the statement to its holder for the next call; skipping this would keep the
          // shared statement marked as in use.
          deleteByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Resolves to the matching deposit, or null when no row has the id.
  @Override
  public Object getById(final long id, final Continuation<? super OfflineCashDeposit> $completion) {
    final String _sql = "SELECT * FROM offline_cash_deposits WHERE id = ?";
    // The query object is acquired and bound on the calling thread but released inside the
    // callable's finally, so it lives until the background read completes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Passed to execute so cancelling the caller's coroutine can also cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<OfflineCashDeposit>() {
      @Override
      @Nullable
      public OfflineCashDeposit call() throws Exception {
        // Column indexes are looked up by name rather than position, so the mapping still works if
        // SELECT * returns columns in a different order.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Throws if a named column is missing from the result, which surfaces schema mismatches
          // as an exception instead of reading wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "request_uuid");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfChangeDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "change_datetime");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final OfflineCashDeposit _result;
          // Only the first row is read; an empty cursor gives null rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRequestUuid;
            _tmpRequestUuid = _cursor.getString(_cursorIndexOfRequestUuid);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final int _tmpPosTerminalId;
            // Terminal and operator ids are read as int even though they were bound with bindLong,
            // to match the entity's int fields.
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpChangeDatetime;
            _tmpChangeDatetime = _cursor.getString(_cursorIndexOfChangeDatetime);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new OfflineCashDeposit(_tmpId,_tmpRequestUuid,_tmpOperation,_tmpAmount,_tmpPosTerminalId,_tmpOperatorUserId,_tmpChangeDatetime,_tmpSchemaName,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and query object are freed on both the success and the exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lookup by request_uuid. If several rows share a uuid, only whichever row the cursor returns
  // first is used, because the query has no ORDER BY.
  @Override
  public Object getByRequestUuid(final String uuid, final Continuation<? super OfflineCashDeposit> $completion) {
    final String _sql = "SELECT * FROM offline_cash_deposits WHERE request_uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<OfflineCashDeposit>() {
      @Override
      @Nullable
      public OfflineCashDeposit call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "request_uuid");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfChangeDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "change_datetime");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final OfflineCashDeposit _result;
          // Same row-to-entity mapping as getById; a change to the entity's columns must be
          // repeated in every method that builds one.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRequestUuid;
            _tmpRequestUuid = _cursor.getString(_cursorIndexOfRequestUuid);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpChangeDatetime;
            _tmpChangeDatetime = _cursor.getString(_cursorIndexOfChangeDatetime);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new OfflineCashDeposit(_tmpId,_tmpRequestUuid,_tmpOperation,_tmpAmount,_tmpPosTerminalId,_tmpOperatorUserId,_tmpChangeDatetime,_tmpSchemaName,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Resolves to at most limit deposits for the given schema, newest created_at first. For example,
  // with 12 rows and limit 5 it returns the five largest created_at values.
  @Override
  public Object getRecent(final String schemaName, final int limit,
      final Continuation<? super List<OfflineCashDeposit>> $completion) {
    final String _sql = "SELECT * FROM offline_cash_deposits WHERE schema_name = ? ORDER BY created_at DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    // SQLite treats a negative LIMIT as no limit, and a limit of 0 yields an empty list.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<OfflineCashDeposit>>() {
      @Override
      @NonNull
      public List<OfflineCashDeposit> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "request_uuid");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfChangeDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "change_datetime");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // Presized to the cursor's row count so the list does not grow while rows are added.
          final List<OfflineCashDeposit> _result = new ArrayList<OfflineCashDeposit>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row once, and an
          // empty result returns an empty list, never null.
          while (_cursor.moveToNext()) {
            final OfflineCashDeposit _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRequestUuid;
            _tmpRequestUuid = _cursor.getString(_cursorIndexOfRequestUuid);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpChangeDatetime;
            _tmpChangeDatetime = _cursor.getString(_cursorIndexOfChangeDatetime);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new OfflineCashDeposit(_tmpId,_tmpRequestUuid,_tmpOperation,_tmpAmount,_tmpPosTerminalId,_tmpOperatorUserId,_tmpChangeDatetime,_tmpSchemaName,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Resolves to the number of deposits whose schema_name equals the argument.
  @Override
  public Object count(final String schemaName, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM offline_cash_deposits WHERE schema_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row even when nothing matches, giving 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback for a cursor with no rows, so the method never returns null.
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

  // Resolves to deposits of one schema whose change_datetime prefix lies between the bounds
  // inclusive, ordered by change_datetime ascending.
  @Override
  public Object getByDateRange(final String schemaName, final String startDate, final String endDate,
      final Continuation<? super List<OfflineCashDeposit>> $completion) {
    // SUBSTR takes the first ten characters, and the comparison is plain text, so the range is
    // chronological only when stored values and bounds share a fixed-width, most-significant-first
    // layout. A start bound longer than ten characters never equals the prefix: a row whose prefix
    // equals the bound's first ten characters sorts below it and is excluded.
    final String _sql = "\n"
            + "        SELECT * FROM offline_cash_deposits\n"
            + "        WHERE schema_name = ?\n"
            + "        AND SUBSTR(change_datetime, 1, 10) >= ?\n"
            + "        AND SUBSTR(change_datetime, 1, 10) <= ?\n"
            + "        ORDER BY change_datetime ASC\n"
            + "    ";
    // Three placeholders are bound in SQL order: schema name, then start bound, then end bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, schemaName);
    _argIndex = 2;
    _statement.bindString(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindString(_argIndex, endDate);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<OfflineCashDeposit>>() {
      @Override
      @NonNull
      public List<OfflineCashDeposit> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "request_uuid");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPosTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_terminal_id");
          final int _cursorIndexOfOperatorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "operator_user_id");
          final int _cursorIndexOfChangeDatetime = CursorUtil.getColumnIndexOrThrow(_cursor, "change_datetime");
          final int _cursorIndexOfSchemaName = CursorUtil.getColumnIndexOrThrow(_cursor, "schema_name");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // The list is built the same way as in getRecent; with startDate greater than endDate no
          // row can satisfy both conditions, so the list is empty.
          final List<OfflineCashDeposit> _result = new ArrayList<OfflineCashDeposit>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OfflineCashDeposit _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRequestUuid;
            _tmpRequestUuid = _cursor.getString(_cursorIndexOfRequestUuid);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final double _tmpAmount;
            _tmpAmount = _cursor.getDouble(_cursorIndexOfAmount);
            final int _tmpPosTerminalId;
            _tmpPosTerminalId = _cursor.getInt(_cursorIndexOfPosTerminalId);
            final int _tmpOperatorUserId;
            _tmpOperatorUserId = _cursor.getInt(_cursorIndexOfOperatorUserId);
            final String _tmpChangeDatetime;
            _tmpChangeDatetime = _cursor.getString(_cursorIndexOfChangeDatetime);
            final String _tmpSchemaName;
            _tmpSchemaName = _cursor.getString(_cursorIndexOfSchemaName);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new OfflineCashDeposit(_tmpId,_tmpRequestUuid,_tmpOperation,_tmpAmount,_tmpPosTerminalId,_tmpOperatorUserId,_tmpChangeDatetime,_tmpSchemaName,_tmpCreatedAt,_tmpUpdatedAt);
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

  // Reports that this class needs no type converters, since every column maps to a long, double,
  // int or String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
