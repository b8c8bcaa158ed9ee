/*
 * Shows articon pickers in a popup that takes the soft keyboard's place at the bottom of the
 * anchor view. populate builds one pager page and one tab button per sticker tab folder, with a
 * recent-items page at index 0, and keeps the pager and tab strip in step. watchKeyboard measures
 * how much of the screen the keyboard hides on each layout pass, resizes the panel to that height
 * and opens it if showWhenReady was called earlier. Selections from any page reach
 * onArticonSelected, which forwards them to the recent page so it can update its history. populate
 * must run before pages are selected or articons reported, since both use the pager and tab
 * buttons.
 */
package mobi.quarador.music.standard.articon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TabWidget;

import quarador.android.a637.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.StickerAssetUtil;

public final class ArticonPanel extends PopupWindow implements ViewPager.OnPageChangeListener, ArticonSelectListener {

    private ViewPager pager;
    private View anchorView;
    private TabWidget tabWidget;
    private View tabScrollView;
    /**
     * Index i matches pager page i, and slot 0 holds the recent tab.
     */
    private ImageButton[] tabButtons;
    private Context context;
    // Set when the panel was asked to open before the keyboard was detected as open
    private Boolean pendingOpen = Boolean.FALSE;
    /**
     * Set and cleared by the keyboard watcher, and true while the keyboard is measured as open.
     */
    public Boolean isOpened = Boolean.FALSE;

    private int lastTab = -1;
    /**
     * Stays -1 until a page is first selected, so that first selection has no previous button to
     * clear.
     */
    private int currentPage = -1;

    public interface OnKeyboardStateListener {
        void onKeyboardHidden();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int index) {
        // Repeated selection of the current page is ignored. index must lie within tabButtons,
        // which holds one button per page.
        if(currentPage == index) return;
        if(currentPage >= 0 && currentPage < tabButtons.length) {
            tabButtons[currentPage].setSelected(false);
        }
        tabButtons[index].setSelected(true);
        currentPage = index;
        pager.setCurrentItem(index);
        tabWidget.setCurrentTab(index);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Scrolls the tab strip so the tab of the leftmost visible page sits centred. For example,
        // a left edge of 300, a strip width of 400 and a tab width of 100 give 300 - 150 = 150,
        // which places the tab at 150..250. When that child is missing, the strip is nudged by the
        // pixel offset instead.
        final View childTab = this.tabWidget.getChildAt(arg0);
        if(childTab != null) {
            int scrollPos = childTab.getLeft() - (tabScrollView.getWidth() - childTab.getWidth()) / 2;
            this.tabScrollView.scrollTo(scrollPos, 0);
        } else {
            this.tabScrollView.scrollBy(arg2, 0);
        }
    }

    /**
     * Serves each grid view's already inflated root view as its page, so the pager removes and
     * re-adds the same view object.
     */
    static final class TabPagerAdapter extends PagerAdapter{

        List<ArticonGridView> items;

        TabPagerAdapter(List<ArticonGridView> views){
            this.items = views;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        // 将当前视图添加到container中
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = this.items.get(position).rootView;
            if(view != null) {
                // A grid whose inflation failed yields a null key and adds nothing to the
                // container.
                container.addView(view, 0);
            }
            // 返回该view对象，作为key
            return view;
        }

        // 从当前container中删除指定位置（position）的View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        // 判断是否由对象生成界面
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object == view;
        }

    }

    /**
     * Set by a grid's preview so dismiss can close it along with the panel.
     */
    PopupWindow previewPopup;
    /**
     * Last measured keyboard height in pixels. It stays 0 until watchKeyboard sees a hidden area
     * above 200.
     */
    private int keyboardHeight = 0;

    /**
     * Starts at full width with the keyboard_height dimension, and watchKeyboard later replaces
     * the height with the measured one.
     */
    public ArticonPanel(View anchorView, Context context) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e1e1e1")));

        setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.keyboard_height));
    }

    /**
     * Builds content only when a LayoutInflater is available, and otherwise sets a null content
     * view. Forum folder tabs come first, followed by generic ones. Tab i+1 and page i+1 both use
     * tabPaths[i].
     */
    public void populate() {
        View popupView = null;
        Object inflaterObj = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE); 
        LayoutInflater inflater = null;
        if(inflaterObj instanceof LayoutInflater) {
            inflater = (LayoutInflater) inflaterObj; 
            popupView = inflater.inflate(R.layout.articons, null, false);
            this.pager = (ViewPager)popupView.findViewById(R.id.articons_pager);
            this.pager.setOnPageChangeListener(this);
            this.tabScrollView = popupView.findViewById(R.id.articon_tab_scrollview);
            this.tabWidget = (TabWidget)popupView.findViewById(R.id.tabWidget1);
            tabWidget.setStripEnabled(false);
            tabWidget.setDividerDrawable(null);

            List<String> tabPaths = listTabFolders(new File(context.getCacheDir() + "/stickers/" + SysApplication.forumId));
            tabPaths.addAll(listTabFolders(new File(context.getCacheDir() + "/stickers/generic")));
            this.tabButtons = new ImageButton[tabPaths.size() + 1];
            List<ArticonGridView> gridViews = new ArrayList<ArticonGridView>();
            ArticonRecentGridView gv = new ArticonRecentGridView(context, this, this);
            gridViews.add(gv);
            addTab(0, loadTabIcon("recentTab"));

            for (int i = 1; i <= tabPaths.size(); i++) {
                ArticonGridView in = new ArticonGridView(context, tabPaths.get(i-1), this, this);
                gridViews.add(in);
                addTab(i, loadTabIcon(tabPaths.get(i-1)));
            }
            TabPagerAdapter adapter_vp = new TabPagerAdapter(gridViews);
            this.pager.setAdapter(adapter_vp);
            // Opens on the first folder tab rather than the recent one, without animation.
            this.pager.setCurrentItem(1, false);
        }
        super.setContentView(popupView);
    }

    public void showPanel(){
        showAtLocation(this.anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Defers opening until watchKeyboard sees the keyboard open, at which point it shows the panel
     * and clears the flag.
     */
    public void showWhenReady() {
        if(isOpened) {
            showPanel();
        } else {
            pendingOpen = Boolean.TRUE;
        }
    }

    @Override
    public void dismiss() {
        // Closes an open preview first, so it does not stay on screen after the panel is gone.
        if(previewPopup != null) {
            if(previewPopup.isShowing()) {
                previewPopup.dismiss();
            }
        }
        super.dismiss();
    }


    public void setSize(int width, int height) {
        this.setWidth(width);
        this.setHeight(height);
    }

    /**
     * tabButtons must already be sized by populate. The lambda captures position, so each button
     * selects its own page.
     */
    private void addTab(int position, StateListDrawable icon) {
        tabButtons[position] = new ImageButton(this.context);
        tabButtons[position].setImageDrawable(icon);
        tabButtons[position].setFocusable(true);
        tabButtons[position].setBackgroundResource(R.drawable.articon_tabs_background);
        tabButtons[position].setAdjustViewBounds(true);
        tabButtons[position].setPadding(9, 9, 9, 9);
        this.tabWidget.addView(tabButtons[position]);
        tabButtons[position].setOnClickListener(view -> {
            ArticonPanel.this.selectTab(position, view);
        });

    }
    /**
     * Changing the pager's page also triggers onPageSelected, which updates the tab buttons'
     * selected state and currentPage.
     */
    private void selectTab(int position, View v) {
        this.pager.setCurrentItem(position);
        this.tabWidget.setCurrentTab(position);
        v.setSelected(true);
    }

    /**
     * For the forum or generic folder, first unpacks the bundled sticker or default articon files.
     * It then returns subfolders with two-digit names, sorted by path in descending order so that
     * 12 comes before 03. An empty or missing folder whose name is a lowercase letter, three
     * digits and word characters falls back to the path with those four characters removed, so
     * x123pack tries pack.
     */
    private List<String> listTabFolders(File pkgFolder){
        new StringBuilder().append("getStickerTabFolderPath:").append(pkgFolder.getPath());
        final String pkgName = pkgFolder.getName();
        if(pkgName.equalsIgnoreCase(SysApplication.forumId)) {
            StickerAssetUtil.unpackStickerFiles(context);
        } else if(pkgName.equalsIgnoreCase("generic")) {
            StickerAssetUtil.unpackDefaultArticons(context);
        }
        List<String> tabFolders = new ArrayList<String>();
        File[] tabFiles = pkgFolder.listFiles();
        if(tabFiles != null && tabFiles.length > 0) {
            //list subs from bigger numbers
            Arrays.sort(tabFiles,Collections.<File>reverseOrder());
            for (File file : tabFiles) {
                if (file.isDirectory() && file.getName().matches("\\d{2}")) {
                    new StringBuilder().append("sticker tab folder:").append(file.getPath());
                    tabFolders.add(file.getPath());
                }
            }
        }
        else if(pkgName.matches("^[a-z]\\d{3}\\w+$")){
            // fall back to the folder named without the four-character prefix
            String otherPkgName = pkgName.substring(4);
            String otherPkgFolder = pkgFolder.getPath();
            otherPkgFolder = otherPkgFolder.replace(pkgName, otherPkgName);
            File[] otherTabFiles = new File(otherPkgFolder).listFiles();
            if(otherTabFiles != null && otherTabFiles.length > 0) {
                Arrays.sort(otherTabFiles, Collections.<File>reverseOrder());
                for (File file : otherTabFiles) {
                    if (file.isDirectory() && file.getName().matches("\\d{2}")) {
                        new StringBuilder().append("sticker tab folder:").append(file.getPath());
                        tabFolders.add(file.getPath());
                    }
                }
            }
        }
        return tabFolders;
    }

    /**
     * Builds a tab icon that shows one image for pressed, focused and selected states and another
     * image for every other state. StateListDrawable uses the first added state set that matches,
     * and an empty set matches any state, so the default image must go in last.
     */
    private StateListDrawable loadTabIcon(String tabDirPath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        StateListDrawable states = new StateListDrawable();
        if(tabDirPath.equalsIgnoreCase("recentTab")){//load recentTab
            //selected, focus, pressed, others
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_history_red, options);
            BitmapDrawable drawable_s = new BitmapDrawable(context.getResources(),bmp);
            states.addState(new int[] { android.R.attr.state_pressed }, drawable_s);
            states.addState(new int[] { android.R.attr.state_focused }, drawable_s);
            states.addState(new int[] { android.R.attr.state_selected }, drawable_s);

            Bitmap bmp_o = BitmapFactory.decodeResource(context.getResources(), R.drawable.sticker_history, options);
            BitmapDrawable drawable_o = new BitmapDrawable(context.getResources(),bmp_o);
            states.addState(new int[] {  }, drawable_o);
        } else {
            File tabDir = new File(tabDirPath);
            // Only files whose names contain tab_ count. The folder must exist for listFiles to
            // return an array.
            File[] iconFiles = tabDir.listFiles(file -> isTabImage(file));
            //sort by name
            Arrays.sort(iconFiles);
            // the part after the last "_" marks the selected ("1") or normal ("0") icon
            for(int i = iconFiles.length - 1; i >= 0; --i){
                // Walking backwards after the ascending sort visits tab_1.png before tab_0.png, so
                // the selected states are added ahead of the catch-all default.
                File tab = iconFiles[i];
                Bitmap bmp = BitmapFactory.decodeFile(tab.getPath(), options);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bmp);
                // A suffix containing 1 wins over one containing 0, and suffixes with neither are
                // ignored.
                if(tab.getName().substring(tab.getName().lastIndexOf("_")+1).contains("1")){
                    states.addState(new int[] { android.R.attr.state_pressed }, drawable);
                    states.addState(new int[] { android.R.attr.state_focused }, drawable);
                    states.addState(new int[] { android.R.attr.state_selected }, drawable);
                }
                else if(tab.getName().substring(tab.getName().lastIndexOf("_")+1).contains("0"))
                    states.addState(new int[] {  }, drawable);
            }
        }
        return states;
    }

    private static boolean isTabImage(File file) {
        return file.getName().contains("tab_");
    }

    /**
     * Re-registers itself after each pass, so every later layout change is checked again. A hidden
     * area above 200 pixels counts as an open keyboard: the panel takes that height and any
     * pending open is shown. Anything smaller counts as closed and notifies stateListener.
     */
    public void watchKeyboard() {
        this.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                new StringBuilder().append("isOpened: ").append(isOpened).append(", pendingOpen: ").append(pendingOpen);
                ArticonPanel.this.anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int heightDifference = computeHeight();// get diff
                if (heightDifference > 200) {
                    keyboardHeight = heightDifference;
                    setSize(WindowManager.LayoutParams.MATCH_PARENT, keyboardHeight);
                    if(!isOpened) {
                        // Keyboard is now detected as being open
                        isOpened = Boolean.TRUE;
                    }
                    if(pendingOpen) {
                        showPanel();
                        pendingOpen = Boolean.FALSE;
                    }
                } else {
                    // Keyboard is now detected as being closed
                    isOpened = Boolean.FALSE;
                    if(stateListener != null) {
                        stateListener.onKeyboardHidden();
                    }
                }
                // Watch differences in keyboard state
                ArticonPanel.this.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        });
    }


    /**
     * Returns the pixels of screen height outside the visible window frame, minus the status bar.
     * For example, a 1920 screen with frame top 72 and bottom 1100 gives 1920 - 1028 = 892, and a
     * 72 pixel status bar leaves 820 as the keyboard height. From API 21 the display size is used,
     * and before that the root view height.
     */
    private int computeHeight() {
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);

        int screenHeight;
        if (Build.VERSION.SDK_INT >=21){
            Object wm = context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            if (wm instanceof WindowManager) {
                ((WindowManager) wm).getDefaultDisplay().getSize(size);
            }
            // Stays 0 if the service is not a WindowManager.
            screenHeight = size.y;
        }
        else {
            screenHeight = this.anchorView.getRootView().getHeight();
        }

        int heightDifference = screenHeight - (r.bottom - r.top);
        new StringBuilder().append("screenHeight: ").append(screenHeight).append(", r.bottom: ").append(r.bottom).append(", ")
                .append(" r.top: ").append(r.top).append(", heightDifference: ").append(heightDifference);

        // Looked up by name from the platform resources. When it is absent, no status bar height
        // is subtracted.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            heightDifference -= context.getResources().getDimensionPixelSize(resourceId);

            //heightDifference represent the height of the keyboard
        }
        return heightDifference;
    }

    public ArticonGridView.OnArticonClickListener clickListener;
    public ArticonPanel.OnKeyboardStateListener stateListener;

    /**
     * Forwards to the first ArticonRecentGridView among the pager's pages, and does nothing when
     * there is none. The pager's adapter must be the TabPagerAdapter set by populate.
     */
    @Override
    public void onArticonSelected(Context context, File file) {
        PagerAdapter pagerAdapter = pager.getAdapter();
        ArticonRecentGridView recentGridView = null;
        for(ArticonGridView gv : ((TabPagerAdapter) pagerAdapter).items)
        {
            if(gv instanceof ArticonRecentGridView)
            {
                recentGridView = (ArticonRecentGridView)gv;
                break;
            }
        }

        if(recentGridView != null){
            recentGridView.onArticonSelected(context, file);
        } else return;
    }
}
