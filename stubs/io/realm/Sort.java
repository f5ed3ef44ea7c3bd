// Stand-in for Realm Java's io.realm.Sort (the in-process Realm replacement).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
