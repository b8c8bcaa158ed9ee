/*
 * Base activity for screens with a back-button header and a star counter. onCreate registers the
 * activity with SysApplication and observes creditViewModel.hearts, writing each value into the
 * header's star text. onStart and onStop adjust the ForegroundTracker activity count, and
 * onDestroy unregisters the activity. setPageName and setupHeader look up header views by id, so
 * they need a layout containing those ids to be set first.
 */
package mobi.quarador.music.standard;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milevio.EventParams;

import quarador.android.a637.R;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.util.ForegroundTracker;

public class HeaderBaseActivity extends FragmentActivity {
  private SysApplication application = SysApplication.getInstance();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    application.addActivity(this);
    application.creditViewModel.hearts.observe(this, this::setHeaderStars);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The count goes up here and down in onStop. The image loader's session mode is refreshed
    // after each change.
    ForegroundTracker.instance.adjustActivityCount(true);
    application.imageLoaderHelper.updateSessionMode();
  }

  @Override
  public void onStop() {
    ForegroundTracker.instance.adjustActivityCount(false);
    application.imageLoaderHelper.updateSessionMode();
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    application.activities.remove(this);
    super.onDestroy();
  }

  private void setHeaderStars(String stars) {
    // The instanceof check ignores the value when the layout lacks tvHeaderStars or uses another
    // view type for it.
    View view = findViewById(R.id.tvHeaderStars);
    if (view instanceof TextView) {
      ((TextView) view).setText(stars);
    }
  }

  final void setPageName(int resId) {
    setupHeader(resId);
  }

  final void setupHeader(int title) {
    ((TextView)findViewById(R.id.backpress_pagename)).setText(title);
    application.setBackgroundBitmap(findViewById(R.id.main_cover_layout));

    // In right-to-left layouts the back arrow is rotated 180 degrees so it points the other way.
    if (SysApplication.getInstance().isRtl()) {
      final View back = findViewById(R.id.backpress_image_btn);
      back.setRotation(180.0f);
    }

    // The back button and the left header area both act as back, and the middle area opens the
    // star history.
    findViewById(R.id.backpress_image_btn).setOnClickListener(view -> onBackButtonClicked(view));
    findViewById(R.id.header_layout_left).setOnClickListener(view -> onLeftHeaderClicked(view));
    findViewById(R.id.header_layout_middle).setOnClickListener(view -> onCreditHeaderClicked(view));

    // The promotion image is always hidden here and has its click handler removed.
    ImageView promotionImageView = findViewById(R.id.ivPromotion);
    promotionImageView.setVisibility(View.GONE);
    promotionImageView.setOnClickListener(null);
  }

  private void onBackButtonClicked(View obj) {
    onBackPressed();
  }

  private void onLeftHeaderClicked(View obj) {
    onBackPressed();
  }

  private void onCreditHeaderClicked(View obj) {
    EventParams param = new EventParams();
    // This is skipped on HistoryActivity itself, so tapping the counter there neither logs the
    // event nor opens another copy of that screen.
    if (!(this instanceof HistoryActivity)) {
      SysApplication.getInstance().amplitudeClient.trackEvent(
          "HeaderCreditTap",
          param.setStars()
          .setPageSource());
      ActivityNavigator.openActivity(this, HistoryActivity.class, ApiManager.LoginType2.TYPE_CENTER_STAR);
    }
  }

  /**
   * Returns the view's top edge in screen coordinates, or 0 for a null view.
   */
  public static int getViewScreenY(View view) {
    if (view == null) {
      return 0;
    }

    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return location[1]; // y-coordinate

  }

  /**
   * Measuring with UNSPECIFIED specs gives the height the content wants with no parent limit. The
   * method returns 0 when the popup or its content view is null.
   */
  public static int measurePopupHeight(PopupWindow popupWindow) {
    if (popupWindow == null) {
      return 0;
    }

    View contentView = popupWindow.getContentView();
    if (contentView == null) {
      return 0;
    }

    contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    return contentView.getMeasuredHeight();
  }

}
