// Stand-in for Realm Java's io.realm.DynamicRealmObject (the in-process Realm replacement): a stored object
// read and written by field name.
package io.realm;

import java.util.List;

public class DynamicRealmObject {
    final Object object;

    DynamicRealmObject(Object object) {
        this.object = object;
    }

    public RealmList<DynamicRealmObject> getList(String fieldName) {
        // A new list, not Realm's live one.
        RealmList<DynamicRealmObject> list = new RealmList<>();
        for (Object element : (List<?>) RealmCache.get(object, fieldName)) list.items.add(new DynamicRealmObject(element));
        return list;
    }

    public void set(String fieldName, Object value) {
        RealmCache.set(object, fieldName, value);
    }
}
