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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import me.jalvavia.data.database.entity.OrdinalCounter;

/**
 * Room implementation of OrdinalCounterDao over the ordinal_counters table. The counter statements run as
 * single guarded writes, each in its own transaction; reads map rows by column name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrdinalCounterDao_Impl implements OrdinalCounterDao {
  private final RoomDatabase __db;

  private final SharedSQLiteStatement __preparedStmtOfIncrement;

  private final SharedSQLiteStatement __preparedStmtOfReleaseIfNewest;

  private final EntityInsertionAdapter<OrdinalCounter> __insertionAdapterOfOrdinalCounter;

  private final SharedSQLiteStatement __preparedStmtOfSeedToGreatest;

  public OrdinalCounterDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfIncrement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "INSERT INTO ordinal_counters (tcr_code, year, current_value, created_at, updated_at) VALUES (?, ?, 1, ?, ?) ON CONFLICT(tcr_code, year) DO UPDATE SET current_value = current_value + 1, updated_at = ?";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseIfNewest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE ordinal_counters SET current_value = current_value - 1, updated_at = ? WHERE tcr_code = ? AND year = ? AND current_value = ? AND current_value > 0";
        return _query;
      }
    };
    this.__insertionAdapterOfOrdinalCounter = new EntityInsertionAdapter<OrdinalCounter>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ordinal_counters` (`id`,`tcr_code`,`year`,`current_value`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrdinalCounter entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTcrCode());
        statement.bindLong(3, entity.getYear());
        statement.bindLong(4, entity.getCurrentValue());
        statement.bindLong(5, entity.getCreatedAt());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfSeedToGreatest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "INSERT INTO ordinal_counters (tcr_code, year, current_value, created_at, updated_at) VALUES (?, ?, ?, ?, ?) ON CONFLICT(tcr_code, year) DO UPDATE SET current_value = ?, updated_at = ? WHERE current_value < ?";
        return _query;
      }
    };
  }

  @Override
  public Object getCurrentValue(final String tcrCode, final int year,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT current_value FROM ordinal_counters WHERE tcr_code = ? AND year = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tcrCode);
    _argIndex = 2;
    _statement.bindLong(_argIndex, year);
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
  public Object get(final String tcrCode, final int year,
      final Continuation<? super OrdinalCounter> $completion) {
    final String _sql = "SELECT * FROM ordinal_counters WHERE tcr_code = ? AND year = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tcrCode);
    _argIndex = 2;
    _statement.bindLong(_argIndex, year);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OrdinalCounter>() {
      @Override
      @Nullable
      public OrdinalCounter call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTcrCode = CursorUtil.getColumnIndexOrThrow(_cursor, "tcr_code");
          final int _cursorIndexOfYear = CursorUtil.getColumnIndexOrThrow(_cursor, "year");
          final int _cursorIndexOfCurrentValue = CursorUtil.getColumnIndexOrThrow(_cursor, "current_value");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final OrdinalCounter _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpTcrCode;
            _tmpTcrCode = _cursor.getString(_cursorIndexOfTcrCode);
            final int _tmpYear;
            _tmpYear = _cursor.getInt(_cursorIndexOfYear);
            final int _tmpCurrentValue;
            _tmpCurrentValue = _cursor.getInt(_cursorIndexOfCurrentValue);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new OrdinalCounter(_tmpId,_tmpTcrCode,_tmpYear,_tmpCurrentValue,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object existsForTcr(final String tcrCode,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM ordinal_counters WHERE tcr_code = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, tcrCode);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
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
  public Object increment(final String tcrCode, final int year, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tcrCode);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, year);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 5;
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
          __preparedStmtOfIncrement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object releaseIfNewest(final String tcrCode, final int year, final int ordinal, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseIfNewest.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        _stmt.bindString(_argIndex, tcrCode);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, year);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, ordinal);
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
          __preparedStmtOfReleaseIfNewest.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final OrdinalCounter counter,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfOrdinalCounter.insert(counter);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object seedToGreatest(final String tcrCode, final int year, final int newValue, final long now,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSeedToGreatest.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, tcrCode);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, year);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, newValue);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 6;
        _stmt.bindLong(_argIndex, newValue);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, newValue);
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
          __preparedStmtOfSeedToGreatest.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
