// Stand-in for the proxy Realm's annotation processor makes for com.apps.library.auto.notification.library.models.RealmData (part of the in-process Realm
// replacement): a managed RealmData is an instance of it, its values held in RealmData's own fields.
package io.realm;

import com.apps.library.auto.notification.library.models.RealmData;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class com_apps_library_auto_notification_library_models_RealmDataRealmProxy extends RealmData implements RealmObjectProxy {
    static final class RealmDataColumnInfo extends ColumnInfo {
        RealmDataColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("RealmData"));
        }
    }

    private final transient ProxyState proxyState = new ProxyState();

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("RealmData", "id");
    }

    public static RealmDataColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new RealmDataColumnInfo(schemaInfo);
    }

    /**
     * This stub ignores update and flags and hands every call to copyIn, whereas Realm's proxy,
     * when update is true, looks up the stored object with the same primary key and updates it.
     */
    public static RealmData copyOrUpdate(Realm realm, RealmDataColumnInfo columnInfo, RealmData object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.cache.copyIn(realm, object, columnInfo, cache);
    }

    public static RealmData createDetachedCopy(RealmData realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmCache.detach(realmObject, currentDepth, maxDepth, cache);
    }
}
