/*
 * Shows fan board entries in a RecyclerView, with one inflated fanboard_panel row per element of
 * items. onCreateViewHolder inflates the row, and the ViewHolder binds its icon, name and trophy
 * views. onBindViewHolder then styles the row by rank, formats the rank and nickname through a
 * string resource, and hands the avatar URL to the shared ImageLoader with the application's
 * avatar options. items is public and there is no setter, so whoever changes it must also notify
 * the adapter.
 */
package mobi.quarador.music.standard.fanboard;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import quarador.android.a637.R;

import java.util.ArrayList;

import mobi.quarador.music.standard.application.SysApplication;

public final class FanBoardAdapter extends RecyclerView.Adapter {
    public ArrayList<FanBoardEntry> items = new ArrayList<>();
    private Context context;
    private DisplayImageOptions displayOptions = SysApplication.getInstance().getAvatarImageOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public FanBoardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        FanBoardEntry item = this.items.get(position);
        int rank = item.rank;
        // Only ranks 1 to 3 get bold text in the main color and the large trophy; rank 4, rank 0
        // and the default 99 from FanBoardLoader all take the plain branch.
        if (rank > 0 && rank <= 3) {
            // Style 1 is Typeface.BOLD and 0 below is Typeface.NORMAL. Both branches set typeface,
            // color and trophy, so a recycled row never keeps the previous row's look.
            holder.name.setTypeface(SysApplication.appTypeface, 1);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.main_color));
            holder.trophy.setImageResource(R.drawable.trophy_main);
        } else {
            holder.name.setTypeface(SysApplication.appTypeface, 0);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.secondary_color));
            holder.trophy.setImageResource(R.drawable.trophy_small);
        }
        String text = context.getString(R.string.FanBoardRank, String.valueOf(rank), item.nickName);
        if (SysApplication.getInstance().isRtl()) {
            // Wrap in first-strong isolate / pop directional isolate for bidi layout
            text = "\u2068" + text + "\u2069";
        }
        holder.name.setText(text);
        imageLoader.displayImage(item.userIcon, holder.icon, displayOptions);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow the order of the list rather than a
        // particular entry.
        return position;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fanboard_panel, parent, false);
        return new ViewHolder(layout);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.fan_icon_imageView)
        ImageView icon;
        @BindView(R.id.fan_nickname_textView)
        TextView name;
        @BindView(R.id.fan_trophy)
        ImageView trophy;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
