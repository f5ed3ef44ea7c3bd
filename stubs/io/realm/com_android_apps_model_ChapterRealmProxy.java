// Stand-in for the proxy Realm's annotation processor makes for com.android.apps.model.Chapter (part of the in-process Realm
// replacement): a managed Chapter is an instance of it, its values held in Chapter's own fields.
package io.realm;

import com.android.apps.model.Chapter;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class com_android_apps_model_ChapterRealmProxy extends Chapter implements RealmObjectProxy {
    static final class ChapterColumnInfo extends ColumnInfo {
        ChapterColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("Chapter"));
        }
    }

    private final transient ProxyState proxyState = new ProxyState();

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Realm's generated proxy adds each persisted field to this schema info through a builder, but
     * this stub passes only the class name and null and adds no fields here.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("Chapter", null);
    }

    public static ChapterColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ChapterColumnInfo(schemaInfo);
    }

    public static Chapter copyOrUpdate(Realm realm, ChapterColumnInfo columnInfo, Chapter object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.cache.copyIn(realm, object, columnInfo, cache);
    }

    public static Chapter createDetachedCopy(Chapter realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmCache.detach(realmObject, currentDepth, maxDepth, cache);
    }
}
