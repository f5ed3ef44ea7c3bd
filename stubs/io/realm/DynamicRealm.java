// Stand-in for Realm Java's io.realm.DynamicRealm (the in-process Realm replacement): the instance a
// migration gets, reaching objects by class name.
package io.realm;

public class DynamicRealm extends BaseRealm {
    DynamicRealm(RealmCache cache) {
        super(cache);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkIfValid();
        return new RealmQuery<>(cache, cache.classOf(className), null, true);
    }
}
