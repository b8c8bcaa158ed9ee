/*
 * Base activity for screens inside a navigation drawer. onCreate registers the activity with the
 * SysApplication singleton, reads the shared settings, stores the screen size in static fields,
 * inflates drawer_base and builds a DrawerMenuController. onResume refreshes the drawer menu and
 * shows a server-hint item when a release suffix exists; tapping that item opens a dialog that
 * switches the server environment. onResume and onDestroy both use the controller created in
 * onCreate, so they depend on it having run.
 */
package mobi.quarador.music.standard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.FrameLayout;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.server.EnvManager;
import mobi.quarador.music.standard.util.AppSettings;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.ForegroundTracker;
import mobi.quarador.music.standard.util.SessionManager;
import mobi.quarador.music.standard.util.drawer.DrawerMenuController;

public class DrawerBaseActivity extends AppCompatActivity {
  protected static final String TAG = "a";

  DrawerMenuController navigationDrawer;
  SharedPreferences prefs;
  AppSettings settings;
  FrameLayout contentFrame;
  /**
   * These are static, so all instances share them, and each onCreate overwrites them.
   */
  static int screenWidth;
  static int screenHeight;

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SysApplication.getInstance();
    SysApplication.getInstance().addActivity(this);
    settings = SysApplication.getInstance().preferenceHelper;
    prefs = settings.preferences;

    DisplayMetrics dm = new DisplayMetrics();
    WindowManager mWMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    mWMgr.getDefaultDisplay().getMetrics(dm);

    // A stored value of 0, which is also the default for an absent key, means no override, so the
    // display size is used. For example, appWidth 0 on a 1080-pixel-wide display gives 1080, while
    // appWidth 720 gives 720.
    int tempWidth = prefs.getInt("appWidth", 0);
    int tempHeight = prefs.getInt("appHeight", 0);
    screenWidth = tempWidth == 0 ? dm.widthPixels : tempWidth;
    screenHeight = tempHeight == 0 ? dm.heightPixels : tempHeight;

    ForegroundTracker.instance.lastForegroundState = true;
    setContentView(R.layout.drawer_base);
    // The lookup comes after setContentView so that it finds the frame inflated from drawer_base;
    // the controller is built afterwards and receives this activity.
    contentFrame = findViewById(R.id.content_frame);
    navigationDrawer = new DrawerMenuController(this);
    SysApplication.getInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
    SysApplication.getInstance();
    navigationDrawer.updateSuperfanVisibility();

    SysApplication.getInstance();
    final String releaseSuffix = SysApplication.getReleaseSuffix();
    final MenuItem serverHintMenuItem = navigationDrawer.navigationView.getMenu().findItem(R.id.menu_server_hint);
    // An empty or null suffix hides the item, so the environment picker can be reached only when a
    // suffix exists; otherwise the suffix becomes the item's title.
    if (TextUtils.isEmpty(releaseSuffix)) {
      serverHintMenuItem.setVisible(false);
    } else {
      serverHintMenuItem.setTitle(releaseSuffix);
      serverHintMenuItem.setOnMenuItemClickListener((item) -> showDebugEnvDialog(item));
    }

    SysApplication.getInstance();
  }

  /**
   * getIdentifier returns 0 when no such dimension exists, and then the method returns 0 instead
   * of throwing.
   */
  public final int getStatusBarHeight() {
    int result = 0;
    final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private boolean showDebugEnvDialog(MenuItem item) {
    new StringBuilder("getCurrentDebugEnv - currentDebugEnv: ").append(EnvManager.environmentName);
    int currentEnvIndex;
    // Maps the current environment name to its position in DebugEnvValues so the dialog can
    // pre-check it; for example, "Demo" gives 3. Any unrecognised name falls to 0, the same as
    // Development.
    switch (EnvManager.environmentName) {
      case "Staging":
        currentEnvIndex = 1;
        break;
      case "Production":
        currentEnvIndex = 2;
        break;
      case "Demo":
        currentEnvIndex = 3;
        break;
      case "Bugfix":
        currentEnvIndex = 4;
        break;
      case "India":
        currentEnvIndex = 5;
        break;
      case "Development":
      default:
        currentEnvIndex = 0;
        break;
    }

    // This order must match the switch above and the copy in applyDebugEnv, because only indices
    // pass between them.
    final String[] DebugEnvValues = {
      "Development",
      "Staging",
      "Production",
      "Demo",
      "Bugfix",
      "India"
    };
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setTitle("Choose server env")
      .setIcon(new BitmapDrawable(getResources(), OfficialImages.Loader.getRoundedArtistBitmap(this)));
    // single choice list of environments, current one checked
    builder.setSingleChoiceItems(DebugEnvValues, currentEnvIndex, (dialog, which) -> applyDebugEnv(currentEnvIndex, dialog, which));
    // Returning true marks the menu click as handled.
    builder.setNegativeButton("Cancel", null).show();
    return true;
  }

  /**
   * Picking the already-checked entry returns early and leaves the dialog open. Otherwise the
   * chosen name is saved under DebugEnv, the session is reset on the official package or logged
   * out elsewhere, EnvManager is reset, and only then is the dialog dismissed.
   */
  private static void applyDebugEnv(final int currentEnvIndex, final DialogInterface dialog, final int which) {
    if (which == currentEnvIndex) { // no change
      return;
    }

    final String[] DebugEnvValues = {
        "Development",
        "Staging",
        "Production",
        "Demo",
        "Bugfix",
        "India" };
    FileUtil.saveStringToFile("DebugEnv", DebugEnvValues[which]);

    if (SysApplication.getInstance().isOfficialPackage) {
      SessionManager.resetAppStateWithScreen(false);
    } else {
      SessionManager.performLogout(false);
    }
    EnvManager.reset();
    dialog.dismiss();
  }

  @Override
  public void onDestroy() {
    // Clears the controller's references to this activity and its views, then removes the activity
    // from the list that onCreate added it to.
    navigationDrawer.activity = null;
    navigationDrawer.drawerLayout = null;
    navigationDrawer.navigationView = null;
    navigationDrawer = null;
    contentFrame = null;
    SysApplication.getInstance().activities.remove(this);

    super.onDestroy();
  }
}
