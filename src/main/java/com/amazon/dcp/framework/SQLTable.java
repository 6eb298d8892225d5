/*
 * Fluent builder for SQLite table definitions. Each add method records a column name and its
 * definition text, addConstraint collects table constraints, and getCreateStatement assembles
 * them. DBHelpers.upgradeTable reuses the column names and the statement to rebuild a table.
 */
package com.amazon.dcp.framework;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Definition of a table, built column by column, from which the CREATE TABLE statement is made.
 */
public class SQLTable {
    private final String mName;
    /**
     * Bare names, kept apart from the definitions so upgradeTable can match them against the
     * existing table's columns.
     */
    private final List<String> mColumnNames = new ArrayList<String>();
    private final List<String> mDefinitions = new ArrayList<String>();
    /**
     * Emitted after all columns, where SQLite expects table constraints.
     */
    private final List<String> mConstraints = new ArrayList<String>();

    public SQLTable(final String name) {
        mName = name;
    }

    public SQLTable addColumn(final String name, final String typeAndConstraints) {
        mColumnNames.add(name);
        mDefinitions.add(name + " " + typeAndConstraints);
        return this;
    }

    /**
     * A column referencing refTable(refColumn); deleting the referenced row deletes this one.
     */
    public SQLTable addForeignKeyWithCascadingDelete(final String name, final String typeAndConstraints,
            final String refTable, final String refColumn) {
        // For example, ("owner_id", "INTEGER NOT NULL", "owners", "_id") gives "owner_id INTEGER
        // NOT NULL REFERENCES owners(_id) ON DELETE CASCADE". SQLite enforces this only while
        // foreign keys are on for the connection.
        return addColumn(name, String.format("%s REFERENCES %s(%s) ON DELETE CASCADE", typeAndConstraints,
                refTable, refColumn));
    }

    /**
     * An INTEGER column holding 0 or 1.
     */
    public SQLTable addBooleanColumn(final String name, final boolean defaultValue) {
        // For example, ("active", true) gives "active INTEGER NOT NULL DEFAULT 1 CHECK (active
        // BETWEEN 0 AND 1)".
        return addColumn(name, String.format("INTEGER NOT NULL DEFAULT %d CHECK (%s BETWEEN 0 AND 1)",
                defaultValue ? 1 : 0, name));
    }

    /**
     * A column restricted to the given values.
     */
    public SQLTable addEnumColumn(final String name, final String typeAndConstraints, final String... values) {
        final StringBuilder allowed = new StringBuilder();
        for (final String value : values) {
            if (allowed.length() > 0) {
                allowed.append(", ");
            }
            allowed.append('\'').append(value).append('\'');
        }
        // For example, ("state", "TEXT NOT NULL", "NEW", "DONE") gives "state TEXT NOT NULL CHECK
        // (state IN ('NEW', 'DONE'))"; the values are quoted as given.
        return addColumn(name, String.format("%s CHECK (%s IN (%s))", typeAndConstraints, name, allowed));
    }

    public SQLTable addConstraint(final String constraint) {
        mConstraints.add(constraint);
        return this;
    }

    /*package*/ String getName() {
        return mName;
    }

    /*package*/ List<String> getColumnNames() {
        return Collections.unmodifiableList(mColumnNames);
    }

    /*package*/ String getCreateStatement(final String tableName) {
        // The table name is a parameter so upgradeTable can create the definition under a
        // temporary name.
        final List<String> parts = new ArrayList<String>(mDefinitions);
        parts.addAll(mConstraints);
        return "CREATE TABLE " + tableName + " (" + TextUtils.join(", ", parts) + ");";
    }

    public static void createTablesInDB(final SQLiteDatabaseWrapper db, final List<SQLTable> tables) {
        for (final SQLTable table : tables) {
            // Tables are created in list order.
            db.execSQL(table.getCreateStatement(table.mName));
        }
    }
}
