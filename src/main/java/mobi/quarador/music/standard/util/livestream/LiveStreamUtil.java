package mobi.quarador.music.standard.util.livestream;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.ForumConfigManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.AccountHelper;

public class LiveStreamUtil {
    /**
     * volatile together with the double-checked lock in getInstance means only one instance is
     * created, even when threads race on the first call.
     */
    private static volatile LiveStreamUtil instance;
    private final String tag = "LiveStreamUtil";
    public String deeplink;
    public String nickname;
    /**
     * Read only once, when the singleton is constructed; getInstance never updates it afterwards.
     */
    public Activity activity = SysApplication.getInstance().currentActivity;

    public static LiveStreamUtil getInstance() {
        if (instance == null) {
            synchronized (LiveStreamUtil.class) {
                if (instance == null) {
                    instance = new LiveStreamUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty string if UTF-8 encoding throws.
     */
    public final String getGoLiveDeeplink() {
        String res = "";
        try {

            String avatar = "https://artisticon.example/" + SysApplication.forumId + ".png";
            String nickname = OfficialImages.Loader.getArtistName(activity);

            // The two package names are joined by a comma, which the encoding below turns into
            // %2C.
            String pid = ApiManager.getInstance().getConvertPackageName() + "," + SysApplication.getInstance().getDisplayPackageName();

            // Official packages may override the default endpoint key with their own config
            String goliveEndpointKey = EnvManager.getEnv().getApiUrl();
            // The override applies only when this is an official package and an official config
            // exists; otherwise the environment API URL is used.
            if (SysApplication.getInstance().isOfficialPackage && ForumConfigManager.getOfficialAppConfig() != null) {
                goliveEndpointKey = ForumConfigManager.getOfficialAppConfig().getGoliveEndpointKey();
            }

            // aID, pID, nickname and avatar are URL-encoded, while ep, hs, pub and sub are
            // appended as they are.
            String deepLinkUrl = "golive://app/?aID="
                    + URLEncoder.encode(AccountHelper.instance.getUserAccount(), "UTF-8")
                    + "&pID=" + URLEncoder.encode(pid, "UTF-8")
                    + "&nickname=" + URLEncoder.encode(nickname, "UTF-8")
                    + "&avatar=" + URLEncoder.encode(avatar, "UTF-8")
                    + "&ep=" + goliveEndpointKey
                    + "&hs=" + EnvManager.getEnv().getShortCode()
                    + "&pub=" + SysApplication.getInstance().getPubnubPublishKey()
                    + "&sub=" + SysApplication.getInstance().getPubnubSubscribeKey();
            res = deepLinkUrl;
        } catch (UnsupportedEncodingException e) {
            Log.e(tag, "getGoLiveDeeplink - UnsupportedEncodingException");
        }

        return res;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent, which turns the
     * result false; any other exception propagates.
     */
    public final boolean isAppInstalled(String packageName) {
        boolean installed = true;
        PackageManager packageManager = activity.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(tag, "appExist - NameNotFoundException - e: " + e);
            installed = false;
        }
        return installed;
    }

}
