// Stand-in for Realm Java's io.realm.internal.OsObjectSchemaInfo (the in-process Realm replacement): the
// schema a proxy declares for its class, here its name and primary key field (null when it has none).
package io.realm.internal;

public class OsObjectSchemaInfo {
    public final String className;
    public final String primaryKey;

    public OsObjectSchemaInfo(String className, String primaryKey) {
        this.className = className;
        this.primaryKey = primaryKey;
    }
}
