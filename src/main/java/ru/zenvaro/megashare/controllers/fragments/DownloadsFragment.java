/*
 * Shows the stored download records in a pull-to-refresh list and keeps them current. onCreateView
 * fills the adapter from the database, wires the swipe gesture and the clear button to
 * updateDownloadsInfo, and starts a repeating timer. The timer lives in a static field shared by
 * every instance, and timerOfThisView records which timer this view started so that onDestroyView
 * cancels only its own. Each refresh reloads the records and swaps them into the adapter on the
 * main thread. It then asks the download manager to check downloads.
 */
package ru.zenvaro.megashare.controllers.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.arasthel.asyncjob.AsyncJob;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.adapters.DownloadsAdapter;
import ru.zenvaro.megashare.models.local.DownloadInfo;

public class DownloadsFragment extends Fragment {

    LinearLayout clearDownloads_btn;
    RecyclerView itemsList;

    DownloadsAdapter adapter;

    /**
     * Static, so this one field holds a single refresh timer for all instances; starting a new
     * view replaces the old timer.
     */
    private static Timer updateTimer;
    /**
     * The timer this view started, compared with updateTimer when the view is destroyed.
     */
    private Timer timerOfThisView;

    private SwipeRefreshLayout swipe_container;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_downloads, null);

        clearDownloads_btn = (LinearLayout)fragmentView.findViewById(R.id.clearDownloads_btn);
        itemsList = (RecyclerView)fragmentView.findViewById(R.id.itemsList);
        swipe_container = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipe_container);

        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateDownloadsInfo();
            }
        });
        swipe_container.setColorSchemeResources(R.color.colorAccent);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        itemsList.setLayoutManager(mLayoutManager);

        // Initial rows come from the same getDownloads(true) call that every refresh repeats.
        adapter = new DownloadsAdapter(getContext(), ThisApp.getDBhelper().getDownloads(true));
        itemsList.setAdapter(adapter);

        clearDownloads_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing is followed by a refresh so the emptied list shows at once.
                ThisApp.getDownloadManager().clearAllDownloads();
                updateDownloadsInfo();
            }
        });

        startInfoUpdateTimer();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // The list's refresh ends with its view (onCreateView starts it again); a newer view's
        // timer is left running.
        if (updateTimer != null && updateTimer == timerOfThisView) updateTimer.cancel();
        super.onDestroyView();
    }


    /**
     * Runs on the UI thread (refresh, clear) and in background jobs (timer). The list is read on
     * the caller's thread, while the swap, the notify and the spinner stop are posted to the main
     * thread.
     */
    void updateDownloadsInfo(){
        final ArrayList<DownloadInfo> downloads = ThisApp.getDBhelper().getDownloads(true);

        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                adapter.values = downloads;
                adapter.notifyDataSetChanged();
                swipe_container.setRefreshing(false);
            }
        });

        // Called on every refresh, whether it comes from a swipe, the clear button or the timer.
        ThisApp.getDownloadManager().checkDownloads();
    }



    private void startInfoUpdateTimer() {
        // A timer left by another instance is cancelled and replaced, so only the newest view's
        // timer keeps firing.
        if(updateTimer == null) updateTimer = new Timer();
        else{
            updateTimer.cancel();
            updateTimer = null;
            updateTimer = new Timer();
        }
        timerOfThisView = updateTimer;

        // First tick after 5000 ms, then every 15000 ms; each tick moves the database work off the
        // timer thread into an AsyncJob background job.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                    @Override
                    public void doOnBackground() {
                        updateDownloadsInfo();
                    }
                });
            }
        }, 5000, 15000);
    }
}
