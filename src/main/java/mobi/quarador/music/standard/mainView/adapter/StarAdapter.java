/*
 * Binds a ranked list of SuperStarBean entries to StarBoardHolder rows showing rank, avatar, name
 * and star count, with the first three ranks styled differently. At most one row is the boosted
 * row (boostedPosition), and binding it calls showBoostOptions, which hands up to three
 * ActionListener callbacks to BoostManager when sourceType is 1 and to FanFeedBoostManager
 * otherwise. Those callbacks drive the shared loading dialog and log events. On a completed boost
 * they re-sort the shared stars list in place, refresh the rows that moved, scroll the host
 * activity and show a toast. resetHighlight clears the boosted row.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import quarador.android.a637.R;

import java.util.HashMap;
import java.util.List;

import com.milevio.EventParams;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.StarBoardActivity;
import mobi.quarador.music.standard.StarBoardSearchActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.mainView.viewHolder.StarBoardHolder;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.FanFeedBoostManager;
import mobi.quarador.music.standard.util.FeedUtil;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

public final class StarAdapter extends RecyclerView.Adapter {

	public StarBoardHolder selectedHolder;
	public SuperStarBean bean;

	private String TAG = "StarBoardAdapter";

	/**
	 * -1 means no row shows boost options; onBindViewHolder compares each holder's adapter
	 * position against this, and resetHighlight sets it back to -1.
	 */
	public int boostedPosition = -1;

	/**
	 * The option and item views whose boost buttons are currently shown, so showBoostOptions can
	 * hide them when another row is selected.
	 */
	private View lastOptionView;
	private View lastItemView;

	/**
	 * 1 selects the BoostManager path and a non-fan lookup in getTopStar; 2 (the default) selects
	 * FanFeedBoostManager and a fan-feed lookup.
	 */
	int sourceType = 2;

	/**
	 * Shared with the boost callbacks, which sort it in place, so adapter positions change after a
	 * boost.
	 */
	List<SuperStarBean> stars;
	private ProgressDialog loadingDialog;

	Activity activity;

	public StarAdapter(Activity activity, List<SuperStarBean> stars) {
		this.activity = activity;
		this.stars = stars;

		// fanFeedId is checked first, so when the intent carries both extras sourceType stays 2.
		Intent intent = activity.getIntent();
		if (intent != null) {
			if (intent.hasExtra("fanFeedId")) {
				sourceType = 2;
			}
			else if (intent.hasExtra("feedId")) {
				sourceType = 1;
			}
		}
	}

	/**
	 * Keeps at most one dialog: setLoading(true) does nothing while a dialog reference exists.
	 * setLoading(false) dismisses and clears the reference only if the dialog is showing. Both
	 * calls are skipped once the activity is finishing or destroyed.
	 */
	public final void setLoading(boolean loading) {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return;
		}

		if (loading) {
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(activity);
				loadingDialog.setMessage(activity.getString(R.string.list_footer_loading));
				loadingDialog.setCanceledOnTouchOutside(false);
				DialogUtil.showDialogSafely(loadingDialog);
			}
		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The holder receives this adapter so its views can reach boostedPosition and
		// showBoostOptions.
		return new StarBoardHolder(this, activity.getLayoutInflater().inflate(R.layout.super_star_row, parent, false));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		StarBoardHolder mHolder = (StarBoardHolder) holder;

		SuperStarBean bean = stars.get(position);
		// The rank shown comes from getAdapterPosition: index 0 is shown as rank 1. The same index
		// is compared with boostedPosition and with the top-three cutoff.
		int index = mHolder.getAdapterPosition();
		String iconUrl = bean.getUserIcon();
		long userId = bean.userId;
		boolean canSee = FeedUtil.canSeeFanFeed(bean.isSuperFan, userId);
		mHolder.vSubBadge.setVisibility(canSee ? View.VISIBLE : View.GONE);

		mHolder.imageLoader.displayImage(FeedUtil.resolveAvatarUrl(false, userId, iconUrl), mHolder.ivIcon, mHolder.displayOptions);

		String displayName = FeedUtil.resolveDisplayName(false, userId, bean.getUserName());
		String str = mHolder.context.getResources().getString(R.string.FanBoardRank, String.valueOf(index + 1), displayName);

		// The Unicode first-strong-isolate and pop-directional-isolate marks keep the rank text's
		// direction from mixing with surrounding right-to-left text.
		String nameStr = SysApplication.getInstance().isRtl() ? "\u2068" + str + "\u2069" : str;

		mHolder.tvName.setText(nameStr);

		mHolder.tvScore.setText(String.valueOf(bean.starCount));

		// The score and star icon are hidden for other users' rows when the remote config flag is
		// set. The else branch restores them because holders are reused across rows.
		if (userId != SysApplication.userId && RemoteConfigHolder.config.feed.isHideOtherFansSuperstarNumber) {
			mHolder.tvScore.setVisibility(View.GONE);
			mHolder.ivStar.setVisibility(View.GONE);
		} else {
			mHolder.tvScore.setVisibility(View.VISIBLE);
			mHolder.ivStar.setVisibility(View.VISIBLE);
		}

		// Rows other than the boosted one explicitly hide boost buttons, since a recycled view may
		// still carry them from an earlier bind.
		if (index == mHolder.adapter.boostedPosition) {
			mHolder.adapter.showBoostOptions(bean, mHolder.vBoostOption, mHolder.vItem);
		}
		else {
			FanFeedBoostManager.getInstance().hideBoostButtons(mHolder.vBoostOption, mHolder.vItem);
		}

		// Ranks 1 to 3 are bold in the main color and the rest are normal in the secondary color;
		// both branches set every property so recycled rows do not keep the old style.
		if (index < 3) {
			mHolder.tvName.setTypeface(SysApplication.appTypeface, Typeface.BOLD);
			mHolder.tvScore.setTypeface(SysApplication.appTypeface, Typeface.BOLD);
			mHolder.tvName.setTextColor(ContextCompat.getColor(mHolder.context, R.color.main_color));
			mHolder.tvScore.setTextColor(ContextCompat.getColor(mHolder.context, R.color.main_color));
		} else {
			mHolder.tvName.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
			mHolder.tvScore.setTypeface(SysApplication.appTypeface, Typeface.NORMAL);
			mHolder.tvName.setTextColor(ContextCompat.getColor(mHolder.context, R.color.secondary_color));
			mHolder.tvScore.setTextColor(ContextCompat.getColor(mHolder.context, R.color.secondary_color));
		}
	}

	@Override
	public final int getItemCount() {
		return stars.size();
	}

	public final SuperStarBean getItem(int position) {
		return stars.get(position);
	}

	private final SuperStarBean getTopStar() {
		// The entry whose score a boost is measured against; outside StarBoardActivity
		// it is looked up from the first row's post.
		if (getItemCount() == 0) {
			// Returns null for an empty list, and also when sourceType is neither 1 nor 2 outside
			// StarBoardActivity.
			return null;
		}
		if (activity instanceof StarBoardActivity) {
			return getItem(0);
		} else {
			switch (sourceType) {
				case 1: {
					return FeedUtil.findFanFeedEntry(false, getItem(0).postId);
				}
				case 2: {
					return FeedUtil.findFanFeedEntry(true, getItem(0).postId);
				}
			}
		}

		return null;
	}

	/**
	 * Hides the previously boosted row's buttons when different views are passed, then binds three
	 * callbacks: a reach-the-top boost (omitted when the needed stars are 0 or less), a fixed-step
	 * boost (omitted when the step is 0 or less), and a third one that also handles long-press
	 * release and API start. It ends by scrolling the host to boostedPosition.
	 */
	public final void showBoostOptions(SuperStarBean bean, View vBoostOptions, View vItem) {
		if (lastOptionView != vBoostOptions || lastItemView != vItem) {
			/**
			 * 把原本的關掉
			 */
			FanFeedBoostManager.getInstance().hideBoostButtons(lastOptionView, lastItemView);
			// On the first call both previous views are null when passed to hideBoostButtons.
			lastOptionView = vBoostOptions;
			lastItemView = vItem;
		}

		if (sourceType == 1) {
			SuperStarBean topStarBean = getTopStar();
			// The number of stars this entry needs to pass the top entry returned by getTopStar. A
			// value of 0 or less passes a null listener, leaving that option with no callback.
			int stars = FeedUtil.calcBoostTop1Stars(topStarBean, bean.userId, bean.starCount);
			int step = FeedUtil.getBoostStep();

			BoostManager.getInstance().bindSuperstarOptions(activity, bean,
				vBoostOptions, vItem, stars,
				stars <= 0 ? null : new ActionListener() {
				@Override
				public final void onEvent(BoostEvent event, HashMap<String, Object> info) {
					// onFail falls through into onCancel, so every failure dismisses the loading
					// dialog. A no-credit failure first rebinds the boosted row to restore its
					// original look. onClick returns right after showing the dialog, and the
					// no-credit dialog's yes button leaves the dialog as it is.
					switch (event) {
						case onClick: {
							SysApplication.getInstance().amplitudeClient.trackEvent("StarboardPortraitBoostMenuItemTap", info);
							setLoading(true);
							return;
						}
						case onFail: {
							if (info != null && info.containsKey("isNoCredit")) {
								/**
								 * 回復到最初樣子
								 */
								notifyItemChanged(boostedPosition);
							}
						}
						case onCancel: {
							setLoading(false);
							break;
						}
						case onClickNoCreditDialogYesButton: {
							return;
						}
						// Boost_Others is "N" when the entry belongs to the current user and "Y"
						// otherwise. In this branch sourceType is always 1, so the purchase is
						// tracked as "Superstar_Board".
						case onIAPSuccess: {
							long feedOwnerId = bean.userId;
							SysApplication.getInstance().amplitudeClient.instances.put("IAP_In_Feed_Page",
								new EventParams().addParam("Recipient_ID", String.valueOf(feedOwnerId))
									.addParam("Boost_Others", feedOwnerId == SysApplication.userId ? "N" : "Y"));
							FeedUtil.trackIapPurchase(sourceType == 1 ? "Superstar_Board" : "Superstar");
							return;
						}
					}
				}

				@Override
				public final void onStatusChanged(int targetStarCount) {
					StarAdapter adp = StarAdapter.this;
					int oldPosition = adp.stars.indexOf(bean);
					FeedUtil.sortSuperstars(adp.stars, false);
					int newPosition = adp.stars.indexOf(bean);
					new StringBuilder().append("oldPosition = ").append(oldPosition)
						.append(", newPosition = ").append(newPosition);

					if (adp.boostedPosition >= 0) {
						adp.boostedPosition = newPosition;
					}

					adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
					// StarBoardSearchActivity is also flagged with needReload after scrolling.
					if (adp.activity instanceof StarBoardActivity) {
						((StarBoardActivity) adp.activity).scrollToRank(newPosition);
					} else if (adp.activity instanceof StarBoardSearchActivity) {
						((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
						((StarBoardSearchActivity) adp.activity).needReload = true;
					}
					ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
					setLoading(false);
				}
			}, step, step > 0 ? new ActionListener() {
				@Override
				public final void onEvent(BoostEvent event, HashMap<String, Object> info) {
					switch (event) {
						case onFail: {
							if (info != null && info.containsKey("isNoCredit")) {
								/**
								 * 回復到最初樣子
								 */
								notifyItemChanged(boostedPosition);
							}
						}
						case onCancel: {
							setLoading(false);
							break;
						}
						case onClick: {
							SysApplication.getInstance().amplitudeClient.trackEvent("StarboardPortraitBoostMenuItemTap", info);
							setLoading(true);
							break;
						}
						case onIAPSuccess: {
							long feedOwnerId = bean.userId;
							SysApplication.getInstance().amplitudeClient.instances.put("IAP_In_Feed_Page",
								new EventParams().addParam("Recipient_ID", String.valueOf(feedOwnerId))
									.addParam("Boost_Others", feedOwnerId == SysApplication.userId ? "N" : "Y"));
							FeedUtil.trackIapPurchase(sourceType == 1 ? "Superstar_Board" : "Superstar");
							return;
						}
					}
				}

				@Override
				public final void onStatusChanged(int targetStarCount) {
					StarAdapter adp = StarAdapter.this;
					int oldPosition = adp.stars.indexOf(bean);
					FeedUtil.sortSuperstars(adp.stars, false);
					int newPosition = adp.stars.indexOf(bean);
					new StringBuilder().append("oldPosition = ").append(oldPosition)
						.append(", newPosition = ").append(newPosition);

					if (adp.boostedPosition >= 0) {
						adp.boostedPosition = newPosition;
					}

					adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
					if (adp.activity instanceof StarBoardActivity) {
						((StarBoardActivity) adp.activity).scrollToRank(newPosition);
					} else if (adp.activity instanceof StarBoardSearchActivity) {
						((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
						((StarBoardSearchActivity) adp.activity).needReload = true;
					}
					ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
					setLoading(false);
				}
			}: null, new ActionListener() {
				@Override
				public final void onEvent(BoostEvent event, HashMap<String,Object> map) {
					switch (event) {
						case onFail: {
							if (map != null && map.containsKey("isNoCredit")) {
								/**
								 * 回復到最初樣子
								 */
								notifyItemChanged(boostedPosition);
							}
						}
						case onCancel: {
							setLoading(false);
							break;
						}
						case onReleaseLongPress: {
							SysApplication.getInstance().amplitudeClient.trackEvent("StarboardPortraitBoostMenuItemPress", map);
							break;
						}
						case onCallApiStart: {
							setLoading(true);
							break;
						}
						case onClick: {
							SysApplication.getInstance().amplitudeClient.trackEvent("StarboardPortraitBoostMenuItemTap", map);
							setLoading(true);
							break;
						}
						case onIAPSuccess: {
							long feedOwnerId = bean.userId;
							SysApplication.getInstance().amplitudeClient.instances.put("IAP_In_Feed_Page",
								new EventParams().addParam("Recipient_ID", String.valueOf(feedOwnerId))
									.addParam("Boost_Others", feedOwnerId == SysApplication.userId ? "N" : "Y"));
							FeedUtil.trackIapPurchase(sourceType == 1 ? "Superstar_Board" : "Superstar");
							return;
						}
					}
				}

				@Override
				public final void onStatusChanged(int targetStarCount) {
					StarAdapter adp = StarAdapter.this;
					int oldPosition = adp.stars.indexOf(bean);
					FeedUtil.sortSuperstars(adp.stars, false);
					int newPosition = adp.stars.indexOf(bean);
					new StringBuilder().append("oldPosition = ").append(oldPosition)
						.append(", newPosition = ").append(newPosition);

					if (adp.boostedPosition >= 0) {
						adp.boostedPosition = newPosition;
					}

					adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
					if (adp.activity instanceof StarBoardActivity) {
						((StarBoardActivity) adp.activity).scrollToRank(newPosition);
					} else if (adp.activity instanceof StarBoardSearchActivity) {
						((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
						((StarBoardSearchActivity) adp.activity).needReload = true;
					}
					ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
					setLoading(false);
				}
			});
		} else {
			SuperStarBean topStarBean = getTopStar();
			int stars = FeedUtil.calcBoostTop1Stars(topStarBean, bean.userId, bean.starCount);
			int step 	= FeedUtil.getBoostStep();
			FanFeedBoostManager.getInstance().bindBoostButtons(activity, bean,
				vBoostOptions, vItem, stars, stars <= 0 ? null :
					new ActionListener() {
						@Override
						public final void onEvent(BoostEvent event, HashMap<String, Object> info) {
							switch (event) {
								// This onClick returns after showing the dialog, while onFail
								// still falls through into onCancel to dismiss it.
								case onClick: {
									SysApplication.getInstance().amplitudeClient.trackEvent("FanStarboardPortraitBoostMenuItemTap", info);
									setLoading(true);
									return;
								}
								case onFail: {
									if (info != null && info.containsKey("isNoCredit")) {
										/**
										 * 回復到最初樣子
										 */
										notifyItemChanged(boostedPosition);
									}
								}
								case onCancel: {
									setLoading(false);
									break;
								}
							}
						}

						@Override
						public final void onStatusChanged(int targetStarCount) {
							// Re-sorts the shared list and moves boostedPosition with the entry,
							// refreshing the rows between its new and old index.
							StarAdapter adp = StarAdapter.this;
							int oldPosition = adp.stars.indexOf(bean);
							FeedUtil.sortSuperstars(adp.stars, false);
							int newPosition = adp.stars.indexOf(bean);
							new StringBuilder().append("oldPosition = ").append(oldPosition)
								.append(", newPosition = ").append(newPosition);

							if (adp.boostedPosition >= 0) {
								adp.boostedPosition = newPosition;
							}

							adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
							if (adp.activity instanceof StarBoardActivity) {
								((StarBoardActivity) adp.activity).scrollToRank(newPosition);
							} else if (adp.activity instanceof StarBoardSearchActivity) {
								((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
								((StarBoardSearchActivity) adp.activity).needReload = true;
							}
							ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
							setLoading(false);
						}
					}, step,
				step > 0 ? new ActionListener() {
					@Override
					public final void onEvent(BoostEvent event, HashMap<String, Object> info) {
						switch (event) {
							case onFail: {
								if (info != null && info.containsKey("isNoCredit")) {
									/**
									 * 回復到最初樣子
									 */
									notifyItemChanged(boostedPosition);
								}
							}
							case onCancel: {
								setLoading(false);
								break;
							}
							case onClick: {
								SysApplication.getInstance().amplitudeClient.trackEvent("FanStarboardPortraitBoostMenuItemTap", info);
								setLoading(true);
								break;
							}
						}
					}

					@Override
					public final void onStatusChanged(int targetStarCount) {
						StarAdapter adp = StarAdapter.this;
						int oldPosition = adp.stars.indexOf(bean);
						FeedUtil.sortSuperstars(adp.stars, false);
						int newPosition = adp.stars.indexOf(bean);
						new StringBuilder().append("oldPosition = ").append(oldPosition)
							.append(", newPosition = ").append(newPosition);

						if (adp.boostedPosition >= 0) {
							adp.boostedPosition = newPosition;
						}

						adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
						if (adp.activity instanceof StarBoardActivity) {
							((StarBoardActivity) adp.activity).scrollToRank(newPosition);
						} else if (adp.activity instanceof StarBoardSearchActivity) {
							((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
							((StarBoardSearchActivity) adp.activity).needReload = true;
						}
						ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
						setLoading(false);
					}
				}: null,
				new ActionListener() {
					@Override
					public final void onEvent(BoostEvent event,  HashMap<String, Object> map) {
						switch (event) {
							case onFail: {
								// The no-credit failure rebinds the boosted row before falling
								// through to dismiss the loading dialog.
								if (map != null && map.containsKey("isNoCredit")) {
									/**
									 * 回復到最初樣子
									 */
									notifyItemChanged(boostedPosition);
								}
							}
							case onCancel: {
								setLoading(false);
								break;
							}
							case onReleaseLongPress: {
								SysApplication.getInstance().amplitudeClient.trackEvent("FanStarboardPortraitBoostMenuItemPress", map);
								break;
							}
							case onCallApiStart: {
								setLoading(true);
								break;
							}
							case onClick: {
								SysApplication.getInstance().amplitudeClient.trackEvent("FanStarboardPortraitBoostMenuItemTap", map);
								setLoading(true);
								break;
							}
						}
					}

					@Override
					public final void onStatusChanged(int targetStarCount) {
						// Same completion sequence: re-sort, refresh the moved range, scroll,
						// toast and dismiss the loading dialog.
						StarAdapter adp = StarAdapter.this;
						int oldPosition = adp.stars.indexOf(bean);
						FeedUtil.sortSuperstars(adp.stars, false);
						int newPosition = adp.stars.indexOf(bean);
						new StringBuilder().append("oldPosition = ").append(oldPosition)
							.append(", newPosition = ").append(newPosition);

						if (adp.boostedPosition >= 0) {
							adp.boostedPosition = newPosition;
						}

						adp.notifyItemRangeChanged(newPosition, oldPosition - newPosition + 1);
						if (adp.activity instanceof StarBoardActivity) {
							((StarBoardActivity) adp.activity).scrollToRank(newPosition);
						} else if (adp.activity instanceof StarBoardSearchActivity) {
							((StarBoardSearchActivity) adp.activity).scrollToRank(newPosition);
							((StarBoardSearchActivity) adp.activity).needReload = true;
						}
						ToastUtil.makeToastFromResource(adp.activity, R.string.boost_completed, Toast.LENGTH_SHORT).show();
						setLoading(false);
					}
				}
			);
		}

		// Runs after either binding branch, so each bind of the boosted row also scrolls the host
		// list to it.
		if (activity instanceof StarBoardActivity) {
			((StarBoardActivity) activity).scrollToRank(boostedPosition);
		} else if (activity instanceof StarBoardSearchActivity) {
			((StarBoardSearchActivity) activity).scrollToRank(boostedPosition);
		}
	}

	/**
	 * The previous position is notified after the field is reset, so its rebind takes the
	 * hide-buttons branch in onBindViewHolder.
	 */
	public final void resetHighlight() {
		int position = boostedPosition;
		boostedPosition = -1;
		notifyItemChanged(position);
	}
}
