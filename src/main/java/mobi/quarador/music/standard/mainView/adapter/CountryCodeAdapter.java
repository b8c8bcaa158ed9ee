/*
 * Fills a country picker list with one inflated row per entry. Each entry string is split on
 * colons: the second field, in lower case, names a flag drawable, and the third field is the
 * label. getItem and getItemId return placeholders, so callers map a selection back through their
 * own array by position.
 */
package mobi.quarador.music.standard.mainView.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;

public final class CountryCodeAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	String[] countries;

	public CountryCodeAdapter(Context context, String[] countries) {
		this.context = context;
		this.countries = countries;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return countries.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, ignoring convertView.
		convertView = inflater.inflate(R.layout.select_country_item, null);

		ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
		TextView name = (TextView) convertView.findViewById(R.id.label);

		// For an entry like "1:US:United States", index 1 gives "US", which becomes "us", and
		// index 2 is the label; an entry with fewer than three fields throws
		// ArrayIndexOutOfBoundsException.
		String[] countryArr = countries[position].split(":");
		String nameSmall = countryArr[1].toLowerCase();
		// Android resource names must be valid Java identifiers and "do" is a keyword, so that
		// flag is looked up as flag_do.
		String countryName = nameSmall.equalsIgnoreCase("do") ? "flag_do" : nameSmall;
		Resources resources = context.getResources();
		// getIdentifier returns 0 when no drawable has that name.
		int resID = resources.getIdentifier(countryName, "drawable", SysApplication.getInstance().getPackageName());
		flag.setImageResource(resID);
		name.setText(countryArr[2]);
		return convertView;
	}
}
