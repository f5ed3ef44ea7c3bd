// Stand-in for Realm Java's io.realm.FieldAttribute (the in-process Realm replacement).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
