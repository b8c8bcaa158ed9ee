/*
 * Builds and drives the navigation drawer for a host activity. The constructor finds the drawer
 * and navigation views in the activity layout, fills the header with the artist image and name,
 * applies the app font to every menu title, and sets which optional items are visible. Tapping a
 * menu item logs a tap event, then either starts navigation at once or prepares an intent that is
 * started only after the drawer closes. Header taps are counted across the controller's lifetime
 * and, from the fifteenth tap on, open the debug screen.
 */
package mobi.quarador.music.standard.util.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevio.EventParams;
import com.talmetec.tracking.TrackingCenter;
import com.uservoice.uservoicesdk.activity.ContactActivity;
import com.uservoice.uservoicesdk.UserVoice;

import quarador.android.a637.R;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.DebugActivity;
import mobi.quarador.music.standard.DrawerBaseActivity;
import mobi.quarador.music.standard.FanBoardActivity;
import mobi.quarador.music.standard.HistoryActivity;
import mobi.quarador.music.standard.SettingsActivity;
import mobi.quarador.music.standard.WebViewActivityNew;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.subscribe.SubscribeActivity;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.ThemeColorUtil;
import mobi.quarador.music.standard.util.UserPrefs;
import mobi.quarador.music.standard.util.extendobject.CustomTypefaceSpan;

/**
 * Each instance is bound to one activity and its views for as long as that activity lives.
 */
public final class DrawerMenuController {
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public Activity activity;
    /**
     * Header-image taps counted since construction. It is never reset, so after the fifteenth tap
     * every further tap opens the debug screen again.
     */
    private int clickCount;

    /**
     * The host layout must contain drawer_layout and nvView, and the host must be a
     * DrawerBaseActivity, because it is cast for the status bar height.
     */
    public DrawerMenuController(final Activity hostActivity){
        this.activity = hostActivity;
        clickCount = 0;
        drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Logged on every opening of the drawer, not just the first.
                SysApplication.getInstance().amplitudeClient.logEvent("MenuPV");
            }
        });

        navigationView = (NavigationView) this.activity.findViewById(R.id.nvView);
        ImageView headerImage = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.imageView);
        headerImage.setPadding(15, 15, 15, 15);
        OfficialImages.Loader.loadImage(hostActivity, headerImage, true, false);
        ((TextView)navigationView.getHeaderView(0).findViewById(R.id.textView)).setText(OfficialImages.Loader.getArtistName(hostActivity));
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.header);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        // The top margin equals the status bar height, so the header starts below the status bar
        // instead of under it.
        params.setMargins(0, ((DrawerBaseActivity)hostActivity).getStatusBarHeight(), 0, 0);
        header.setLayoutParams(params);

        navigationView.getHeaderView(0).findViewById(R.id.imageView).setOnClickListener(clickedView -> handleHeaderClick(hostActivity, clickedView));
        Menu menu = navigationView.getMenu();
        int menu_count = menu.size();
        // Fonts are applied to each top-level item and to the items of its submenu, one level deep
        // only.
        for(int index = 0; index < menu_count; index++){
            MenuItem item = menu.getItem(index);
            SubMenu sub = item.getSubMenu();
            if ( sub != null && sub.size() > 0 ) {
                for ( int subIndex = 0; subIndex < sub.size(); subIndex++ ) {
                    MenuItem subItem = sub.getItem(subIndex);
                    applyMenuFont(subItem);
                }
            }
            applyMenuFont(item);
        }

        // The credit (stars) item is hidden on Kindle Fire devices.
        if (SysApplication.isKindleFire()) {
            menu.findItem(R.id.menu_credit).setVisible(false);
        }

        // This is also public, so callers can refresh the item after the subscription or login
        // state changes.
        updateSuperfanVisibility();

        // The store item is tinted and shown only when promotions are enabled. Otherwise it keeps
        // the visibility set in the menu resource.
        if (SysApplication.getInstance().isPromotionEnabled()) {
            MenuItem menuStore = menu.findItem(R.id.menu_store);
            ThemeColorUtil.tintMenuIcon(menuStore);
            menuStore.setVisible(true);
        }
        navigationView.setNavigationItemSelectedListener(
                menuItem -> onDrawerItemSelected(menuItem));
    }

    private void handleHeaderClick(final Activity hostActivity, View view) {
        clickCount++;
        // Tapping the header image 15 times opens the debug screen
        if (clickCount >= 15) {
            Intent intent = new Intent(hostActivity, DebugActivity.class);
            hostActivity.startActivity(intent);
            drawerLayout.closeDrawers();
        }
    }

    /**
     * A new Typeface is loaded from assets on every call, once per menu item. The span covers the
     * whole title.
     */
    private void applyMenuFont(MenuItem menuItem) {
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font_type));
        SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("" , tf), 0 , mNewTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(mNewTitle);
    }

    /**
     * Shown only when all three hold: subscriptions are enabled in the remote config, the user is
     * not subscribed, and no artist is logged in.
     */
    public void updateSuperfanVisibility() {
        navigationView.getMenu().findItem(R.id.menu_superfan).setVisible(RemoteConfigHolder.config.subscription.isEnabled() && !SysApplication.getInstance().isSubscribed() && !SysApplication.getInstance().isArtistLoggedIn());
    }

    /**
     * Always returns true, so the NavigationView treats every selection as handled.
     */
    private boolean onDrawerItemSelected(MenuItem item) {
        Intent intent = null;
        new StringBuilder("selectDrawerItem: ").append(item);
        switch(item.getItemId()){
            case R.id.menu_server_hint:
                // Returns before the drawer is closed, so tapping this item leaves the drawer
                // open.
                return true;
            case R.id.menu_credit:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("stars"));
                // No navigation happens when the host is already the history screen, which avoids
                // stacking a second copy.
                if (!(activity instanceof HistoryActivity)) {
                    ActivityNavigator.openHistory(activity, ApiManager.LoginType2.TYPE_MENU_STAR);
                }
                break;
            case R.id.menu_fanboard:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("fanboard"));
                if (!(activity instanceof FanBoardActivity)) {
                    ActivityNavigator.openActivity(activity, FanBoardActivity.class, ApiManager.LoginType2.TYPE_MENU_FANBOARD);
                }
                break;
            case R.id.menu_settings:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("settings"));
                if (!(activity instanceof SettingsActivity)) {
                    // The intent is only prepared here and started at the end, after the drawer
                    // has closed.
                    intent  = new Intent(activity, SettingsActivity.class);
                }
                break;
            case R.id.menu_superfan:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("subscription"));
                // Stores the Menu prompt source name in the shared static field before the
                // subscribe screen opens.
                TrackingCenter.userId = EventParams.PromptSource.Menu.name();
                // Logged-in users go straight to the subscribe screen. Others are routed through
                // ActivityNavigator with the subscription login type.
                if (SysApplication.isLogin) {
                    intent = new Intent(activity, SubscribeActivity.class);
                } else {
                    ActivityNavigator.openActivity(activity, SubscribeActivity.class, ApiManager.LoginType2.TYPE_MENU_SUBSCRIPTION);
                }
                break;
            case R.id.menu_help:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("help"));
                if (!(activity instanceof WebViewActivityNew)) {
                    intent = new Intent(activity, WebViewActivityNew.class);
                    intent.putExtra("url", activity.getString(R.string.FaqLink));
                }
                break;
            case R.id.menu_feedback:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("feedback"));
	            // Specify advanced config values
                Map<String, String> advancedConfig = new HashMap<>();

                // These custom fields go with the feedback form, so each report carries the user,
                // device, OS and app details.
                advancedConfig.put("userId", String.valueOf(SysApplication.userId));
                advancedConfig.put("deviceUdid", SysApplication.getDeviceUuid());
                advancedConfig.put("displayName", SysApplication.getInstance().getMyNickName());
                advancedConfig.put("memberCode", AccountHelper.instance.getUserAccount());
                advancedConfig.put("Device model name", Build.MANUFACTURER + "(" + Build.MODEL + ")");
                advancedConfig.put("OS version", Build.VERSION.RELEASE);
                advancedConfig.put("App name", SysApplication.forumId);
                advancedConfig.put("App version", SysApplication.getInstance().getAppVersionName());
                advancedConfig.put("subPlatform", UserPrefs.getSubPlatform(SysApplication.getInstance()));

                com.uservoice.uservoicesdk.Config config = new com.uservoice.uservoicesdk.Config("feedback.uservoice.example");
                config.setCustomFields(advancedConfig);

                Context context = activity;
                // The SDK is initialised with the fields first, and only then is its contact
                // screen started.
                UserVoice.init(config, context);
                Context baseContext = activity;
                baseContext.startActivity(new Intent(baseContext, ContactActivity.class));
                break;
            case R.id.menu_store:
                SysApplication.getInstance().amplitudeClient.trackEvent("MenuItemTap", new EventParams().setItem("store"));
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfigHolder.config.store.url)));
                break;
        }
        // Turning off checkable keeps the tapped item from staying highlighted the next time the
        // drawer opens.
        item.setCheckable(false);
        // Close the drawer
        drawerLayout.closeDrawers();
        // Only branches that set an intent reach this point with one. Branches that navigate
        // themselves leave it null.
        if (intent!=null) activity.startActivity(intent);
        return true;
    }
}
