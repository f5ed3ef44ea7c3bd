// Stand-in for the proxy Realm's annotation processor makes for com.android.apps.model.RealmDownload (part of the in-process Realm
// replacement): a managed RealmDownload is an instance of it, its values held in RealmDownload's own fields.
package io.realm;

import com.android.apps.model.RealmDownload;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

public class com_android_apps_model_RealmDownloadRealmProxy extends RealmDownload implements RealmObjectProxy {
    static final class RealmDownloadColumnInfo extends ColumnInfo {
        RealmDownloadColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("RealmDownload"));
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
        return new OsObjectSchemaInfo("RealmDownload", null);
    }

    public static RealmDownloadColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new RealmDownloadColumnInfo(schemaInfo);
    }

    public static RealmDownload copyOrUpdate(Realm realm, RealmDownloadColumnInfo columnInfo, RealmDownload object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.cache.copyIn(realm, object, columnInfo, cache);
    }

    public static RealmDownload createDetachedCopy(RealmDownload realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return RealmCache.detach(realmObject, currentDepth, maxDepth, cache);
    }
}
