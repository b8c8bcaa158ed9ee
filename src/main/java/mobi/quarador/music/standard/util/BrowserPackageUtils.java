/*
 * Finds an installed browser that can host Custom Tabs by checking each web-link handler for the
 * Custom Tabs service.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds a browser that serves Custom Tabs.
 */
public class BrowserPackageUtils {

    /**
     * The default browser's package when it serves Custom Tabs, else the first browser that does,
     * else null.
     */
    public static String getBrowserPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        // Both the resolved default and its activityInfo may be null; in that case no browser
        // counts as the default.
        String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null ? defaultInfo.activityInfo.packageName : null;
        String first = null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : browsers) {
            String pkg = info.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            // A browser without a service for the Custom Tabs connection action is skipped, even
            // when it is the default.
            if (pm.resolveService(service, 0) == null) continue;
            // Only the first match in query order is kept. With B and C both supporting Custom
            // Tabs and C the default, C is returned; if C lacks support, B is returned.
            if (pkg.equals(defaultPackage)) return pkg;
            if (first == null) first = pkg;
        }
        return first;
    }
}
