/*
 * Static SQLite helpers. upgradeTable rebuilds a table to match an SQLTable definition using the
 * wrapper's raw SQL calls. runWithCursorOrThrow ties a cursor's lifetime to one Task. The getters
 * read a row's value by column name, and getColumnIndexOrThrow throws IllegalArgumentException
 * when the column is absent.
 */
package com.amazon.dcp.framework;

import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DBHelpers {
    private DBHelpers() {
    }

    /**
     * Brings an existing table to the given definition: a new table is created from it, the rows'
     * values of the columns both share are copied over (ids included), the old table is dropped and
     * the new one takes its name. Runs inside the caller's transaction.
     */
    public static void upgradeTable(final SQLiteDatabaseWrapper db, final SQLTable newDefinition) {
        final String name = newDefinition.getName();
        // The old table keeps its name until the end, so no other table may already use this
        // temporary name.
        final String tempName = name + "_upgrade_tmp";

        final Set<String> oldColumns = new HashSet<String>();
        // Returns one row per existing column, and its "name" field gives the old column set.
        final Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null);
        try {
            final int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                oldColumns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }

        // Only columns in both definitions carry data over, listed in the new definition's order.
        // For example, old (_id, name, age) and new (_id, name, email) give "_id, name", so age is
        // lost and email starts at its default.
        final List<String> common = new ArrayList<String>();
        for (final String column : newDefinition.getColumnNames()) {
            if (oldColumns.contains(column)) {
                common.add(column);
            }
        }
        final String columns = TextUtils.join(", ", common);

        db.execSQL(newDefinition.getCreateStatement(tempName));
        // With no shared columns the new table starts empty; an INSERT with an empty column list
        // would be invalid SQL.
        if (!common.isEmpty()) {
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s;", tempName, columns, columns, name));
        }
        // The drop comes only after the copy, and the rename comes last, so the data exists in the
        // new table before the old one is gone.
        db.execSQL("DROP TABLE " + name + ";");
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", tempName, name));
    }

    /**
     * Runs the task on the cursor and closes the cursor afterwards.
     *
     * @throws SQLException when the cursor is null
     */
    public static <R> R runWithCursorOrThrow(final Cursor cursor, final Task<R, Cursor> task) {
        if (cursor == null) {
            throw new SQLException("Query returned no cursor");
        }
        try {
            return task.execute(cursor);
        } finally {
            // Closing in finally releases the cursor even when the task throws.
            cursor.close();
        }
    }

    public static String getString(final Cursor cursor, final String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static int getInt(final Cursor cursor, final String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(final Cursor cursor, final String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static boolean getBool(final Cursor cursor, final String column) {
        // Any non-zero integer reads as true.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
