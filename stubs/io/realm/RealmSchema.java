// Stand-in for Realm Java's io.realm.RealmSchema (the in-process Realm replacement): the classes of a
// configuration's module, and their column info made by the module's mediator.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealmSchema {
    private final RealmCache cache;
    private final OsSchemaInfo schemaInfo;
    private final Map<Class<?>, ColumnInfo> columnInfos = new ConcurrentHashMap<>();

    RealmSchema(RealmCache cache) {
        this.cache = cache;
        this.schemaInfo = new OsSchemaInfo(cache.config.mediator.getExpectedObjectSchemaInfoMap().values());
    }

    public RealmObjectSchema get(String className) {
        Class<?> clazz = cache.classOf(className);
        return clazz == null ? null : new RealmObjectSchema(clazz);
    }

    public boolean contains(String className) {
        return cache.classOf(className) != null;
    }

    /** Classes are the module's model classes; one cannot be made at run time here. */
    public RealmObjectSchema create(String className) {
        throw new UnsupportedOperationException(className + " has no model class in this configuration's module.");
    }

    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        return columnInfos.computeIfAbsent(clazz, c -> cache.config.mediator.createColumnInfo(clazz, schemaInfo));
    }
}
