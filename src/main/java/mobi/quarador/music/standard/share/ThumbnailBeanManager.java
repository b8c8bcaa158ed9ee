package mobi.quarador.music.standard.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.standard.bean.ThumbnailBean;

/**
 * Lists the activities that take a shared image.
 */
public class ThumbnailBeanManager {

    /** One entry (icon, label, package, activity) per activity that handles ACTION_SEND of image/*. */
    public static List<ThumbnailBean> getShareTargets(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        List<ThumbnailBean> targets = new ArrayList<>();
        // With flags 0 the query adds no filter such as MATCH_DEFAULT_ONLY. Icons and labels are
        // loaded for each entry, so the cost grows with the number of matching apps, and the list
        // is empty when no app matches.
        for (ResolveInfo info : pm.queryIntentActivities(send, 0)) {
            ThumbnailBean bean = new ThumbnailBean();
            bean.icon = info.loadIcon(pm);
            bean.label = info.loadLabel(pm).toString();
            bean.packageName = info.activityInfo.packageName;
            bean.activityName = info.activityInfo.name;
            targets.add(bean);
        }
        return targets;
    }
}
