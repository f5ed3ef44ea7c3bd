// Stand-in for Realm Java's io.realm.RealmModel (the in-process Realm replacement): marks a model class.
package io.realm;

public interface RealmModel {
}
