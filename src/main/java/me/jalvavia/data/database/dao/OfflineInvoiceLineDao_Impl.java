package me.jalvavia.data.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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

import me.jalvavia.data.database.entity.OfflineInvoiceLine;

/**
 * Room implementation of OfflineInvoiceLineDao over the offline_invoice_lines table. Writes run in their own
 * transaction through Room's transaction dispatcher; reads map rows to OfflineInvoiceLine by column name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineInvoiceLineDao_Impl implements OfflineInvoiceLineDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineInvoiceLine> __insertionAdapterOfOfflineInvoiceLine;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByInvoiceId;

  public OfflineInvoiceLineDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineInvoiceLine = new EntityInsertionAdapter<OfflineInvoiceLine>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `offline_invoice_lines` (`id`,`offline_invoice_id`,`line_number`,`product_id`,`vat_group_id`,`measure_unit_id`,`name`,`code`,`barcode`,`quantity`,`unit_price_before_vat`,`unit_price_after_vat`,`price_before_vat`,`vat_amount`,`price_after_vat`,`vat_rate`,`is_vat_exempt`,`vat_exemption_code`,`discount_percent`,`original_unit_price_after_vat`,`measure_unit_code`,`rebate_reducing_base`,`note`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineInvoiceLine entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getOfflineInvoiceId());
        statement.bindLong(3, entity.getLineNumber());
        if (entity.getProductId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getProductId());
        }
        statement.bindLong(5, entity.getVatGroupId());
        statement.bindLong(6, entity.getMeasureUnitId());
        statement.bindString(7, entity.getName());
        if (entity.getCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCode());
        }
        if (entity.getBarcode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBarcode());
        }
        statement.bindDouble(10, entity.getQuantity());
        statement.bindDouble(11, entity.getUnitPriceBeforeVat());
        statement.bindDouble(12, entity.getUnitPriceAfterVat());
        statement.bindDouble(13, entity.getPriceBeforeVat());
        statement.bindDouble(14, entity.getVatAmount());
        statement.bindDouble(15, entity.getPriceAfterVat());
        statement.bindDouble(16, entity.getVatRate());
        final int _tmp = entity.isVatExempt() ? 1 : 0;
        statement.bindLong(17, _tmp);
        if (entity.getVatExemptionCode() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getVatExemptionCode());
        }
        statement.bindDouble(19, entity.getDiscountPercent());
        if (entity.getOriginalUnitPriceAfterVat() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getOriginalUnitPriceAfterVat());
        }
        if (entity.getMeasureUnitCode() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getMeasureUnitCode());
        }
        final int _tmp_1 = entity.getRebateReducingBase() ? 1 : 0;
        statement.bindLong(22, _tmp_1);
        if (entity.getNote() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getNote());
        }
        statement.bindLong(24, entity.getCreatedAt());
        statement.bindLong(25, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteByInvoiceId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_invoice_lines WHERE offline_invoice_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<OfflineInvoiceLine> lines,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfOfflineInvoiceLine.insert(lines);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByInvoiceId(final long invoiceId,
      final Continuation<? super List<OfflineInvoiceLine>> $completion) {
    final String _sql = "SELECT * FROM offline_invoice_lines WHERE offline_invoice_id = ? ORDER BY line_number ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, invoiceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OfflineInvoiceLine>>() {
      @Override
      @NonNull
      public List<OfflineInvoiceLine> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOfflineInvoiceId = CursorUtil.getColumnIndexOrThrow(_cursor, "offline_invoice_id");
          final int _cursorIndexOfLineNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "line_number");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "product_id");
          final int _cursorIndexOfVatGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "vat_group_id");
          final int _cursorIndexOfMeasureUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "measure_unit_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
          final int _cursorIndexOfUnitPriceBeforeVat = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_price_before_vat");
          final int _cursorIndexOfUnitPriceAfterVat = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_price_after_vat");
          final int _cursorIndexOfPriceBeforeVat = CursorUtil.getColumnIndexOrThrow(_cursor, "price_before_vat");
          final int _cursorIndexOfVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "vat_amount");
          final int _cursorIndexOfPriceAfterVat = CursorUtil.getColumnIndexOrThrow(_cursor, "price_after_vat");
          final int _cursorIndexOfVatRate = CursorUtil.getColumnIndexOrThrow(_cursor, "vat_rate");
          final int _cursorIndexOfIsVatExempt = CursorUtil.getColumnIndexOrThrow(_cursor, "is_vat_exempt");
          final int _cursorIndexOfVatExemptionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "vat_exemption_code");
          final int _cursorIndexOfDiscountPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_percent");
          final int _cursorIndexOfOriginalUnitPriceAfterVat = CursorUtil.getColumnIndexOrThrow(_cursor, "original_unit_price_after_vat");
          final int _cursorIndexOfMeasureUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "measure_unit_code");
          final int _cursorIndexOfRebateReducingBase = CursorUtil.getColumnIndexOrThrow(_cursor, "rebate_reducing_base");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final List<OfflineInvoiceLine> _result = new ArrayList<OfflineInvoiceLine>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OfflineInvoiceLine _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpOfflineInvoiceId;
            _tmpOfflineInvoiceId = _cursor.getLong(_cursorIndexOfOfflineInvoiceId);
            final int _tmpLineNumber;
            _tmpLineNumber = _cursor.getInt(_cursorIndexOfLineNumber);
            final Integer _tmpProductId;
            if (_cursor.isNull(_cursorIndexOfProductId)) {
              _tmpProductId = null;
            } else {
              _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
            }
            final int _tmpVatGroupId;
            _tmpVatGroupId = _cursor.getInt(_cursorIndexOfVatGroupId);
            final int _tmpMeasureUnitId;
            _tmpMeasureUnitId = _cursor.getInt(_cursorIndexOfMeasureUnitId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpCode;
            if (_cursor.isNull(_cursorIndexOfCode)) {
              _tmpCode = null;
            } else {
              _tmpCode = _cursor.getString(_cursorIndexOfCode);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final double _tmpQuantity;
            _tmpQuantity = _cursor.getDouble(_cursorIndexOfQuantity);
            final double _tmpUnitPriceBeforeVat;
            _tmpUnitPriceBeforeVat = _cursor.getDouble(_cursorIndexOfUnitPriceBeforeVat);
            final double _tmpUnitPriceAfterVat;
            _tmpUnitPriceAfterVat = _cursor.getDouble(_cursorIndexOfUnitPriceAfterVat);
            final double _tmpPriceBeforeVat;
            _tmpPriceBeforeVat = _cursor.getDouble(_cursorIndexOfPriceBeforeVat);
            final double _tmpVatAmount;
            _tmpVatAmount = _cursor.getDouble(_cursorIndexOfVatAmount);
            final double _tmpPriceAfterVat;
            _tmpPriceAfterVat = _cursor.getDouble(_cursorIndexOfPriceAfterVat);
            final double _tmpVatRate;
            _tmpVatRate = _cursor.getDouble(_cursorIndexOfVatRate);
            final boolean _tmpIsVatExempt;
            final int _tmp_IsVatExempt;
            _tmp_IsVatExempt = _cursor.getInt(_cursorIndexOfIsVatExempt);
            _tmpIsVatExempt = _tmp_IsVatExempt != 0;
            final String _tmpVatExemptionCode;
            if (_cursor.isNull(_cursorIndexOfVatExemptionCode)) {
              _tmpVatExemptionCode = null;
            } else {
              _tmpVatExemptionCode = _cursor.getString(_cursorIndexOfVatExemptionCode);
            }
            final double _tmpDiscountPercent;
            _tmpDiscountPercent = _cursor.getDouble(_cursorIndexOfDiscountPercent);
            final Double _tmpOriginalUnitPriceAfterVat;
            if (_cursor.isNull(_cursorIndexOfOriginalUnitPriceAfterVat)) {
              _tmpOriginalUnitPriceAfterVat = null;
            } else {
              _tmpOriginalUnitPriceAfterVat = _cursor.getDouble(_cursorIndexOfOriginalUnitPriceAfterVat);
            }
            final String _tmpMeasureUnitCode;
            if (_cursor.isNull(_cursorIndexOfMeasureUnitCode)) {
              _tmpMeasureUnitCode = null;
            } else {
              _tmpMeasureUnitCode = _cursor.getString(_cursorIndexOfMeasureUnitCode);
            }
            final boolean _tmpRebateReducingBase;
            final int _tmp_RebateReducingBase;
            _tmp_RebateReducingBase = _cursor.getInt(_cursorIndexOfRebateReducingBase);
            _tmpRebateReducingBase = _tmp_RebateReducingBase != 0;
            final String _tmpNote;
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _tmpNote = null;
            } else {
              _tmpNote = _cursor.getString(_cursorIndexOfNote);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new OfflineInvoiceLine(_tmpId,_tmpOfflineInvoiceId,_tmpLineNumber,_tmpProductId,_tmpVatGroupId,_tmpMeasureUnitId,_tmpName,_tmpCode,_tmpBarcode,_tmpQuantity,_tmpUnitPriceBeforeVat,_tmpUnitPriceAfterVat,_tmpPriceBeforeVat,_tmpVatAmount,_tmpPriceAfterVat,_tmpVatRate,_tmpIsVatExempt,_tmpVatExemptionCode,_tmpDiscountPercent,_tmpOriginalUnitPriceAfterVat,_tmpMeasureUnitCode,_tmpRebateReducingBase,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt);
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
  public Object deleteByInvoiceId(final long invoiceId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByInvoiceId.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, invoiceId);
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
          __preparedStmtOfDeleteByInvoiceId.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
