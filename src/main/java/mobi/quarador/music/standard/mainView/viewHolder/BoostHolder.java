/*
 * Holds one row of the boost list: a thumbnail with a progress bar, two text views and image
 * options built per holder. A tap anywhere on the row, wired by BoostHolder_ViewBinding, looks up
 * the message at the holder's adapter position, forces the deep link to a single-page view and
 * navigates there with no extra parameters.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.swagger.client.inbox.model.InboxMessage;

import java.util.List;

import mobi.quarador.music.content.PageType;
import mobi.quarador.music.standard.mainView.adapter.BoostAdapter;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.extendobject.ParamMap;

public class BoostHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(quarador.android.a637.R.id.item_row)
    LinearLayout itemRow;
    @BindView(quarador.android.a637.R.id.ivThumbnail)
    public ImageView ivThumbnail;
    @BindView(quarador.android.a637.R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Both fields share one declaration; the binding class assigns each from its own id, tvTitle
     * and tvTime.
     */
    @BindView(quarador.android.a637.R.id.tvTime)
    public TextView tvTitle, tvTime;

    private Context context;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private BoostAdapter adapter;

    /**
     * Set in the constructor; public, so code outside the holder can read it.
     */
    public DisplayImageOptions displayOptions;

    public BoostHolder(BoostAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        ButterKnife.bind(this, itemView);
        this.context = itemView.getContext();
        // The field has no initializer, so this branch always runs and each holder gets its own
        // options: memory cache only, no disk cache, old image cleared before loading,
        // integer-factor downsampling, EXIF orientation applied, and RGB_565 at 2 bytes per pixel
        // instead of 4 for ARGB_8888.
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(false);
            builder.resetViewBeforeLoading(true);
            builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
            builder.considerExifParams(true);
            displayOptions = builder.bitmapConfig(Bitmap.Config.RGB_565).build();
        }
    }

    @OnClick
    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        // NO_POSITION means the item is gone or the adapter is mid-update.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        InboxMessage item = adapter.messages.get(position);
        List<InboxMessage.LabelsEnum> labels = item.getLabels();
        DeepLinkBean deepLinkBean = DeepLinkParser.parse(item.getDeeplink());
        // Replaces whatever page the deep link named: a FANFEED label gives FANFEED_SINGLE_PAGE,
        // anything else SINGLE_PAGE.
        deepLinkBean.page = labels.contains(InboxMessage.LabelsEnum.FANFEED)
                ? PageType.PageKind.FANFEED_SINGLE_PAGE : PageType.PageKind.SINGLE_PAGE;
        DeepLinkParser.dispatchPage(context, deepLinkBean, new ParamMap());
    }
}
