// Stand-in for Realm Java's io.realm.ObjectChangeSet (the in-process Realm replacement).
package io.realm;

public interface ObjectChangeSet {
    boolean isFieldChanged(String fieldName);
}
