/*
 * Looks up views in MainActivity's inflated layout, stores them into the activity's fields, and
 * attaches click handling, all inside the constructor. Each lookup goes through ButterKnife's
 * Utils, which throws IllegalStateException naming the field or method when an id is missing from
 * source or the view has the wrong class. Every id used here must therefore exist in the layout
 * passed in. Six views send their clicks to the one target.onClick(View), so the activity must
 * tell them apart by the clicked view. unbind() clears nothing.
 */
package mobi.quarador.music.standard;

import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flurgle.camerakit.CameraView;

import quarador.android.a637.R;

import mobi.quarador.music.standard.util.MultiDirectionSlidingDrawer;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Held for the life of the binding; the listeners capture the final constructor parameter of the
   * same name, not this field.
   */
  private MainActivity target;

  /**
   * One field per view that received a listener, written in the constructor right after that view
   * is found.
   */
  private View viewBtMenu;
  private View viewIvPromotion;
  private View viewIvEmoji;
  private View viewIvSuperFanBadge;
  private View viewHeaderLayoutLeft;
  private View viewHeaderLayoutMiddle;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Reused for each view that needs both a field and a listener. It is found first as a plain
    // View and then cast, so the error text can name both the field and onClick.
    View view;
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appBarLayout'", AppBarLayout.class);
    target.vHeader = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'vHeader'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.backpress_image_btn, "field 'btMenu' and method 'onClick'");
    target.btMenu = Utils.castView(view, R.id.backpress_image_btn, "field 'btMenu'", Button.class);
    viewBtMenu = view;
    // ButterKnife's DebouncingOnClickListener drops further clicks until the main thread runs its
    // re-enable post. A fast double tap on this view, or on any other debounced view, therefore
    // reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    // Fields are assigned in source order. If a later lookup throws, the fields and listeners set
    // above stay in place on the half-bound activity.
    target.tvHeaderStars = Utils.findRequiredViewAsType(source, R.id.tvHeaderStars, "field 'tvHeaderStars'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ivPromotion, "field 'ivPromotion' and method 'onClick'");
    target.ivPromotion = Utils.castView(view, R.id.ivPromotion, "field 'ivPromotion'", ImageView.class);
    viewIvPromotion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.emoji, "field 'ivEmoji' and method 'onClick'");
    target.ivEmoji = Utils.castView(view, R.id.emoji, "field 'ivEmoji'", ImageView.class);
    viewIvEmoji = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.superfan, "field 'ivSuperFanBadge' and method 'onClick'");
    target.ivSuperFanBadge = Utils.castView(view, R.id.superfan, "field 'ivSuperFanBadge'", ImageView.class);
    viewIvSuperFanBadge = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    target.playlistDrawer = Utils.findRequiredViewAsType(source, R.id.slidingdraw, "field 'playlistDrawer'", MultiDirectionSlidingDrawer.class);
    // Bound as a plain View with no cast, so any view class under R.id.handle is accepted.
    target.ivPlaylistHandle = Utils.findRequiredView(source, R.id.handle, "field 'ivPlaylistHandle'");
    target.lvPlaylist = Utils.findRequiredViewAsType(source, R.id.content, "field 'lvPlaylist'", ExpandableListView.class);
    target.viewStatus = Utils.findRequiredView(source, R.id.main_status_view, "field 'viewStatus'");
    target.tabs = Utils.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.main_cover_layout_bg = Utils.findRequiredView(source, R.id.main_cover_layout_bg, "field 'main_cover_layout_bg'");
    target.main_cover_layout = Utils.findRequiredViewAsType(source, R.id.main_cover_layout, "field 'main_cover_layout'", RelativeLayout.class);
    target.cameraLayout = Utils.findRequiredView(source, R.id.cameraLayout, "field 'cameraLayout'");
    target.camera = Utils.findRequiredViewAsType(source, R.id.cameraView, "field 'camera'", CameraView.class);
    // Bound only for its click: no activity field receives this view, and the error text names
    // just the method.
    view = Utils.findRequiredView(source, R.id.header_layout_left, "method 'onClick'");
    viewHeaderLayoutLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.header_layout_middle, "method 'onClick'");
    viewHeaderLayoutMiddle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Nothing to release.
  }
}
