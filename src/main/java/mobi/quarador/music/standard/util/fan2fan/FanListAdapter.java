/*
 * Binds a list of F2FBean users to f2f_list_item rows and reuses rows through ViewHolder tags.
 * Each row shows a round avatar loaded by the image loader, the nick name, and a badge that is
 * visible only for super fans. setBeans swaps the list without notifying, so callers must call
 * notifyDataSetChanged afterwards. A null list shows no rows.
 */
package mobi.quarador.music.standard.util.fan2fan;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import java.util.List;

import mobi.quarador.music.standard.util.FeedUtil;

public final class FanListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<F2FBean> beans;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    FanListAdapter(Context context, List<F2FBean> beans) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.beans = beans;
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // A corner radius of 360 px turns typical avatar sizes into circles. Disk-only caching,
        // RGB_565 decoding at two bytes per pixel and integer subsampling keep memory use low.
        // Resetting the view before loading stops a recycled row from showing the previous user's
        // avatar.
        builder.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360));
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.resetViewBeforeLoading(true);
        builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = builder.build();
    }

    public final void setBeans(List<F2FBean> beans) {
        this.beans = beans;
    }

    @Override
    public final int getCount() {
        return beans == null ? 0 : beans.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns the position rather than the bean, so callers that need the user must index the
        // list themselves.
        return position;
    }

    @Override
    public final long getItemId(int position) {
        // The user id serves as the row id.
        return beans == null ? 0 : beans.get(position).getUser_id();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A row is inflated only when no view is offered for reuse; reused rows take the
            // holder stored in their tag.
            convertView = inflater.inflate(R.layout.f2f_list_item, parent, false);
            holder.fanImage = (ImageView) convertView.findViewById(R.id.fan_image);
            holder.subImage = (ImageView) convertView.findViewById(R.id.sub_image);
            holder.fanName = (TextView) convertView.findViewById(R.id.fan_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        F2FBean fanBean = beans.get(position);

        // remote icons are loaded by url, otherwise a local drawable is shown
        final String user_icon = fanBean.getUser_icon();
        final String url;
        if (user_icon != null && user_icon.startsWith("http")) {
            url = FeedUtil.resolveAvatarUrl(false, fanBean.getUser_id(), user_icon);
        } else if(fanBean.getUser_id() == -1) {
            url = "drawable://2131230951";
        } else {
            url = "drawable://2131230968";
        }
        imageLoader.displayImage(url, holder.fanImage, displayOptions);

        // Visibility is set both ways because a recycled row may still show the previous user's
        // badge.
        holder.subImage.setVisibility(fanBean.isSuperFan() ? View.VISIBLE : View.GONE);
        holder.fanName.setText(fanBean.getNick_name());
        return convertView;
    }

    final class ViewHolder {
        ImageView fanImage;
        ImageView subImage;
        TextView fanName;

        private ViewHolder(){
        }
    }

}
