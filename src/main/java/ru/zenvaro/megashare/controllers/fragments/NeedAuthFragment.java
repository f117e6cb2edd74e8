/*
 * Fills a tab with the shared message layout, set to the needs-login text, in place of the tab's
 * real page.
 */
package ru.zenvaro.megashare.controllers.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenvaro.megashare.R;

/**
 * Stands in a tab while the user is logged out: the tab needs a login.
 */
public class NeedAuthFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast holds only while the root of fragment_message is a TextView; ProfileFragment
        // relies on the same layout.
        TextView fragmentView = (TextView) inflater.inflate(R.layout.fragment_message, container, false);
        fragmentView.setText(R.string.needAuth);
        return fragmentView;
    }
}
