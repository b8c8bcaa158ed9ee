/*
 * Builds one page of an articon picker: a grid of image files taken from a theme folder, shown
 * through an inner adapter that loads each file with the shared image loader. Tapping an icon
 * opens a preview popup over the panel. Tapping the preview reports the file to the panel's click
 * listener and, for names matching the articon image pattern, to the select listener. The adapter
 * reads the enclosing view's files list directly, so both show the same data. rootView stays null
 * when no LayoutInflater is available, and then no grid is wired up.
 */
package mobi.quarador.music.standard.articon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.standard.util.StickerAssetUtil;

public class ArticonGridView {

    Context context;
    ArticonPanel panel;
    List<File> files = new ArrayList<File>();
    ArticonSelectListener selectListener;
    public View rootView;

    /**
     * Prefers the theme's c subfolder when it lists at least one entry, and otherwise uses the f
     * subfolder if it exists. A null or empty path leaves the list empty.
     * StickerAssetUtil.collectArticonImages adds images from the listed entries into files.
     */
    ArticonGridView(Context context, String selectedThemePath, final ArticonSelectListener selectListener, final ArticonPanel sp){
        super();

        Object inflaterObj = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE); 
        LayoutInflater inflater = null;
        if(inflaterObj instanceof LayoutInflater) {
            inflater = (LayoutInflater) inflaterObj;
            rootView = inflater.inflate(R.layout.articon_grid, null);
        }
        this.selectListener = selectListener;
        this.panel = sp;
        this.context = context;
        if(!TextUtils.isEmpty(selectedThemePath)) {
            files.clear();
            File categoryFolder = new File(selectedThemePath + "/c");
            File frameFolder = new File(selectedThemePath + "/f");
            if(categoryFolder.exists() && categoryFolder.listFiles() != null && categoryFolder.listFiles().length > 0) {
                StickerAssetUtil.collectArticonImages(categoryFolder.listFiles(), files);
            } else if(frameFolder.exists()) {
                StickerAssetUtil.collectArticonImages(frameFolder.listFiles(), files);
            }

        }

        // Files are collected before this check, so the list is filled even when there is no view
        // to show it.
        if(rootView == null) return;
        ArticonAdapter adapter = new ArticonAdapter(context);
        // Routes confirmed taps from the preview popup back through notifySelected.
        adapter.clickListener = new OnArticonClickListener() {
            @Override
            public void onArticonClicked(File file) {
                notifySelected(file);
            }
        };
        GridView mGridView = (GridView)rootView.findViewById(R.id.articon_gridView);
        mGridView.setAdapter(adapter);
    }

    /**
     * The panel's click listener gets every file, while the select listener only gets names
     * matching the articon image pattern.
     */
    private void notifySelected(File file){
        if(panel.clickListener != null)
            panel.clickListener.onArticonClicked(file);
        if(selectListener != null){
            Pattern p = Pattern.compile(StickerAssetUtil.articonImageRegex());
            Matcher matcher = p.matcher(file.getName());
            if(matcher.find()) {
                selectListener.onArticonSelected(context, file);
            }
        }
    }

    public final class ArticonAdapter extends  BaseAdapter{

        Context context = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        OnArticonClickListener clickListener;

        ArticonAdapter(Context context){
            this.context = context;
        }

        /**
         * Replaces the enclosing view's list with the given one, so the caller can refill that
         * list in place and call notifyDataSetChanged to refresh the grid.
         */
        ArticonAdapter(Context context, List<File> files){
            this.context = context;
            ArticonGridView.this.files = files;
        }

        public int getCount() {
            return ArticonGridView.this.files.size();
        }

        public Object getItem(int position) {
            return ArticonGridView.this.files.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled cells through the ViewHolder stored in the view tag, and inflates a new
         * cell only when none is offered.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder cache = null;
            if (convertView == null) {
                convertView = View.inflate(ArticonGridView.this.context, R.layout.articon_item, null);
                cache = new ViewHolder();
                cache.icon = (ImageView)convertView.findViewById(R.id.articon_icon);
                convertView.setTag(cache);
            }
            else {
                cache = (ViewHolder)convertView.getTag();
            }
            File file = ArticonGridView.this.files.get(position);
            // Images load only for files still on disk. Uri.decode turns the file URI's percent
            // escapes back into plain characters before the path goes to the loader.
            if(file.exists()) {
                String localFilePath = Uri.decode(Uri.fromFile(file).toString());
                imageLoader.displayImage(localFilePath, cache.icon);
            }
            // Set on every bind, not only on inflation, because a recycled cell may now stand for
            // a different position.
            cache.icon.setOnClickListener(view -> showPreview(position, view));
            return convertView;
        }

        /**
         * Names matching the type-1 pattern get no preview. The popup covers the panel's full size
         * and reuses the tapped icon's drawable. It is stored on the panel so ArticonPanel.dismiss
         * can close it too.
         */
        private void showPreview(int position, View view) {
            Pattern p = Pattern.compile(StickerAssetUtil.articonType1Regex());
            Matcher matcher = p.matcher(files.get(position).getName());
            if(matcher.find()) return;

            //inflate popup view
            View popupView = View.inflate(context, R.layout.articon_current_dialog, null);
            ImageView imageView = (ImageView)popupView.findViewById(R.id.articon_imageview);
            RelativeLayout previewLayout = (RelativeLayout)popupView.findViewById(R.id.articon_current_layout);
            imageView.setImageDrawable(((ImageView)view).getDrawable());
            PopupWindow popup = new PopupWindow(context);
            popup.setHeight(panel.getHeight());
            popup.setWidth(panel.getWidth());
            popup.setTouchable(true);
            popup.setFocusable(false);
            popup.setOutsideTouchable(false);
            popup.setContentView(popupView);
            popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#bbf0f0f0")));
            popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            panel.previewPopup = popup;
            // Tapping the surrounding area only closes the preview, while tapping the image
            // selects the articon and then closes it.
            previewLayout.setOnClickListener(view1 -> dismissPopup(popup, view1));
            imageView.setOnClickListener(view1 -> selectArticon(position, popup, view1));

        }

        private static void dismissPopup(PopupWindow popup, View view) {
            popup.dismiss();
        }

        /**
         * clickListener must be set, as both grid view constructors do right after creating their
         * adapter.
         */
        private void selectArticon(int position, PopupWindow popup, View view) {
            clickListener.onArticonClicked(files.get(position));
            popup.dismiss();
        }

        final class ViewHolder{
            ImageView icon;
        }

    }

    public interface OnArticonClickListener{
        void onArticonClicked(File file);
    }

}
