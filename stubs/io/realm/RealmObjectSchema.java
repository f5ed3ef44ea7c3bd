// Stand-in for Realm Java's io.realm.RealmObjectSchema (the in-process Realm replacement). The stored
// fields of a class are those of its model class, fixed at compile time, so the field edits of a
// migration have nothing to change here and leave the schema as it is.
package io.realm;

public class RealmObjectSchema {
    private final Class<?> clazz;

    RealmObjectSchema(Class<?> clazz) {
        this.clazz = clazz;
    }

    public boolean hasField(String fieldName) {
        return RealmCache.fields(clazz).containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return this;
    }
}
