/*
 * Reads the IronSource app key from the application's manifest meta-data. getAppKey queries
 * PackageManager with GET_META_DATA and reads the string under a fixed key, throwing if it is
 * absent. Every failure, checked or not, leaves through rethrow without being wrapped.
 */
package ads.metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public final class MetadataReader {

    public static final MetadataReader INSTANCE = new MetadataReader();

    private MetadataReader() {

    }

    public String getAppKey(@NonNull Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String value =
                applicationInfo.metaData.getString("com.ss.library.ad.ironsource.AppKey");
            if (value != null) {
                return value;
            } else {
                throw new RuntimeException("IronSource app key not found");
            }
        } catch (Throwable error) {
            // rethrow never returns normally; the throw keyword lets the method end without a
            // return value.
            throw rethrow(error);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
