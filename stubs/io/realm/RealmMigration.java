// Stand-in for Realm Java's io.realm.RealmMigration (the in-process Realm replacement).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
