/*
 * Holds the views of one native ad row in a RecyclerView so an adapter can fill them from the ad
 * SDK's native ad: container, icon, title, description, media view and call-to-action button. Each
 * view is looked up once, checked for null and cast to its expected type.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appodeal.ads.NativeAdView;
import com.appodeal.ads.NativeIconView;
import com.appodeal.ads.NativeMediaView;

import quarador.android.a637.R;

import kotlin.jvm.internal.Intrinsics;

public final class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public final NativeAdView adView;
    public final NativeIconView iconView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final NativeMediaView mediaView;
    public final Button actionButton;


    public NativeAdViewHolder(View itemView) {
        super(itemView);
        // Each lookup is checked before its cast: a layout missing the id fails here with an
        // exception naming the lookup, while a view of the wrong type fails on the cast.
        View native_item = itemView.findViewById(R.id.nativeItem);
        Intrinsics.checkExpressionValueIsNotNull((Object) native_item, "itemView.findViewById(R.id.nativeItem)");
        adView = (NativeAdView) native_item;
        View native_icon_view = itemView.findViewById(R.id.nativeIconView);
        Intrinsics.checkExpressionValueIsNotNull((Object) native_icon_view, "itemView.findViewById(R.id.nativeIconView)");
        iconView = (NativeIconView) native_icon_view;
        View tvTitle = itemView.findViewById(R.id.tvTitle);
        Intrinsics.checkExpressionValueIsNotNull((Object) tvTitle, "itemView.findViewById(R.id.tvTitle)");
        titleView = (TextView) tvTitle;
        View tvDescription = itemView.findViewById(R.id.tvDescription);
        Intrinsics.checkExpressionValueIsNotNull((Object) tvDescription, "itemView.findViewById(R.id.tvDescription)");
        descriptionView = (TextView) tvDescription;
        View nativeMediaView = itemView.findViewById(R.id.nativeMediaView);
        Intrinsics.checkExpressionValueIsNotNull((Object) nativeMediaView, "itemView.findViewById(R.id.nativeMediaView)");
        mediaView = (NativeMediaView) nativeMediaView;
        View btAction = itemView.findViewById(R.id.btAction);
        Intrinsics.checkExpressionValueIsNotNull((Object) btAction, "itemView.findViewById(R.id.btAction)");
        actionButton = (Button) btAction;
    }
}
