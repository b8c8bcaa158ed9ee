/*
 * Builds the ordered list of main tab fragments, reusing one static list that is cleared and
 * refilled on each createFragments call. Right-to-left layouts get the mirrored order. Each
 * fragment receives its position, so indexes stay contiguous when optional tabs are left out. The
 * same list object is returned each time, so a later call changes lists handed out earlier.
 * clearFragments drops it.
 */
package mobi.quarador.music.standard.util;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.FanFeedCameraFragment;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.ActionFragment;
import mobi.quarador.music.standard.mainView.ImageFragment;
import mobi.quarador.music.standard.mainView.NotzzFragment;
import mobi.quarador.music.standard.mainView.SocialMediaFragment;

public final class TabFragmentFactory {

  /**
   * Shared across calls; null until the first createFragments call or after clearFragments.
   */
  private static List<Fragment> fragments;

  public static List<Fragment> createFragments() {
    if (fragments == null) {
      fragments = new ArrayList<>();
    } else {
      fragments.clear();
    }
    int index = 0;
    if (SysApplication.getInstance().isRtl()) {
      // The image tab appears when the subscription music flag is on or low-data mode is off.
      if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen ||
          !SysApplication.getInstance().isLowDataMode) {
        fragments.add(ImageFragment.newInstance(index));
        index++;
      }
      fragments.add(SocialMediaFragment.newInstance(index));
      index++;
      fragments.add(ActionFragment.newInstance(index));
      index++;
      fragments.add(NotzzFragment.newInstance(index));
      index++;

      if (!SysApplication.getInstance().isArtistLoggedIn()) {
        fragments.add(FanFeedCameraFragment.newInstance(index));
      }
    } else {
      // The camera tab is first here and last in right-to-left layouts. For example, with an
      // artist logged in and the image tab shown, indexes run Notzz 0, Action 1, SocialMedia 2,
      // Image 3.
      if (!SysApplication.getInstance().isArtistLoggedIn()) {
        fragments.add(FanFeedCameraFragment.newInstance(index));
        index++;
      }
      fragments.add(NotzzFragment.newInstance(index));
      index++;
      fragments.add(ActionFragment.newInstance(index));
      index++;
      fragments.add(SocialMediaFragment.newInstance(index));
      index++;
      if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen ||
          !SysApplication.getInstance().isLowDataMode) {
        fragments.add(ImageFragment.newInstance(index));
      }
    }
    return fragments;
  }

  public static void clearFragments() {
    if (fragments != null) {
      fragments.clear();
      fragments = null;
    }
  }

  /**
   * Each label equals its constant's name.
   */
  public enum TabType {
    Image("Image"),
    Notzz("Notzz"),
    SocialMedia("SocialMedia"),
    Action("Action"),
    Camera("Camera"),;

    public String label;

    TabType(String label) {
      this.label = label;
    }
  }
}
