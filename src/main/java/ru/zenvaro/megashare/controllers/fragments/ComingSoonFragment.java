/*
 * Shows a fixed placeholder page for a tab by inflating fragment_coming_soon into the pager's
 * container.
 */
package ru.zenvaro.megashare.controllers.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenvaro.megashare.R;

/**
 * The page of a tab whose feature is not there yet.
 */
public class ComingSoonFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // passing true would add it twice.
        return inflater.inflate(R.layout.fragment_coming_soon, container, false);
    }
}
