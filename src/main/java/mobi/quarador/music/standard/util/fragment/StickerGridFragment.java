/*
 * Shows one page of sticker images in a four-column grid and shares a tapped sticker to another
 * app. onCreateView picks the source from the fragment arguments: recent history when val is 0,
 * the default set from preferences when val equals total, or image files under the directory named
 * by key. Every source fills stickerFiles, which StickerAdapter and the click handlers index by
 * grid position. A tap either opens another installed app (or its market page) for cross-app
 * stickers, shares straight to a preset target, or opens a dialog with last-used and chooser
 * buttons. The share paths write a doubled, white-backed copy with an optional watermark strip
 * into the cache, pass it through a FileProvider URI, record the sticker in the recent-history
 * JSON list and log an analytics event.
 */
package mobi.quarador.music.standard.util.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.view.SupportMenuInflater;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.milevio.EventParams;

import quarador.android.a637.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.standard.ArticonActivity;
import mobi.quarador.music.standard.articon.ArticonDefaults;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.bean.ThumbnailBean;
import mobi.quarador.music.standard.share.ThumbnailBeanManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FileUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class StickerGridFragment extends Fragment {
    /**
     * App-wide settings taken from SysApplication in onCreate; they supply the preferences and the
     * screen size used for sizing.
     */
    mobi.quarador.music.standard.util.AppSettings settings;
    SharedPreferences prefs;
    /**
     * Stores the package and activity names of the last share target, which showShareDialog reads
     * back for its last-share button.
     */
    SharedPreferences.Editor prefsEditor;

    private JSONParser jsonParser;
    /**
     * Single list behind the grid; the adapter and every click handler index it by grid position,
     * so it must be filled before the adapter is set.
     */
    private List<File> stickerFiles = new ArrayList<File>();
    private FragmentActivity activity;
    private PackageManager packageManager;
    /**
     * Snapshot taken once in onCreate; substring matches against these package names decide
     * cross-app launches and which recent stickers stay visible.
     */
    private List<ApplicationInfo> installedApps;
    private DisplayImageOptions displayOptions;
    private BottomSheetLayout bottomSheet;
    /**
     * Loaded lazily from ThumbnailBeanManager on first use; chooser menu item ids are indexes into
     * this list, so its order must stay the same between showShareChooser and shareStickerTo.
     */
    private List<ThumbnailBean> shareTargets;
    /**
     * Kept as a field so onDestroy can dismiss it if it is still showing.
     */
    private ProgressDialog progressDialog;

    private static String TAG = "StickerFragmentTab";
    /**
     * Copied from settings in onCreate; the share dialog derives all of its sizes from
     * screenWidth.
     */
    static int screenWidth, screenHeight;

    public StickerGridFragment() {
    }

    /**
     * val selects the page kind (0 for recent, equal to total for defaults, anything else for a
     * pack), key is the pack directory path and total is the page count compared against val.
     */
    public static StickerGridFragment newInstance(int valIn, String keyIn, int total) {
        StickerGridFragment f = new StickerGridFragment();
        Bundle args = new Bundle();
        args.putInt("val", valIn);
        args.putString("key", keyIn);
        args.putInt("total", total);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        settings = SysApplication.getInstance().preferenceHelper;
        prefs = settings.preferences;
        prefsEditor = prefs.edit();
        screenWidth = settings.screenWidth;
        screenHeight = settings.screenHeight;
        // Images are cached on disk but not in memory, EXIF orientation is applied, and RGB_565
        // decoding uses half the memory per pixel of ARGB_8888 but drops transparency in grid
        // thumbnails.
        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.cacheInMemory(false);
        displayBuilder.cacheOnDisk(true);
        displayBuilder.considerExifParams(true);
        displayOptions = displayBuilder.bitmapConfig(Bitmap.Config.RGB_565).build();
        packageManager = activity.getPackageManager();
        // Loaded once here so that later clicks and history filtering do not query the package
        // manager again.
        installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        jsonParser = new JSONParser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The -1 defaults mean that when neither bundle supplies values the grid is never
        // configured and the page stays empty.
        int keyIn = -1;
        int total = -1;
        String key = "";
        // Fragment arguments take precedence; saved state is read only when no arguments exist.
        if (getArguments() != null) {
            keyIn = getArguments().getInt("val");
            key = getArguments().getString("key");
            total = getArguments().getInt("total");
        } else if (savedInstanceState != null) {
            keyIn = savedInstanceState.getInt("val");
            key = savedInstanceState.getString("key");
            total = savedInstanceState.getInt("total");
        }

        StringBuilder sticker = new StringBuilder();
        sticker.append("keyInt ==").append(keyIn)
                .append(" ,key==").append(key)
                .append(" ,total==").append(total);
        View rootView = inflater.inflate(R.layout.sticker_grid_layout, container, false);
        bottomSheet = ArticonActivity.getBottomSheet();
        if (keyIn != -1) {
            // Page 0 is checked before total, so it always shows recent stickers even when total
            // is also 0.
            if (keyIn == 0) {
                loadRecentStickers();
            } else if (keyIn == total) {
                loadDefaultStickers();
            } else if (!TextUtils.isEmpty(key)) {
                stickerFiles.clear();
                // The "c" subfolder is used when it holds at least one entry; otherwise the "f"
                // subfolder is used if it exists, and if neither applies the list stays empty.
                File feeds_dir = new File(key + "/c");
                File file_dir = new File(key + "/f");
                if (feeds_dir.exists() && feeds_dir.listFiles() != null && feeds_dir.listFiles().length > 0) {
                    mobi.quarador.music.standard.util.StickerAssetUtil.collectArticonImages(feeds_dir.listFiles(), stickerFiles);
                } else if (file_dir.exists()) {
                    mobi.quarador.music.standard.util.StickerAssetUtil.collectArticonImages(file_dir.listFiles(), stickerFiles);
                }
            }

            GridView gridView = (GridView) rootView.findViewById(R.id.sticker_grid);
            gridView.setNumColumns(4);
            // The listener receives the grid position, which onStickerClick uses directly as an
            // index into stickerFiles.
            gridView.setOnItemClickListener((parent, view, position, id) -> onStickerClick(parent, view, position, id));

            // The adapter reads stickerFiles when it draws, so it shows whatever the loader above
            // put there.
            gridView.setAdapter(new StickerAdapter(activity));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Chooses among three actions: cross-app launch, direct share when ArticonActivity has a
     * pending target, or the share dialog.
     */
    private void onStickerClick(AdapterView<?> parent, View view, int position, long id) {
        boolean crossApp = false;
        File selectedImage = stickerFiles.get(position);
        // Stickers outside the defaults directory carry a flag in their names: drop the text after
        // the last underscore, then parse what follows the new last underscore. For
        // "abc_x_1_7.png" this gives "abc_x_1", then "1", so crossApp is true.
        if (!selectedImage.getParent().equals(ArticonDefaults.defaultDir.getAbsolutePath())) {
            String name = selectedImage.getName();
            name = name.substring(0, name.lastIndexOf("_"));
            crossApp = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1)) == 1;//判断是否crossapp
        }
        if (crossApp) {
            // The progress dialog is shown for both the online and offline case and dismissed
            // after the branch below.
            progressDialog = ProgressDialog.show(activity, "", "", false);
            if (SysApplication.getInstance().isNetworkConnected()) {
                String name = stickerFiles.get(position).getName();
                // The package prefix is the name without its extension up to the first underscore;
                // "abc_x_1_7.png" gives "abc".
                name = name.substring(0, name.lastIndexOf("."));//移除后缀
                String package_name = name.substring(0, name.indexOf("_"));
                // A prefix contained in this app's own package id, or any generic sticker,
                // launches nothing.
                if ("quarador.android.a637".contains(package_name) || package_name.contains("generic")) {
                    progressDialog.dismiss();
                    return;
                }
                String packageName = "";
                // The first installed package whose name contains the prefix is chosen.
                for (ApplicationInfo packageInfo : installedApps) {
                    String appName = packageInfo.packageName; //包名
                    if (appName.contains(package_name)) {
                        packageName = appName;
                        break;
                    }
                }
                if (!TextUtils.isEmpty(packageName)) {
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        // The other app's launch intent is reused with a custom action and the
                        // sticker name as an extra, so that app can open the sticker itself.
                        intent.setAction("mobi.quarador.music.standard.STARTARTICONCROSSAPP");
                        intent.putExtra("sticker_crossapp", name);
                        startActivity(intent);
                    }
                } else if (TextUtils.isEmpty(packageName)) {
                    // Not installed: the store package id is built from the prefix, using
                    // "quarador.android01." instead of "quarador.android." when the prefix
                    // contains "a023reykon".
                    String pkg;
                    pkg = "quarador.android.";
                    if (package_name.contains("a023reykon")) {
                        pkg = "quarador.android01.";
                    }
                    pkg = pkg + package_name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setMessage("Confirm to Download App");
                    alertDialogBuilder.setTitle("Get Exclusive Articons!");
                    String finalPkg = pkg;
                    alertDialogBuilder.setPositiveButton("YES", (dialog, which) -> openMarketPage(finalPkg, dialog, which));
                    alertDialogBuilder.setNegativeButton("NO", (dialog, which) -> dismissDialog(dialog, which));
                    alertDialogBuilder.create().show();
                }
            }
            progressDialog.dismiss();
        } else if (ArticonActivity.directSharePending) {
            directShare(position);
        } else {
            showShareDialog(position);
        }
    }

    /**
     * Fills stickerFiles from the JSON history, newest first, and prunes entries for missing files
     * or for packs whose app is no longer installed.
     */
    private void loadRecentStickers() {
        stickerFiles.clear();
        try {
            List<String> arrayList = new ArrayList<String>();
            // A ParseException can only come from this call, so on failure stickerFiles stays
            // empty after the clear above.
            List<String> fav_arrayList = (List<String>) jsonParser.parse(FileUtil.loadHistoryStickers());
            arrayList.addAll(fav_arrayList);
            int listSize = arrayList.size();
            // The history stores oldest first, so walking backwards shows the newest sticker
            // first; removing index i while counting down leaves the lower indexes still to be
            // visited unchanged.
            for (int i = listSize - 1; i >= 0; i--) {
                File file = new File(arrayList.get(i));
                String packageName = file.getName();
                String package_name = packageName.substring(0, packageName.indexOf("_"));
                if (file.exists()) {
                    Boolean ownTag = false;
                    for (ApplicationInfo packageInfo : installedApps) {
                        String pkg = packageInfo.packageName; //包名
                        // A file is kept when any installed package name contains its prefix; the
                        // generic check sits inside this loop, so it only applies while
                        // installedApps has at least one entry.
                        if (pkg.contains(package_name) || package_name.contains("generic")) {
                            stickerFiles.add(file);
                            ownTag = true;
                            break;
                        }
                    }
                    if (!ownTag) {
                        arrayList.remove(i);
                    }
                } else {
                    arrayList.remove(i);
                }
            }
            // The pruned list is written back in its original oldest-first order, so dropped
            // entries disappear from the history for good.
            FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(arrayList));
        } catch (ParseException e) {
            Log.e(TAG, "ParseException ==" + e);
        }
    }

    /**
     * The menu item id is the index given to the target in showShareChooser, so it picks the
     * matching entry of shareTargets.
     */
    private boolean shareStickerTo(File image, MenuItem item) {
        int clickedPosition = item.getItemId();
        // Chooser shares pass the target label directly, so trackShare skips its label lookup
        // here.
        trackShare(image.getName(), shareTargets.get(clickedPosition).label, "", false);
        File share_file = buildShareImage(image.getPath());
        Uri shareImageUri = FileProvider.getUriForFile(SysApplication.getAppContext(), SysApplication.getInstance().getPackageName() + ".file.provider", share_file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
        shareIntent.setComponent(new ComponentName(shareTargets.get(clickedPosition).packageName, shareTargets.get(clickedPosition).activityName));
        // Read permission on the FileProvider URI lets the target app open the cached image.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        bottomSheet.dismissSheet((Runnable) null);
        addRecentSticker(image.getPath());
        // Remembering the target lets the next share dialog offer it as the last-share button;
        // commit writes synchronously before the share starts.
        prefsEditor.putString("sticker_lastestshare", shareTargets.get(clickedPosition).packageName);
        prefsEditor.putString("sticker_lastestshare_activename", shareTargets.get(clickedPosition).activityName);
        prefsEditor.commit();
        startActivity(shareIntent);
        // Returning true tells the menu sheet that the click was handled.
        return true;
    }

    /**
     * Keeps the history at most 16 paths, oldest at index 0 and newest at the end. A new path is
     * appended while there are fewer than 16; at exactly 16 the oldest is dropped first, so adding
     * q to [a..p] gives [b..p, q]. A path already present is moved to the end. A list longer than
     * 16 is left unchanged for a new path.
     */
    private void addRecentSticker(String strImage) {
        try {
            List<String> arrayList = new ArrayList<String>();
            List<String> fav_arrayList = (List<String>) jsonParser.parse(FileUtil.loadHistoryStickers());
            arrayList.addAll(fav_arrayList);
            int listSize = arrayList.size();
            if (!arrayList.contains(strImage)) {
                if (listSize < 16) {
                    arrayList.add(strImage);
                    FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(arrayList));
                }
                if (listSize == 16) {
                    arrayList.remove(0);
                    arrayList.add(strImage);
                    FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(arrayList));
                }
            } else if (arrayList.contains(strImage)) {
                arrayList.remove(strImage);
                arrayList.add(strImage);
                FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(arrayList));
            }
        } catch (ParseException e) {
            Log.e(TAG, "ParseException ==" + e);
        }
    }

    /**
     * A missing file or null view loads nothing, so the view keeps whatever image it had before.
     */
    private void loadStickerImage(File small_pic, ImageView img_sticker) {
        if (small_pic.exists() && img_sticker != null) {

            // The file URI is decoded so that escaped characters in the file name appear as plain
            // text in the string passed to ImageLoader.
            String imageEncode = Uri.decode(Uri.fromFile(small_pic).toString());
            ImageLoader.getInstance().displayImage(imageEncode, img_sticker, displayOptions);

        }

    }

    /**
     * Compresses the bitmap to PNG in memory, where the quality argument has no effect because PNG
     * is lossless, then copies the bytes to the file in 1024-byte chunks. Errors are only logged,
     * so the file may be partial or absent afterwards.
     */
    private static void saveBitmapToFile(File file, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        byte[] data = out.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = bais.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            output.close();
            bais.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException ==" + e);
        } catch (IOException e) {
            Log.e(TAG, "IOException ==" + e);
        } finally {
            try {
                bais.close();
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        StringBuilder sticker = new StringBuilder();
        sticker.append("file===").append(file.getAbsolutePath());
    }

    /**
     * Produces the image actually shared: the sticker on white, an optional watermark near the
     * bottom, scaled to twice its size, saved as temp-<name> in the cache's temp_stickers folder.
     */
    private File buildShareImage(String source_path) {
        Bitmap watermark = null;
        File source_file = new File(source_path);
        File cache_dir = new File(getContext().getCacheDir(), "/temp_stickers");
        cache_dir.mkdirs();
        File temp_file = new File(cache_dir, "temp-" + source_file.getName());
        // The old temp file is deleted so each share writes a fresh copy.
        if (temp_file.exists()) {
            temp_file.delete();
        }
        File f;
        String filename = new File(source_path).getName();
        // Watermarks live at cache/watermark/<id>/articon_tag_android.png, where %s is filled with
        // the id being tried.
        String tmp_file_path = getContext().getCacheDir() + "/" + "watermark" + File.separator + "%s" + File.separator + "articon_tag_android.png";
        if (filename.contains("generic")){
            f = new File(String.format(tmp_file_path, SysApplication.forumId));//如果是generic则载入为默认文字条
            if (f.exists()) {
                watermark = BitmapFactory.decodeFile(f.getPath());
            }
        } else {
            String package_name = filename.substring(0, filename.indexOf("_"));
            f = new File(String.format(tmp_file_path, package_name));
            if (f.exists()) {
                watermark = BitmapFactory.decodeFile(f.getPath());
            } else {
                // When the prefix's own folder has no watermark, a prefix of one lowercase letter,
                // three digits and a word rest is reduced to the rest; "b123song" tries "song" and
                // then forumId. A prefix that does not match gets no watermark at all.
                Pattern mPattern_subreddit = Pattern.compile("^[a-z]\\d{3}(\\w+)$");//以3位数字为标准判断
                Matcher matcher_subreddit = mPattern_subreddit.matcher(package_name);
                if (matcher_subreddit.find()) {
                    String subreddit = matcher_subreddit.group(1);
                    f = new File(String.format(tmp_file_path, subreddit));
                    if (f.exists()) {
                        watermark = BitmapFactory.decodeFile(f.getPath());
                    } else {
                        f = new File(String.format(tmp_file_path, SysApplication.forumId));//如果都没有找到则载入为默认文字条
                        if (f.exists())
                            watermark = BitmapFactory.decodeFile(f.getPath());
                    }
                }
            }
        }

        // The watermark is drawn unscaled at the left edge starting at nine tenths of the height;
        // a 200 px tall sticker places it at y 180, so anything taller than 20 px is cut off at
        // the bottom.
        if (watermark != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap articon = BitmapFactory.decodeFile(source_path, options);
            Bitmap sharing = Bitmap.createBitmap(articon.getWidth(), articon.getHeight(), articon.getConfig());
            Canvas canvas = new Canvas(sharing);
            // Painting white first and then the sticker over it turns transparent areas white in
            // the shared image.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(articon, 0, 0, null);
            canvas.drawBitmap(watermark, 0, articon.getHeight() * 9 / 10, null);
            // Doubling uses no filtering, so pixels are repeated rather than smoothed; a 256 by
            // 256 sticker becomes 512 by 512.
            sharing = Bitmap.createScaledBitmap(sharing, articon.getWidth() * 2, articon.getHeight() * 2, false);
            if (!articon.isRecycled()) {
                articon.recycle();
            }
            saveBitmapToFile(temp_file, sharing);
        } else {
            // Same steps without a watermark.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap articon = BitmapFactory.decodeFile(source_path, options);
            Bitmap sharing = Bitmap.createBitmap(articon.getWidth(), articon.getHeight(), articon.getConfig());
            Canvas canvas = new Canvas(sharing);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(articon, 0, 0, null);
            sharing = Bitmap.createScaledBitmap(sharing, articon.getWidth() * 2, articon.getHeight() * 2, false);
            if (!articon.isRecycled()) {
                articon.recycle();
            }
            saveBitmapToFile(temp_file, sharing);
        }
        return temp_file;
    }

    /**
     * The target package, activity and close flag all come from ArticonActivity static fields set
     * before this fragment is tapped.
     */
    private void directShare(int position) {
        String activity_name, component;
        Boolean isDirectshare;
        component = ArticonActivity.directShareText;
        activity_name = ArticonActivity.directShareName;
        isDirectshare = ArticonActivity.directShareFlag;
        trackShare(stickerFiles.get(position).getName(), component, activity_name, true);
        File share_file = buildShareImage(stickerFiles.get(position).getPath());
        Uri imageUri = FileProvider.getUriForFile(SysApplication.getAppContext(), SysApplication.getInstance().getPackageName() + ".file.provider", share_file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        StringBuilder sticker = new StringBuilder();
        sticker.append("DIRECTSHARE ==").append(component)
                .append(" ,DIRECTSHAREACTIVENAME ==").append(activity_name);
        shareIntent.setComponent(new ComponentName(component, activity_name));
        addRecentSticker(stickerFiles.get(position).getPath());
        prefsEditor.putString("sticker_lastestshare", component);
        prefsEditor.putString("sticker_lastestshare_activename", activity_name);
        prefsEditor.commit();
        startActivity(shareIntent);
        // With the flag set, a broadcast to CloseAppBroadcastReceiver carrying this app's package
        // name is sent after the share activity starts.
        if (isDirectshare) {
            Intent closeapp = new Intent(activity, mobi.quarador.music.standard.util.CloseAppBroadcastReceiver.class);
            closeapp.setAction("mobi.quarador.music.standard.CLOSEAPP");
            closeapp.putExtra("packageName", SysApplication.getInstance().getPackageName());
            activity.sendBroadcast(closeapp);
        }
    }

    /**
     * Share tracking
     */
    private void trackShare(String filename, String componentString, String activityName, Boolean directShare) {
        // The extension is stripped so the event carries only the sticker's base name.
        if (filename.contains(".")) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        String componentName = "";
        if (directShare) {
            if (shareTargets == null) {
                shareTargets = ThumbnailBeanManager.getShareTargets(activity);
            }
            // For direct shares the human label is looked up by matching both package and
            // activity; the last match wins, and no match logs an empty ShareTo value.
            for (int i = 0, j = shareTargets.size(); i < j; i++) {
                if (shareTargets.get(i).packageName.equals(componentString) && shareTargets.get(i).activityName.equals(activityName)) {
                    componentName = shareTargets.get(i).label;
                }
            }
        } else {
            componentName = componentString;
        }
        // Hyphens, equals signs and commas become underscores, so "Foo-Bar, X" becomes "Foo_Bar_
        // X".
        componentName = componentName.replace("-", "_").replace("=", "_").replace(",", "_");
        EventParams trackerParams = new EventParams().addParam("ShareTo", componentName).addParam("ArticonName", filename);
        SysApplication.getInstance().amplitudeClient.logEvent("ArticonShare", trackerParams);
    }

    /**
     * Builds a square dialog 65 percent of the screen width wide, with the sticker at 75 percent
     * of that and buttons at 20 percent; on a 1080 px screen that is 702, 526 and 140 px.
     */
    private void showShareDialog(int position) {
        if (activity == null) return;
        final Dialog shareDialog = new Dialog(activity);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.setContentView(R.layout.sticker_custom_dialog);
        Window window = shareDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.detail_dialog_bg);
        }
        RelativeLayout stickerLayout = (RelativeLayout) shareDialog.findViewById(R.id.sticker_layout);
        ViewGroup.LayoutParams params = stickerLayout.getLayoutParams();
        params.width = (int) (screenWidth * 0.65);
        params.height = (int) (screenWidth * 0.65);
        stickerLayout.setLayoutParams(params);
        ImageView img_sticker = (ImageView) shareDialog.findViewById(R.id.sticker_imageview);

        loadStickerImage(stickerFiles.get(position), img_sticker);
        mobi.quarador.music.standard.util.AppSettings.setViewSize(img_sticker, (int) (screenWidth * 0.65 * 0.75), (int) (screenWidth * 0.65 * 0.75));
        ImageButton shareBtn = (ImageButton) shareDialog.findViewById(R.id.shareButton);
        mobi.quarador.music.standard.util.AppSettings.setViewSize(shareBtn, (int) (screenWidth * 0.65 * 0.2), (int) (screenWidth * 0.65 * 0.2));
        ImageButton lastestShare = (ImageButton) shareDialog.findViewById(R.id.lastestshareButton);
        String amplitude_componentName = prefs.getString("sticker_lastestshare", "");
        String amplitude_activityName = prefs.getString("sticker_lastestshare_activename", "");
        // The last-share button shows whenever a previous target is stored, but a click handler is
        // attached only if that package and activity pair still appears among the share targets.
        if (!TextUtils.isEmpty(amplitude_componentName)) {
            if (shareTargets == null) {
                shareTargets = ThumbnailBeanManager.getShareTargets(activity);
            }
            lastestShare.setVisibility(View.VISIBLE);
            mobi.quarador.music.standard.util.AppSettings.setViewSize(lastestShare, (int) (screenWidth * 0.65 * 0.2), (int) (screenWidth * 0.65 * 0.2));
            for (int i = 0, j = shareTargets.size(); i < j; i++) {
                if (shareTargets.get(i).packageName.equals(amplitude_componentName) && shareTargets.get(i).activityName.equals(amplitude_activityName)) {
                    lastestShare.setImageDrawable(shareTargets.get(i).icon);
                    lastestShare.setOnClickListener((view) -> shareToActivity(shareDialog, position, amplitude_componentName, amplitude_activityName, view));
                }
            }
        }
        // The share button hands off to the bottom-sheet chooser and closes this dialog.
        shareBtn.setOnClickListener((view) -> showShareChooser(shareDialog, position, view));
        DialogUtil.showDialogSafely(shareDialog);
    }

    /**
     * Shares to the remembered target the same way as directShare, but does not update the stored
     * target or send the close broadcast.
     */
    private void shareToActivity(Dialog shareDialog, int position, String amplitude_componentName, String amplitude_activityName, View view) {
        shareDialog.dismiss();
        trackShare(stickerFiles.get(position).getName(), amplitude_componentName, amplitude_activityName, true);
        File share_file = buildShareImage(stickerFiles.get(position).getPath());
        Uri imageUri = FileProvider.getUriForFile(SysApplication.getAppContext(), SysApplication.getInstance().getPackageName() + ".file.provider", share_file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setComponent(new ComponentName(amplitude_componentName, amplitude_activityName));
        addRecentSticker(stickerFiles.get(position).getPath());
        startActivity(shareIntent);
    }

    /**
     * The sheet is filled from R.menu.create and then one item per share target, with id and order
     * equal to the target's index, which shareStickerTo relies on.
     */
    private void showShareChooser(Dialog shareDialog, int position, View view) {
        shareDialog.dismiss();
        final File thisImage = stickerFiles.get(position);
        if (shareTargets == null) {
            shareTargets = ThumbnailBeanManager.getShareTargets(activity);
        }

        MenuSheetView senderSheetFragment = new MenuSheetView(activity,
                MenuSheetView.MenuType.GRID,
                SysApplication.getInstance().getString(R.string.share_via),
                (item -> shareStickerTo(thisImage, item)));

        new SupportMenuInflater(senderSheetFragment.getContext()).inflate(R.menu.create, senderSheetFragment.getMenu());
        // updateMenu is called after each change to the menu so the sheet rebuilds its grid from
        // the current items.
        senderSheetFragment.updateMenu();
        int i = 0;
        for (ThumbnailBean s : shareTargets) {
            senderSheetFragment.getMenu().add(0, i, i, s.label).setIcon(s.icon);
            i++;
        }
        senderSheetFragment.updateMenu();
        bottomSheet.showWithSheetView(senderSheetFragment);
    }

    /**
     * Default stickers come from a string set in preferences that has no fixed order; sorting
     * gives a stable grid order. A null or empty set leaves the grid empty.
     */
    private void loadDefaultStickers() {
        stickerFiles.clear();
        Set<String> defaultStickers = prefs.getStringSet("default_articons", null);
        if (defaultStickers != null && defaultStickers.size() > 0) {
            List<String> defualtStickersList = new ArrayList<String>(defaultStickers);
            Collections.sort(defualtStickersList);
            for (String sticker : defualtStickersList) {
                stickerFiles.add(new File(sticker));
            }
        }
    }

    private void openMarketPage(String pkg, DialogInterface dialog, int which) {
        try {
            // The market scheme is tried first; if no activity handles it, the web store page for
            // the same package is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (android.content.ActivityNotFoundException anfe) {
            Log.e(TAG, "Exception:" + anfe);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Adapter over stickerFiles; positions, items and ids all map one-to-one onto that list.
     */
    final class StickerAdapter extends BaseAdapter {
        private Context context;
        int cellSize;

        StickerAdapter(Context c) {
            context = c;
            cellSize = settings.screenWidth;
        }

        public final int getCount() {
            return stickerFiles.size();
        }

        public final Object getItem(int position) {
            return stickerFiles.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            ImageView img_sticker;
            // Recycled row views are reused and only inflated when none is supplied; the image is
            // reloaded on every bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sticker_rowlayout, parent, false);
            }
            img_sticker = (ImageView) convertView.findViewById(R.id.icon);

            loadStickerImage(stickerFiles.get(position), img_sticker);
            return convertView;
        }
    }
}
