/*
 * Inflates the Shared data layout and hands the inflated view to SharedDataView, which drives the
 * page; the fragment keeps no reference to that object.
 */
package ru.zenvaro.megashare.controllers.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.views.SharedDataView;

/**
 * Shared data tab: SharedDataView runs the page.
 */
public class SharedDataFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_shared_data, container, false);
        // Built after inflation because it needs the inflated view; the created object is not
        // stored here.
        new SharedDataView(getContext(), fragmentView);
        return fragmentView;
    }
}
