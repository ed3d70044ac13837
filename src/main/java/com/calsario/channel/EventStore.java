/*
 * Static helpers over two provider tables resolved by ChannelUtils.getTableUri: EventTable queues
 * events, and FileDataTable serves as a key-value store and a command channel. insertEvent adds
 * rows, queryEvents returns the oldest due rows, updateSendState changes their sendState, and the
 * delete methods remove rows. Most methods are synchronized on the class, so they run one at a
 * time within the process; insertEvent and countEvents are not. Each method catches its own
 * exceptions and reports them as false, 0, null or "" instead.
 */
package com.calsario.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class EventStore {
    /**
     * Sets events whose sendState is 1 back to 0.
     */
    static synchronized boolean resetSendingEvents(Context context) {
        // Returns true only when at least one row changed.
        return updateSendState(context, "sendState=" + 1, null, 0);
    }

    /**
     * 更新发送状态
     */
    static synchronized boolean updateSendState(Context context, String where, String[] whereArgs, int state) {
        // Returns false both when no row matched and when the update threw, so callers cannot tell
        // the two apart.
        try {
            ContentValues values = new ContentValues();
            values.put("sendState", state);
            int rowsUpdated = context.getContentResolver().update(
                    ChannelUtils.getTableUri(context, "EventTable"),
                    values,
                    where,
                    whereArgs);
            if (StatConfig.debugEnabled) {
                ChannelLog.info("Channel_SQL", "updateSendState rows " + rowsUpdated);
            }
            return rowsUpdated > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 首先查出1024条事件
     */
    static synchronized List<EventRecord> queryEvents(Context context, long date, int network) {
        // Selects rows due at or before date, or with no due time, whose net is at least network:
        // oldest first, at most 1024. ORDER BY and the limit are appended to the selection string,
        // so they depend on the provider placing it verbatim in its SQL. For example, with date
        // 5000 and network 1, a row due at 4000 with net 2 is returned, while rows due at 6000 or
        // with net 0 are not.
        Cursor cursor = null;
        List<EventRecord> records = null;
        int count = 0;
        try {
            cursor =
                    context.getContentResolver().query(
                            ChannelUtils.getTableUri(context, "EventTable"),
                            null,
                            "(shoudSendTime IS NULL OR shoudSendTime<=" + String.valueOf(date) + ")"
                                    + " AND net>=" + network + " ORDER BY date ASC limit 0,1024",
                            null, null);
            if (cursor != null) count = cursor.getCount();
            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_SQL", "getEventListCur query: " + count);
            }
            // Also covers a null cursor. This method returns null rather than an empty list, and
            // the finally block still closes the cursor.
            if (count == 0)
                return null;
            records = new ArrayList<EventRecord>();
            while (cursor.moveToNext()) {
                EventRecord r = new EventRecord();
                r.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                r.setEventType(cursor.getInt(cursor.getColumnIndex("eventType")));
                r.setDate(cursor.getLong(cursor.getColumnIndex("date")));
                r.setKey(cursor.getString(cursor.getColumnIndex("key")));
                r.setValue(cursor.getString(cursor.getColumnIndex("value")));
                r.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                r.setNet(cursor.getInt(cursor.getColumnIndex("net")));
                r.setEventNet(cursor.getInt(cursor.getColumnIndex("eventNet")));
                records.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }


    /**
     * The send time goes into the "time" column. A value of zero or less also inserts a
     * "call_send_immediately" request into FileDataTable. Any failure is printed and the event is
     * lost.
     */
    static void insertEvent(Context context, long date, String key, String value, long send_time, int type, int netSend) {
        try {
            ContentValues values = new ContentValues();
            values.put("eventType", type);
            values.put("date", date);
            values.put("key", key);
            values.put("value", value);
            values.put("time", send_time);
            values.put("net", netSend);
            values.put("eventNet", ChannelUtils.getNetworkType(context));

            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_SQL", "insertEvent: "
                        + "type=" + type + ", date=" + date + ", key=" + key + ", value=" + value
                        + ", send_time=" + send_time + ", should_send_time=" + send_time + ", send_net=" + netSend + ", event_net=" + ChannelUtils.getNetworkType(context));
            }

            context.getContentResolver().insert(
                    ChannelUtils.getTableUri(context, "EventTable"),
                    values);
            // Runs only after the event row is inserted, so an immediate send can already see it.
            if (send_time <= 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("call", "call_send_immediately");
                context.getContentResolver().insert(
                        ChannelUtils.getTableUri(context, "FileDataTable"),
                        contentValues);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upsert: update the row with this key, and insert a new row only when no row was updated. The
     * class lock keeps two threads in this process from both inserting the same key.
     */
    static synchronized void setFileData(Context context, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            Uri uri = ChannelUtils.getTableUri(context, "FileDataTable");
            int ret = context.getContentResolver().update(uri,
                    values,
                    "key=?",
                    new String[]{key});

            if (StatConfig.debugEnabled) {
                ChannelLog.verbose("Channel_SQL", "setFileData try to update:" + key + ", row = " + ret);
            }
            if (ret <= 0) {
                context.getContentResolver().insert(uri, values);
                if (StatConfig.debugEnabled) {
                    ChannelLog.verbose("Channel_SQL", "setFileData try to insert value:" + value);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the cursor is null or empty, the first row's value otherwise, and "" if
     * the query throws. Callers check with TextUtils.isEmpty, which covers both null and "".
     */
    public static synchronized String getFileData(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChannelUtils.getTableUri(context, "FileDataTable"),
                    new String[]{"value"}, "key=?", new String[]{String.valueOf(key)}, null);

            if (cursor == null || cursor.getCount() == 0) return null;
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true whenever the delete did not throw, even if no row matched.
     */
    static synchronized boolean deleteEventByKey(Context context, String key) {
        try {
            context.getContentResolver().delete(
                    ChannelUtils.getTableUri(context, "EventTable"),
                    "key=?",
                    new String[]{key});
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the provider's deleted-row count, or 0 if the delete threw.
     */
    static synchronized int deleteEvents(Context context, String selection, String[] selectionArgs) {
        try {
            return context.getContentResolver().delete(
                    ChannelUtils.getTableUri(context, "EventTable"),
                    selection, selectionArgs);

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Uses a COUNT(*) projection, so only one value is read. Returns 0 on error, and an error is
     * logged as a warning whether or not debug is on.
     */
    static int countEvents(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor =
                    context.getContentResolver().query(
                            ChannelUtils.getTableUri(context, "EventTable"),
                            new String[]{"COUNT(*) AS r_count"},
                            null,
                            null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                if (StatConfig.debugEnabled) {
                    ChannelLog.verbose("Channel_SQL", "countRecord count:" + count);
                }
            }
        } catch (Exception e) {
            ChannelLog.warn("Channel_SQL", "countRecord exception:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Takes up to 3000 of the oldest rows with eventType 3, 4 or 5 and deletes them by ID in
     * batches of 500. For example, 1234 rows give batches of 500 and 500 inside the loop and 234
     * after it. Returns false when nothing matched or an error occurred; batches already deleted
     * stay deleted.
     */
    static synchronized boolean deleteCompletedEvents(Context context) {
        Cursor c = null;
        List<String> list = new ArrayList<String>();
        try {
            c = context.getContentResolver().query(
                    ChannelUtils.getTableUri(context, "EventTable"),
                    null,
                    "eventType=? OR eventType=? OR eventType=? ORDER BY date ASC limit 0,3000",
                    new String[]{String.valueOf(3),
                            String.valueOf(4), String.valueOf(5)}, null);
            if (c == null || c.getCount() == 0)
                return false;
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("ID"));
                list.add(String.valueOf(id));
                // Flushes every 500 ids, so the IN clause never holds more than 500 values.
                if (list.size() > 0 && list.size() % 500 == 0) {
                    deleteEventsByIds(context, list.toArray(new String[list.size()]));
                    list.clear();
                }
            }
            if (!list.isEmpty()) {
                deleteEventsByIds(context, list.toArray(new String[list.size()]));
                list.clear();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ChannelLog.error("Channel_SQL",e.toString());
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Builds a clause such as "ID IN ( 3,7,9 )" from ids read as cursor integers. Both callers
     * pass only non-empty arrays.
     */
    private static void deleteEventsByIds(Context context, String[] ids) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("ID").append(" IN ( ");
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) {
                whereClause.append(",");
            }
            whereClause.append(ids[i]);
        }
        whereClause.append(" )");

        context.getContentResolver().delete(
                ChannelUtils.getTableUri(context, "EventTable"),
                whereClause.toString(), null);
    }
}
