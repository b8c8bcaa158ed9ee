/*
 * Binds one inbox message row in the activity list and turns taps on its avatar area, text or
 * thumbnail into analytics events, read-state updates and deep-link navigation. The constructor
 * hands the row to ButterKnife, whose binding fills the view fields and routes the three clickable
 * areas to onClick. onClick finds the message by adapter position in the adapter's messages list,
 * reads its labels, builds navigation parameters, then branches on the tapped view id. markAsRead
 * and markReadAndOpen notify the server, change the message's own label list and clear the row
 * background.
 */
package mobi.quarador.music.standard.mainView.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.inbox.model.InboxMessage;
import io.swagger.client.inbox.model.InboxMessageUser;

import java.util.List;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.content.PageType;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.ActionFragment;
import mobi.quarador.music.standard.mainView.adapter.ActionAdapter;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.deeplink.DeepLinkBean;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.extendobject.ParamMap;

public class ActionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    //public
    public DisplayImageOptions displayOptions = SysApplication.getInstance().getAvatarImageOptions();
    public DisplayImageOptions thumbnailOptions = SysApplication.getInstance().getNormalImageOptions();
    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * These fields are filled by ActionHolder_ViewBinding; eventTextView and notzzImageView are
     * also click targets, and subIconView and vItemContent stay package-private, which still lets
     * the binding in this package assign them.
     */
    @BindView(R.id.event)
    public TextView eventTextView;
    @BindView(R.id.source_user_icon)
    public ImageView fanIconView;
    @BindView(R.id.item_row)
    public LinearLayout itemRow;
    @BindView(R.id.notzz_thumbnail)
    public ImageView notzzImageView;
    @BindView(R.id.tvDebug)
    public TextView tvDebug;

    @BindView(R.id.source_user_sub_icon)
    ImageView subIconView;
    @BindView(R.id.item_layout)
    View vItemContent;

    //private
    private ActionAdapter adapter;
    private Context context;

    public ActionHolder(ActionAdapter adapter, View itemView) {
        super(itemView);
        // ButterKnife.bind must run before any bound field is read; the binding it builds throws
        // if a required view id is missing from itemView.
        ButterKnife.bind(this, itemView);
        this.adapter = adapter;
        this.context = itemView.getContext();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden sub icon takes no layout space.
     */
    public final void setSubIconVisible(boolean visible) {
        subIconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @OnClick
    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // getAdapterPosition gives NO_POSITION (-1) when the item was removed or the data changed
        // before layout ran; such a tap is ignored.
        if (position < 0) return;

        // A static field, so one value is shared by every holder and lasts until the next tap
        // overwrites it.
        ActionFragment.selectedPosition = position;

        // Assumes adapter.messages lines up with adapter positions; a list changed without
        // notifying the adapter could make this index wrong or out of range.
        InboxMessage inboxMessage = adapter.messages.get(position);
        List<InboxMessage.LabelsEnum> labels = inboxMessage.getLabels();
        // isRead is captured once; markAsRead changes the labels but not this local, so the events
        // below report the state at tap time.
        boolean isRead = labels.contains(InboxMessage.LabelsEnum.READ);

        boolean isSuperstar = labels.contains(InboxMessage.LabelsEnum.SUPERFAN);

        boolean needLogin = isSuperstar && SysApplication.getInstance().isGuest();
        DeepLinkBean deepLinkBean = DeepLinkParser.parse(inboxMessage.getDeeplink());

        // debug text is built but never logged
        new StringBuilder("onClick() ==> item: ").append(inboxMessage).append("\n deepLinkBean: ").append(deepLinkBean);

        // The traffic source is always sent; a sender adds its id, a mention name and a keyboard
        // flag, and for an artist sender the name comes from OfficialImages instead of the display
        // name.
        ParamMap paramMap = new ParamMap()
                .putParam("source", EventParams.TrafficSource.activity);

        InboxMessageUser messageUser = inboxMessage.getSender();
        if (messageUser != null) {
            paramMap.putParam("mentionUserId", messageUser.getUserId())
                    .putParam("mentionName",
                            messageUser.getArtist() ? OfficialImages.instance.getArtistName(context) : messageUser.getDisplayName())
                    .putParam("isPopupKeyboard", true);
        }

        // Each case matches one of the three views the binding class listens on;
        // source_user_layout only logs an event and opens nothing.
        switch (v.getId()) {
            case R.id.source_user_layout: {
                SysApplication.getInstance().amplitudeClient.logEvent("ActivityItemTap", new EventParams()
                        .setLocation("portrait")
                        .setTypeSix()
                        .setRead(isRead));
                break;
            }
            case R.id.event: {
                SysApplication.getInstance().amplitudeClient.logEvent("ActivityItemTap", new EventParams()
                        .setLocation("context")
                        .setTypeSix()
                        .setRead(isRead));

                SysApplication.getInstance().sendNotifyEnable(true);
                if (needLogin) {
                    if (!isRead) {
                        // mark message as read
                        markAsRead(inboxMessage);
                    }

                    // Overrides the page parsed from the deep link: a FANFEED label gives
                    // FANFEED_SINGLE_PAGE, any other message SINGLE_PAGE.
                    deepLinkBean.page = labels.contains(InboxMessage.LabelsEnum.FANFEED)
                            ? PageType.PageKind.FANFEED_SINGLE_PAGE : PageType.PageKind.SINGLE_PAGE;
                    DeepLinkParser.dispatchPage(context, deepLinkBean, paramMap);
                } else {
                    // The callback captures isRead, deepLinkBean and paramMap from this tap, so if
                    // requireLogin runs it, a message unread at tap time gets marked read then.
                    ActivityNavigator.requireLogin(context, ApiManager.LoginType2.TYPE_ACTIVITY_PAGE, () -> {
                        markReadAndOpen(isRead, inboxMessage, deepLinkBean, paramMap);
                    });
                }
                break;
            }
            case R.id.notzz_thumbnail: {
                SysApplication.getInstance().amplitudeClient.logEvent("ActivityItemTap", new EventParams()
                        .setLocation("thumbnail")
                        .setTypeSix()
                        .setRead(isRead));

                SysApplication.getInstance().sendNotifyEnable(true);
                if (!isRead) {
                    markAsRead(inboxMessage);
                }

                // FEED is tested before FANFEED, so a message with both opens SINGLE_PAGE; with
                // neither, the deep link's own page stays. Example: labels FEED, SYSTEM, UNREAD
                // mark the message read, add isPopupSuperstarExplain and open SINGLE_PAGE.
                if (labels.contains(InboxMessage.LabelsEnum.FEED)) {
                    if (labels.contains(InboxMessage.LabelsEnum.SYSTEM)) {
                        paramMap.putParam("isPopupSuperstarExplain", true);
                    }

                    deepLinkBean.page = PageType.PageKind.SINGLE_PAGE;
                } else if (labels.contains(InboxMessage.LabelsEnum.FANFEED)) {
                    deepLinkBean.page = PageType.PageKind.FANFEED_SINGLE_PAGE;
                }
                DeepLinkParser.dispatchPage(context, deepLinkBean, paramMap);
                break;
            }
        }
    }


    /**
     * Marks read only if the message was unread when tapped, then dispatches with the page the
     * deep link already holds.
     */
    private void markReadAndOpen(boolean isRead, InboxMessage inboxMessage, DeepLinkBean deepLinkBean, ParamMap paramMap) {
        if (!isRead) {
            markAsRead(inboxMessage);
        }
        DeepLinkParser.dispatchPage(context, deepLinkBean, paramMap);
    }

    /**
     * Local state changes right after the markRead call without looking at any result: the
     * message's label list gains READ and loses one UNREAD entry, so later taps and rebinds see
     * the message as read.
     */
    private void markAsRead(InboxMessage inboxMessage) {
        ApiManager.getInstance().markRead(inboxMessage.getMessageId());
        inboxMessage.getLabels().add(InboxMessage.LabelsEnum.READ);
        inboxMessage.getLabels().remove(InboxMessage.LabelsEnum.UNREAD);
        // Resource id 0 removes the row's background drawable.
        itemRow.setBackgroundResource(0);
    }

}
