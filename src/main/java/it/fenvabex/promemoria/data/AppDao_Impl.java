/*
 * Persists alarms and events through Room, using one database handle shared by six
 * prepared-statement adapters built once in the constructor. Each write method wraps a single
 * adapter call in its own transaction, so a failed statement commits nothing. Each read method
 * returns a Flow that reruns its SELECT whenever Room reports a change to the watched table,
 * mapping every cursor row to an entity. Write methods must run off any coroutine-based
 * transaction, while the read queries are held until their callable is finalized.
 */
package it.fenvabex.promemoria.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

public final class AppDao_Impl implements AppDao {
    /**
     * Shared by every adapter and method; all writes and all flow queries go through this one
     * database.
     */
    private final RoomDatabase __db;
    private final EntityDeletionOrUpdateAdapter<AlarmEntity> __deletionAdapterOfAlarmEntity;
    private final EntityDeletionOrUpdateAdapter<EventEntity> __deletionAdapterOfEventEntity;
    private final EntityInsertionAdapter<AlarmEntity> __insertionAdapterOfAlarmEntity;
    private final EntityInsertionAdapter<EventEntity> __insertionAdapterOfEventEntity;
    private final EntityDeletionOrUpdateAdapter<AlarmEntity> __updateAdapterOfAlarmEntity;
    private final EntityDeletionOrUpdateAdapter<EventEntity> __updateAdapterOfEventEntity;

    public AppDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // With `nullif(?, 0)`, an alarm whose id is 0 is inserted with a NULL id, leaving the
        // choice of id to the database, while a nonzero id is stored as given. OR ABORT makes a
        // key clash throw rather than replace the row.
        this.__insertionAdapterOfAlarmEntity = new EntityInsertionAdapter<AlarmEntity>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `alarms` (`id`,`text`,`hour`,`minute`,`recurrenceType`,`selectedDays`,`ringtoneUri`,`isEnabled`,`preWarningMinutes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AlarmEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getText());
                statement.bindLong(3, entity.getHour());
                statement.bindLong(4, entity.getMinute());
                statement.bindString(5, entity.getRecurrenceType());
                statement.bindString(6, entity.getSelectedDays());
                // Only the ringtone may be absent, so only column 7 is null-checked; the other
                // strings are bound directly.
                if (entity.getRingtoneUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getRingtoneUri());
                }
                // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as
                // nonzero-means-true.
                statement.bindLong(8, entity.isEnabled() ? 1 : 0);
                statement.bindLong(9, entity.getPreWarningMinutes());
            }
        };
        // Same insert rules as alarms: an id of 0 becomes NULL in the row, and a conflicting id
        // aborts the statement.
        this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `events` (`id`,`title`,`dateMillis`,`hour`,`minute`,`note`,`preWarningMinutes`,`isCompleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, EventEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getTitle());
                statement.bindLong(3, entity.getDateMillis());
                statement.bindLong(4, entity.getHour());
                statement.bindLong(5, entity.getMinute());
                statement.bindString(6, entity.getNote());
                statement.bindLong(7, entity.getPreWarningMinutes());
                statement.bindLong(8, entity.isCompleted() ? 1 : 0);
            }
        };
        // Deletion matches on id alone, so the other fields of the passed entity are ignored.
        this.__deletionAdapterOfAlarmEntity = new EntityDeletionOrUpdateAdapter<AlarmEntity>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `alarms` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AlarmEntity entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.__deletionAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `events` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, EventEntity entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        // The row is found by the entity's current id (index 10) and every column, id included, is
        // rewritten from the entity. An entity whose id matches no row changes nothing and raises
        // no error.
        this.__updateAdapterOfAlarmEntity = new EntityDeletionOrUpdateAdapter<AlarmEntity>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `alarms` SET `id` = ?,`text` = ?,`hour` = ?,`minute` = ?,`recurrenceType` = ?,`selectedDays` = ?,`ringtoneUri` = ?,`isEnabled` = ?,`preWarningMinutes` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, AlarmEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getText());
                statement.bindLong(3, entity.getHour());
                statement.bindLong(4, entity.getMinute());
                statement.bindString(5, entity.getRecurrenceType());
                statement.bindString(6, entity.getSelectedDays());
                if (entity.getRingtoneUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getRingtoneUri());
                }
                statement.bindLong(8, entity.isEnabled() ? 1 : 0);
                statement.bindLong(9, entity.getPreWarningMinutes());
                // Must stay last: the WHERE placeholder follows the nine SET placeholders in the
                // query text.
                statement.bindLong(10, entity.getId());
            }
        };
        // Event counterpart of the alarm update; the WHERE id is the ninth placeholder, after
        // eight SET columns.
        this.__updateAdapterOfEventEntity = new EntityDeletionOrUpdateAdapter<EventEntity>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `events` SET `id` = ?,`title` = ?,`dateMillis` = ?,`hour` = ?,`minute` = ?,`note` = ?,`preWarningMinutes` = ?,`isCompleted` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, EventEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getTitle());
                statement.bindLong(3, entity.getDateMillis());
                statement.bindLong(4, entity.getHour());
                statement.bindLong(5, entity.getMinute());
                statement.bindString(6, entity.getNote());
                statement.bindLong(7, entity.getPreWarningMinutes());
                statement.bindLong(8, entity.isCompleted() ? 1 : 0);
                statement.bindLong(9, entity.getId());
            }
        };
    }

    @Override
    public long insertAlarm(AlarmEntity alarm) {
        // Rejects a call made inside a coroutine-based transaction on this database, where this
        // blocking transaction would not join it.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the row id the database assigned, e.g. 7 for a new row after the last id 6.
            // If the insert aborts, the exception skips setTransactionSuccessful, so
            // endTransaction rolls back.
            long _result = this.__insertionAdapterOfAlarmEntity.insertAndReturnId(alarm);
            this.__db.setTransactionSuccessful();
            // The finally block still runs after this return, so the commit happens only once the
            // flag has been set.
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public long insertEvent(EventEntity event) {
        // Same blocking-transaction pattern as insertAlarm, applied to the events table.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfEventEntity.insertAndReturnId(event);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAlarm(AlarmEntity alarm) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows affected, which is discarded; deleting an alarm
            // that is already gone completes without error.
            this.__deletionAdapterOfAlarmEntity.handle(alarm);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteEvent(EventEntity event) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // As with alarms, an event whose id is no longer stored deletes nothing and still
            // commits.
            this.__deletionAdapterOfEventEntity.handle(event);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateAlarm(AlarmEntity alarm) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // A failure here leaves the success flag unset, so the finally block rolls the update
            // back.
            this.__updateAdapterOfAlarmEntity.handle(alarm);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateEvent(EventEntity event) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Same rollback-on-failure rule as updateAlarm.
            this.__updateAdapterOfEventEntity.handle(event);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public Flow<List<AlarmEntity>> getAllAlarms() {
        // The query is acquired once and reused for every emission of the flow; it takes no
        // arguments, hence the count of 0. Ordering is by time of day only, so 06:45 sorts before
        // 07:05 whatever the recurrence.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM alarms ORDER BY hour ASC, minute ASC", 0);
        // The flow watches only the "alarms" table, so an event write does not trigger a re-query.
        // The false flag runs each query outside a transaction.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"alarms"}, new Callable<List<AlarmEntity>>() {
            @Override
            public List<AlarmEntity> call() throws Exception {
                // Each emission opens a fresh cursor over the current table contents.
                Cursor _cursor = DBUtil.query(AppDao_Impl.this.__db, _statement, false, null);
                try {
                    // Columns are looked up by name once per query, so a missing column throws
                    // before any row is read.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
                    int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
                    int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
                    int _cursorIndexOfRecurrenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "recurrenceType");
                    int _cursorIndexOfSelectedDays = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedDays");
                    int _cursorIndexOfRingtoneUri = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneUri");
                    int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
                    int _cursorIndexOfPreWarningMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "preWarningMinutes");
                    // The list is sized from the row count, and an empty table yields an empty
                    // list, not null.
                    ArrayList<AlarmEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // The id is read as an int although it is written as a long. ringtoneUri
                        // is checked for NULL first, because getString would not tell an absent
                        // ringtone apart from stored text.
                        AlarmEntity _item = new AlarmEntity(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfText), _cursor.getInt(_cursorIndexOfHour), _cursor.getInt(_cursorIndexOfMinute), _cursor.getString(_cursorIndexOfRecurrenceType), _cursor.getString(_cursorIndexOfSelectedDays), _cursor.isNull(_cursorIndexOfRingtoneUri) ? null : _cursor.getString(_cursorIndexOfRingtoneUri), _cursor.getInt(_cursorIndexOfIsEnabled) != 0, _cursor.getInt(_cursorIndexOfPreWarningMinutes));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even if building an entity throws.
                    _cursor.close();
                }
            }

            // The shared query is released only when the callable itself is garbage collected,
            // since every rerun of the flow reuses it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Flow<List<EventEntity>> getAllEvents() {
        // Events sort by date first, then time: two events on the same date at 14:00 and 09:30
        // come out with 09:30 first, and any earlier date precedes both.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM events ORDER BY dateMillis ASC, hour ASC, minute ASC", 0);
        // Invalidation is tied to the "events" table only.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"events"}, new Callable<List<EventEntity>>() {
            @Override
            public List<EventEntity> call() throws Exception {
                // Like the alarm query, a new cursor is opened each time the events table changes.
                Cursor _cursor = DBUtil.query(AppDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    // dateMillis is the one column read with getLong, which keeps millisecond
                    // values that exceed the int range.
                    int _cursorIndexOfDateMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dateMillis");
                    int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
                    int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
                    int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
                    int _cursorIndexOfPreWarningMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "preWarningMinutes");
                    int _cursorIndexOfIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isCompleted");
                    // An empty events table produces an empty list.
                    ArrayList<EventEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Constructor arguments follow the column order of the insert statement.
                        // isCompleted maps 1 to true and 0 to false.
                        EventEntity _item = new EventEntity(_cursor.getInt(_cursorIndexOfId), _cursor.getString(_cursorIndexOfTitle), _cursor.getLong(_cursorIndexOfDateMillis), _cursor.getInt(_cursorIndexOfHour), _cursor.getInt(_cursorIndexOfMinute), _cursor.getString(_cursorIndexOfNote), _cursor.getInt(_cursorIndexOfPreWarningMinutes), _cursor.getInt(_cursorIndexOfIsCompleted) != 0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even if reading a row fails.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the query to Room's pool once no flow holds this callable.
                _statement.release();
            }
        });
    }

    /**
     * The list is empty because every column maps to a String, int, long or boolean without a
     * custom type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
