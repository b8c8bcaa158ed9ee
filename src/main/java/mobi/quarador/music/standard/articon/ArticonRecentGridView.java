/*
 * Shows up to 16 recently chosen articons, newest first, in a grid page. The history is a JSON
 * array of file paths kept by FileUtil. addRecent updates it, and loadRecent rebuilds recentFiles
 * from it, pruning entries whose file is gone or whose code matches no installed package. The
 * adapter is built on recentFiles itself, so refilling that list in place and calling
 * notifyDataSetChanged refreshes the grid.
 */
package mobi.quarador.music.standard.articon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.GridView;

import quarador.android.a637.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.standard.util.FileUtil;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class ArticonRecentGridView extends ArticonGridView implements ArticonSelectListener{

    private static String logTag = "ArticonRecentGridView";

    private JSONParser parser;
    private List<File> recentFiles = new ArrayList<File>();
    private ArticonAdapter adapter;

    /**
     * Passes a null theme path so the base class collects no files, then inflates its own root
     * view and loads the history before wiring the adapter.
     */
    ArticonRecentGridView(Context context, final ArticonSelectListener selectListener, final ArticonPanel sp) {
        super(context, null, selectListener, sp);

        Object inflaterObj = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE); 
        LayoutInflater inflater = null;
        if(inflaterObj instanceof LayoutInflater) {
            inflater = (LayoutInflater) inflaterObj;
            rootView = inflater.inflate(R.layout.articon_grid, null);
        }
        this.panel = sp;
        this.context = context;
        parser = new JSONParser();
        loadRecent();
        if(rootView == null) return;
        adapter = new ArticonAdapter(context, recentFiles);
        adapter.clickListener = new OnArticonClickListener() {
            public void onArticonClicked(File file) {
                notifySelected(file);
            }
        };
        GridView mGridView = (GridView)rootView.findViewById(R.id.articon_gridView);
        mGridView.setAdapter(adapter);
    }

    /**
     * Unlike the base class, reports every file to the select listener without checking its name.
     */
    private void notifySelected(File file){
        if(panel.clickListener != null)
            panel.clickListener.onArticonClicked(file);
        if(selectListener != null)
            selectListener.onArticonSelected(context, file);
    }

    /**
     * Called by the panel for selections from any page, this one included.
     */
    public void onArticonSelected(Context context, File file) {
        addRecent(file.getPath());
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }


    /**
     * Walks from the end so the newest entry comes first, and so removals by index leave unvisited
     * entries in place. A path is kept only if its file exists and the text before the first _ is
     * part of an installed package name or contains generic; generic_01.png, for example, is kept
     * while on disk. Each stored name needs an _. The pruned list is written back, and on a parse
     * error recentFiles stays empty.
     */
    private void loadRecent(){
        this.recentFiles.clear();
        try {
            List<String> files = new ArrayList<String>();
            files.addAll((List<String>)parser.parse(FileUtil.loadHistoryStickers()));
            int size = files.size();
            for (int i = size -1; i >= 0; i--) {
                File f = new File(files.get(i));

                String fileName = f.getName();
                String stickerCode = fileName.substring(0, fileName.indexOf("_"));

                boolean found = false;
                List<ApplicationInfo> pkgAppsList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                if (f.exists()) {
                    for (ApplicationInfo packageInfo : pkgAppsList) {
                        if (packageInfo.packageName.contains(stickerCode) || stickerCode.contains("generic")) {
                            recentFiles.add(f);
                            found = true;
                            break;
                        }
                    }
                    if (!found) files.remove(i);
                } else {
                    files.remove(i);
                }
            }

            FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(files));
        } catch (ParseException e) {
            Log.e(logTag, "ParseException ==" + e.toString());
        }
    }

    /**
     * The oldest entry sits at index 0. A repeated path moves to the end; otherwise a full list of
     * 16 drops its first entry before appending, which keeps the history at 16.
     */
    private void addRecent(String ss) {
        List<String> files = new ArrayList<String>();
        try {
            files.addAll((List<String>)parser.parse(FileUtil.loadHistoryStickers()));
            if(files.contains(ss)){
                files.remove(ss);
            }
            else if(files.size() == 16){
                files.remove(files.get(0));
            }
            files.add(ss);
            FileUtil.saveHistoryStickers(org.json.simple.JSONArray.toJSONString(files));

            loadRecent();
        } catch (ParseException e) {
            Log.e(logTag, "ParseException ==" + e.toString());
        }
    }
}
