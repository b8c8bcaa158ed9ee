/*
 * Shows a credit screen under the shared header, with three tabs in a FragmentTabHost: purchase,
 * credit history and redemptions. Each tab uses a custom text indicator labelled with its
 * localized tag, and after the tabs are added every tab's height is fixed at 40dp.
 */
package mobi.quarador.music.standard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.mainView.BoostFragment;
import mobi.quarador.music.standard.mainView.CreditHistoryFragment;

public class HistoryActivity extends HeaderBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_main);
        
    	setupHeader(R.string.menu_credit);
    	
    	FragmentTabHost mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab fragments are placed in the realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // The localized label doubles as the tab tag, and buildTabIndicator reads it back as the
        // indicator text.
        TabSpec tabSpec = mTabHost.newTabSpec(getString(R.string.menu_credit));
        mTabHost.addTab(buildTabIndicator(this, tabSpec), PurchaseFragment.class, null);
        tabSpec = mTabHost.newTabSpec(getString(R.string.credit_history));
        mTabHost.addTab(buildTabIndicator(this, tabSpec), CreditHistoryFragment.class, null);
        tabSpec = mTabHost.newTabSpec(getString(R.string.credit_redemptions));
        mTabHost.addTab(buildTabIndicator(this, tabSpec), BoostFragment.class, null);
        
        final TabWidget tabWidget = mTabHost.getTabWidget();
        // Removes the dividers and sets each tab's height to 40dp converted to pixels.
        tabWidget.setDividerDrawable(null);
        final int tabSize = tabWidget.getTabCount();
        for (int i = 0; i < tabSize; i++) {
        	tabWidget.getChildAt(i).getLayoutParams().height = SysApplication.getInstance().dpToPx(40);
        }
    }
    
    /**
     * Inflates a fresh indicator view for each tab and returns the same TabSpec with that
     * indicator attached.
     */
    private static TabSpec buildTabIndicator(Context context, TabSpec tabSpec) {
    	View indicator = LayoutInflater.from(context).inflate(R.layout.history_tabs_text, null);
    	TextView tv = (TextView) indicator.findViewById(R.id.tab_title);
    	tv.setText((String) tabSpec.getTag());
    	return tabSpec.setIndicator(indicator);
    }

}
