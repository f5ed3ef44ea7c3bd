// Stand-in for Realm Java's io.realm.internal.ColumnInfo (the in-process Realm replacement): what Realm
// needs to know of a class's columns; here its primary key field (null when it has none).
package io.realm.internal;

public abstract class ColumnInfo {
    public final String primaryKey;

    protected ColumnInfo(OsObjectSchemaInfo objectSchemaInfo) {
        this.primaryKey = objectSchemaInfo.primaryKey;
    }
}
