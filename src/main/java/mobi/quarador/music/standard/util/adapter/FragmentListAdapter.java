/*
 * Supplies pages to a ViewPager through a fragment state adapter. The page count is the size of
 * the fragments list, while each page is a new StickerGridFragment built from its position and a
 * title shifted by one.
 */
package mobi.quarador.music.standard.util.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import mobi.quarador.music.standard.util.fragment.StickerGridFragment;

public final class FragmentListAdapter extends FragmentStatePagerAdapter {
	private List<Fragment> fragments;
	private List<String> titles;

	public FragmentListAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
		super(fragmentManager);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public final Fragment getItem(int i) {
		// Titles are offset by one page. With titles ["a","b"], page 0 gets "", page 1 gets "a"
		// and page 2 gets "b", and each is told the total is 3.
		return StickerGridFragment.newInstance(i, i > 0 && i < titles.size() + 1 ? titles.get(i - 1) : "", titles.size() + 1);
	}

	@Override
	public final int getCount() {
		return fragments.size();
	}
}
