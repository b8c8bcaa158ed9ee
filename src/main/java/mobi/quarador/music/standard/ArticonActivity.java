/*
 * Shows the articon picker: a strip of tab icons above a ViewPager, with tab 0 for recent stickers
 * and one tab for each sticker directory found under the cache. On each resume it unpacks sticker
 * assets and collects the per-forum and generic two-digit directories. It then rebuilds the tabs
 * from each directory's tab_ images and installs one page fragment per tab. Finally it selects the
 * tab for a requested sticker path or, with an empty history, the first directory. Tab clicks and
 * page swipes keep the pager, the TabWidget, the selected tab view and mCurrentPosition in step,
 * and the tab scroller follows the page. A pending direct share is read from default shared
 * preferences into static fields, and each pause wipes both the fields and those preferences.
 */
package mobi.quarador.music.standard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.flipboard.bottomsheet.BottomSheetLayout;

import quarador.android.a637.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import mobi.quarador.music.content.PermissionHelper;
import mobi.quarador.music.standard.articon.ArticonGridView;
import mobi.quarador.music.standard.articon.ArticonRecentGridView;
import mobi.quarador.music.standard.articon.ArticonSelectListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.util.FileUtil;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.util.adapter.FragmentListAdapter;
import mobi.quarador.music.standard.util.extendobject.StickerHorizontalScrollView;
import mobi.quarador.music.standard.util.fragment.StickerGridFragment;

/**
 * set the articon page
 *
 */

public class ArticonActivity extends HeaderBaseActivity implements ViewPager.OnPageChangeListener,
        PermissionHelper.PermissionCallbacks, ArticonSelectListener {

    /**
     * Static so that getBottomSheet can hand the sheet to other classes without an activity
     * reference. onCreate sets it and onDestroy nulls it, so callers may get null.
     */
    private static BottomSheetLayout mBottomSheet;
    private StickerHorizontalScrollView mHorizontalScroller;

    /**
     * Index of the selected tab and page: 0 is the recent tab, and i is paths.get(i - 1). It
     * survives across resumes, so each setupPager starts from the last selection unless
     * selectInitialTab overrides it.
     */
    private int mCurrentPosition = 0;

    private ViewPager mPager;
    private TabWidget tabWidget;
    /**
     * One inflated tab view per pager page, indexed like mCurrentPosition and rebuilt in onResume.
     */
    private View[] tabViews;
    private Intent mIntent;
    /**
     * Static direct-share state, loaded from the directShare and directShareActiveName preferences
     * in onCreate or onNewIntent and reset to false or empty in onPause.
     */
    public static boolean directSharePending = false;
    public static boolean directShareFlag = false;
    public static String directShareText = "";
    public static String directShareName = "";
    private SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(SysApplication.getInstance());
    /**
     * Sticker directory to open first, taken from the stickerFilePath intent extra. It is ignored
     * while a direct share is pending and cleared on pause.
     */
    private String stickerFilePath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articon_main_new);

        setPageName(R.string.menu_emojis);
        // A stored direct share takes precedence: when one is pending, the intent extra is not
        // read.
        if (!TextUtils.isEmpty(sharedPreferences.getString("directShare", ""))) {
            directSharePending = true;
            directShareText = sharedPreferences.getString("directShare", "");
            directShareName = sharedPreferences.getString("directShareActiveName", "");
        } else if (getIntent() != null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("stickerFilePath"))) {
                stickerFilePath = getIntent().getStringExtra("stickerFilePath");
            }
        }
        mBottomSheet = findViewById(R.id.bottomsheet);
        mPager = findViewById(R.id.articons_pager);
        mPager.setOnPageChangeListener(this);
        mHorizontalScroller = findViewById(
                R.id.articon_tab_scrollview);

        OfficialDownloadConfigService.OfficialConfigUtils.preloadStickers(false);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIntent = intent;
        // Same precedence as onCreate: with a pending direct share, the new intent's extra is
        // skipped.
        if (!TextUtils.isEmpty(sharedPreferences.getString("directShare", ""))) {
            directSharePending = true;
            directShareText = sharedPreferences.getString("directShare", "");
            directShareName = sharedPreferences.getString("directShareActiveName", "");
            return;
        }
        if (!TextUtils.isEmpty(mIntent.getStringExtra("stickerFilePath"))) {
            stickerFilePath = mIntent.getStringExtra("stickerFilePath");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Tabs and pages are rebuilt from disk on every resume, so removeAllViews first drops
            // the previous tab set.
            tabWidget = findViewById(R.id.tabWidget1);

            tabWidget.setStripEnabled(false);
            tabWidget.setDividerDrawable(null);
            tabWidget.removeAllViews();

            // cache/stickers/<forumId> is created before listing, so collectStickerPaths always
            // has a directory to scan.
            File dir = new File(getCacheDir(), "/stickers");
            dir.mkdirs();

            String forumId = SysApplication.forumId;
            File forumDir = new File(dir, "/" + forumId);
            forumDir.mkdirs();

            List<String> paths = collectStickerPaths(forumDir);
            // One extra slot holds the recent tab at index 0; for example, 3 directories give 4
            // tabs, indices 0 to 3.
            tabViews = new View[paths.size() + 1];

            addTab(0, setHeaderStars("recentTab"));

            // Tab i shows directory i - 1, which keeps tab indices equal to pager positions.
            for (int i = 1, size = paths.size(); i <= size; i++) {
                addTab(i, setHeaderStars(paths.get(i - 1)));
            }

            setupPager(paths, paths);
        } catch (Exception e) {
            Log.e("ArticonActivity", "onResume - Exception - ex: " + e);
        }
    }

    @Override
    public void onPause() {
        try {
            // Every pause ends a direct share both in memory and in preferences, so a share
            // applies to one visit. apply writes asynchronously.
            directSharePending = false;
            directShareFlag = false;
            directShareText = "";
            directShareName = "";
            stickerFilePath = "";
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("directShare", "");
            editor.putString("directShareActiveName","");
            editor.apply();
        } catch (Exception e) {
            Log.e("ArticonActivity", "onPause - Exception - ex: " + e);
        }
        super.onPause();
    }

    /**
     * Picks mCurrentPosition. With a requested path, it takes the tab whose directory equals that
     * path, adding 1 for the recent tab; with no break, the last match wins. With no request, an
     * empty history "[]" and position still 0, it takes tab 1 instead of the empty recent tab. If
     * nothing matches, the previous selection stays.
     */
    private void selectInitialTab(List<String> paths) {
        String historyJson = FileUtil.loadHistoryStickers();
        if (!TextUtils.isEmpty(stickerFilePath)) {
            for (int i = 0, size = paths.size(); i < size; i++) {
                if (paths.get(i).equals(stickerFilePath)) mCurrentPosition = i + 1;
            }
        } else if (historyJson.equals("[]") && mCurrentPosition == 0) {
            mCurrentPosition = 1;
        }
    }

    /**
     * Builds one StickerGridFragment for the recent tab plus one per path, so the page count
     * equals tabViews.length. Selection is applied only after the adapter is set, because
     * ViewPager ignores setCurrentItem without one. Passing false jumps to the page without
     * animation.
     */
    private void setupPager(final List<String> paths, List<String> tabPaths) {
        final List<Fragment> fragments = new Vector<>();

        fragments.add(Fragment.instantiate(this, StickerGridFragment.class.getName()));

        for (int i = 0, size = paths.size(); i < size; i++) {
            fragments.add(Fragment.instantiate(this, StickerGridFragment.class.getName()));
        }

        FragmentListAdapter mPagerAdapter = new FragmentListAdapter(getSupportFragmentManager(), fragments, paths);
        mPager.setAdapter(mPagerAdapter);

        selectInitialTab(tabPaths);

        mPager.setCurrentItem(mCurrentPosition, false);
        tabWidget.setCurrentTab(mCurrentPosition);
    }


    /**
     * Inflates tab i, gives its image the state drawable and adds it to the widget in index order.
     * The click lambda captures i, so i must equal the matching pager position.
     */
    private void addTab(final int i, StateListDrawable header) {
        tabViews[i] = LayoutInflater.from(this).inflate(R.layout.sticker_tabs_image, null);
        ImageView imageView = tabViews[i].findViewById(R.id.sticker_tabs_imageview);
        imageView.setBackgroundDrawable(header);
        tabViews[i].setBackgroundResource(R.drawable.articon_layout_background);
        imageView.setFocusable(true);
        tabViews[i].setFocusable(true);
        tabWidget.addView(tabViews[i]);

        tabViews[i].setOnClickListener(v -> selectTab(i, imageView, v));
    }

    /**
     * When the page changes, moving the pager also fires onPageSelected, which deselects the old
     * tab. Here the new tab and its image are marked selected directly.
     */
    private void selectTab(int i, ImageView imageView, View v) {
        mPager.setCurrentItem(i);
        tabWidget.setCurrentTab(i);
        tabViews[i].setSelected(true);
        imageView.setSelected(true);
    }

    /**
     * Builds a state drawable for one tab. "recentTab" uses the bundled history icons. Any other
     * value is a directory, and its files whose names contain "tab_" supply a highlighted image
     * (suffix after the last "_" contains "1") and a default image (suffix contains "0").
     */
    private StateListDrawable setHeaderStars(String tabs) {

        StateListDrawable drawables = new StateListDrawable();

        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        BitmapDrawable d;
        if (tabs.equalsIgnoreCase("recentTab")) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sticker_history_red, options);
            d = new BitmapDrawable(bitmap);
            // Highlighted entries are added before the empty-state default, because a
            // StateListDrawable uses the first matching entry and an empty state set matches
            // everything.
            drawables.addState(new int[]{android.R.attr.state_pressed}, d);
            drawables.addState(new int[]{android.R.attr.state_focused}, d);
            drawables.addState(new int[]{android.R.attr.state_selected}, d);
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.sticker_history, options);
            d = new BitmapDrawable(bitmap);
            drawables.addState(new int[]{}, d);
        } else {
            File[] files = new File(tabs).listFiles(ArticonActivity::isTabIcon);
            if (files != null && files.length > 0) {
                // Names are walked in descending order so "1" images are added before "0" ones.
                // For example, tab_0.png and tab_1.png are visited as tab_1.png, then tab_0.png,
                // which puts the highlighted states ahead of the catch-all.
                Arrays.sort(files);
                for (int i1 = files.length - 1; i1 >= 0; i1--) {
                    bitmap = BitmapFactory.decodeFile(files[i1].getPath(), options);

                    d = new BitmapDrawable(bitmap);
                    // For tab_1.png the suffix is "1.png". A suffix containing both digits, such
                    // as "10.png", counts as highlighted because this test runs first.
                    if (files[i1].getName().substring(files[i1].getName().lastIndexOf("_") + 1).contains("1")) {
                        drawables.addState(new int[]{android.R.attr.state_pressed}, d);
                        drawables.addState(new int[]{android.R.attr.state_focused}, d);
                        drawables.addState(new int[]{android.R.attr.state_selected}, d);
                    } else if (files[i1].getName().substring(files[i1].getName().lastIndexOf("_") + 1).contains("0")) {
                        drawables.addState(new int[]{}, d);
                    }
                }
            }
        }

        return drawables;
    }

    /**
     * Filter for tab icon images; it matches "tab_" anywhere in the name.
     */
    private static boolean isTabIcon(final File file) {
        return file.getName().contains("tab_");
    }

    /**
     * Collect a list of Articon directories.
     */
    @SuppressWarnings("ConstantConditions")
    private List<String> collectStickerPaths(File cacheDir) {
        final String forumId = SysApplication.forumId;

        final List<String> paths = new ArrayList<>();
        List<String> perforumPaths = new ArrayList<>();

        // Assets are unpacked before listing, so freshly unpacked directories are included.
        StickerAssetUtil.unpackStickerFiles(this);

        // Per-forum stickers
        File[] perforumDirs = cacheDir.listFiles();
        if (perforumDirs != null) {
            // Descending order
            Arrays.sort(perforumDirs, Collections.reverseOrder());
            // Only two-digit directory names such as "07" become sticker sets.
            // Collections.reverseOrder on File compares pathnames, so "12" is listed before "07".
            for (File file : perforumDirs) {
                if (file.isDirectory() && file.getName().matches("\\d{2}")) {
                    perforumPaths.add(file.getPath());
                }
            }
        }

        // Keeps the stored share text in step with the current string resource. When they differ,
        // the ArticonShareTextFiles entry under this forum is deleted and the new text is saved;
        // when nothing is stored, the text is simply saved.
        final String content = FileUtil.loadArticonShareText(forumId);
        final String shareText = getString(R.string.articonShareText);
        if (!TextUtils.isEmpty(content)) {
            if (!content.equals(shareText)) {
                final File dirFile = new File(getCacheDir() + "/stickers/" + forumId, "ArticonShareTextFiles");
                if (dirFile.exists()) dirFile.delete();
                FileUtil.saveArticonShareText(shareText, forumId);
            }
        } else FileUtil.saveArticonShareText(shareText, forumId);

        // Generic stickers
        List<String> sharedPaths = new ArrayList<>();
        StickerAssetUtil.unpackDefaultArticons(this);
        // Generic sets live in a "generic" folder beside the forum folders, that is, in the parent
        // of cacheDir.
        File[] sharedDir = new File(cacheDir.getParent()).listFiles(ArticonActivity::isGenericFolder);
        if (sharedDir != null && sharedDir.length > 0) {
            for (File dir : sharedDir) {
                File[] sharedDirs = dir.listFiles();
                Arrays.sort(sharedDirs, Collections.reverseOrder());
                for (File file : sharedDirs) {
                    if (file.isDirectory() && file.getName().matches("\\d{2}")) {
                        sharedPaths.add(file.getPath());
                    }
                }
            }
        }

        // Either branch yields the per-forum sets first, then the generic ones.
        if (perforumPaths.size() == 0) {
            paths.addAll(sharedPaths);
        } else {
            paths.addAll(perforumPaths);
            paths.addAll(sharedPaths);
        }

        return paths;
    }

    private static boolean isGenericFolder(final File file) {
        return file.isDirectory() && file.getName().equals("generic");
    }

    /**
     * Pager adapter whose pages are ArticonGridView root views, used directly as page keys.
     * onArticonSelected searches it for the recent-grid page.
     */
    static final class ArticonPagerAdapter extends PagerAdapter {
        List<ArticonGridView> pages;

        @Override
        public final int getCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public final Object instantiateItem(@NonNull ViewGroup container, int position) {
            final View view = pages.get(position).rootView;
            // Page views are inserted at index 0. A null root view is returned without being
            // attached.
            if (view != null) container.addView(view, 0);
            return view;
        }

        @Override
        public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // An identity check is enough because instantiateItem returns the view itself as the
            // key.
            return object == view;
        }
    }

    @Override
    public final void onArticonSelected(Context context, File file) {
        // Hands a chosen sticker to the first ArticonRecentGridView page. Nothing happens unless
        // the pager holds an ArticonPagerAdapter that has such a page.
        ArticonRecentGridView gridView = null;

        if (mPager.getAdapter() instanceof ArticonPagerAdapter) {
            for (ArticonGridView page : ((ArticonPagerAdapter) mPager.getAdapter()).pages) {
                if (page instanceof ArticonRecentGridView) {
                    gridView = (ArticonRecentGridView) page;
                    break;
                }
            }
        }

        if (gridView != null) gridView.onArticonSelected(context, file);
    }

    /**
     * Keeps the tab of the scrolled page centred in the tab scroller.
     *
     * @param position             position
     * @param positionOffset       positionOffset
     * @param positionOffsetPixels positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Centres the tab at position: scroll x = tab left - (scroller width - tab width) / 2.
        // With left 600, a scroller width of 720 and a tab width of 120, this gives 300, which
        // places the tab centre (660) at the scroller centre (300 + 360).
        View view = tabWidget.getChildAt(position);
        if (view != null) {
            int scrollXPosition = view.getLeft() - (mHorizontalScroller.getWidth() - view.getWidth()) / 2;
            mHorizontalScroller.scrollTo(scrollXPosition, 0);
        } else {
            // With no tab at that index, the scroller moves by the page's pixel offset instead.
            mHorizontalScroller.scrollBy(positionOffsetPixels, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Reselecting the current page changes nothing.
        if (mCurrentPosition == position) {
        } else {
            // The old index is range-checked because mCurrentPosition can outlast a rebuild that
            // has fewer tabs.
            if (mCurrentPosition >= 0 && mCurrentPosition < tabViews.length) {
                tabViews[mCurrentPosition].setSelected(false);
            }
            tabViews[position].setSelected(true);
            mCurrentPosition = position;

            // Re-syncs the pager and TabWidget after a swipe. The pager is already at this
            // position, so it does not change page again.
            mPager.setCurrentItem(position);
            tabWidget.setCurrentTab(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public static BottomSheetLayout getBottomSheet() {
        return mBottomSheet;
    }

    @Override
    public void onDestroy() {
        // Clearing the static field lets the sheet and this activity be released after
        // destruction.
        mBottomSheet = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to PermissionHelper, which reports back through onPermissionsGranted
        // or onPermissionsDenied on this activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public final void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        new StringBuilder().append("onPermissionsGranted:").append(requestCode).append(":").append(perms.size());
    }

    @Override
    public final void onPermissionsDenied(final int requestCode, @NonNull List<String> perms) {
        new StringBuilder().append("onPermissionsDenied:").append(requestCode).append(":").append(perms.size());

        // A denied permission closes the screen.
        finish();
    }
}
