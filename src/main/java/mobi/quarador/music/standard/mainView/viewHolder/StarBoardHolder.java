/*
 * Holds one row of the star board list. The constructor binds the row's views, builds round-avatar
 * image options, wires the tap on the whole row and fills the boost message text. A tap takes the
 * row's item from the StarAdapter, stores that item and this holder on the adapter, and then
 * toggles the boost option panel. The adapter's showBoostOptions opens the panel and
 * FanFeedBoostManager hides it. The adapter's boostedPosition records which row is open.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import quarador.android.a637.R;

import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.adapter.StarAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.FanFeedBoostManager;

public class StarBoardHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.item_layout)
    public View vItem;
    @BindView(R.id.vBoostOptionLayout)
    public View vBoostOption;
    @BindView(R.id.icon_imageView)
    public ImageView ivIcon;
    @BindView(R.id.sub_icon)
    public View vSubBadge;
    @BindView(R.id.nickname_textView)
    public TextView tvName;
    @BindView(R.id.score_textView)
    public TextView tvScore;
    @BindView(R.id.star_image_view)
    public ImageView ivStar;

    /**
     * Taken from the row view in the constructor and used for resources and the artist name
     * lookup.
     */
    public Context context;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions displayOptions;

    /**
     * Supplies the row's item on tap and receives the selection state.
     */
    public StarAdapter adapter;

    public StarBoardHolder(StarAdapter adapter, View view) {
        super(view);
        // ButterKnife.bind locates StarBoardHolder_ViewBinding and fills the seven @BindView
        // fields. The returned Unbinder is not kept.
        ButterKnife.bind(this, view);
        // displayOptions has no initializer, so it is null here and each new holder builds its own
        // options.
        if (this.displayOptions == null) {
            // Loading, empty-URI and failure states all show default_avatar. Images are cached on
            // disk but not in memory, and RGB_565 decodes at 2 bytes per pixel instead of
            // ARGB_8888's 4.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.default_avatar)			// 设置图片下载期间显示的图片
                    .showImageForEmptyUri(R.drawable.default_avatar)		// 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.default_avatar)			// 设置图片加载/解码过程中错误时候显示的图片
                    .cacheInMemory(false)						// 设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)						// 设置下载的图片是否缓存在SD卡中
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(360))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)	// 设置图片的解码类型
                    .bitmapConfig(Bitmap.Config.RGB_565)							// 设置图片的解码配置
                    .build()							// 构建完成
                    ;
        }
        this.adapter = adapter;
        context = view.getContext();
        // Looks up the same ID that the binding already filled, so vItem refers to the same view
        // either way.
        vItem = view.findViewById(R.id.item_layout);
        vItem.setOnClickListener(this::onItemClick);

        // This text view has no bound field and is looked up only to set the message once.
        TextView tvMessage = view.findViewById(R.id.tvBoostOptionMessage);
        OfficialImages.Loader companion = OfficialImages.instance;
        String artistName = OfficialImages.Loader.getArtistName(context);
        // The exact name "Sample Artist" selects the generic everyone message. Any other name is
        // substituted into the boost_message format string through String.format.
        if ("Sample Artist".equals(artistName)) {
            tvMessage.setText(context.getResources().getString(R.string.boost_message_everyone));
        } else {
            tvMessage.setText(String.format(context.getResources().getString(R.string.boost_message), artistName));
        }
    }

    private void onItemClick(View view) {
        // getAdapterPosition reflects the adapter's current data set, not the position at which
        // this row was bound.
        int currentPosition = getAdapterPosition();
        SuperStarBean currentUser = adapter.getItem(currentPosition);

        adapter.bean = currentUser;

        adapter.selectedHolder = this;

        // Any visibility other than GONE, INVISIBLE included, counts as open, so the tap closes
        // the panel. boostedPosition -1 means no row has its options open. bean and
        // selectedHolder are updated on both branches.
        if (vBoostOption.getVisibility() == View.GONE) {
            // Records this row as the open one before showBoostOptions runs.
            adapter.boostedPosition = currentPosition;
            adapter.showBoostOptions(currentUser, vBoostOption, vItem);
        } else {
            adapter.boostedPosition = -1;
            FanFeedBoostManager.getInstance().hideBoostButtons(vBoostOption, vItem);
        }
    }

}
