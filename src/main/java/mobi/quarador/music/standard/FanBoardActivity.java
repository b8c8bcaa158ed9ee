/*
 * Shows a fan-board list. onCreate attaches an empty adapter to a RecyclerView, then runs
 * FanBoardLoader.load on an IO thread, but only when showNoInternetIfNeeded(true) returns true.
 * The loader's callback hops to the UI thread, hides the progress bar and replaces the adapter's
 * items with the results.
 */
package mobi.quarador.music.standard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import quarador.android.a637.R;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.fanboard.FanBoardAdapter;
import mobi.quarador.music.standard.fanboard.FanBoardLoader;

public class FanBoardActivity extends HeaderBaseActivity
{
    private FanBoardAdapter adapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.fanboard_main);
        setPageName(R.string.menu_fanboard);
        RecyclerView recyclerView = findViewById(R.id.user_scroe_listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FanBoardAdapter(this);
        recyclerView.setAdapter(adapter);

        if (SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            FanBoardLoader loader = new FanBoardLoader(this::onResultsLoaded);
            // Runs off the main thread; the subscription has no handlers, so results reach the
            // screen only through the loader callback.
            Completable.fromAction(loader::load)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    /**
     * May be called on the IO thread, so the view work is posted to the UI thread.
     */
    private void onResultsLoaded(ArrayList results) {
        runOnUiThread(() -> displayFanBoard(results));
    }

    private void displayFanBoard(ArrayList results) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // Clearing before addAll replaces the rows instead of appending, so a repeated callback
        // does not duplicate them.
        adapter.items.clear();
        adapter.items.addAll(results);
        adapter.notifyDataSetChanged();
    }
}
