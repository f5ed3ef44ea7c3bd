// Stand-in for Realm Java's io.realm.ImportFlag (the in-process Realm replacement); the mediators pass it on.
package io.realm;

public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
