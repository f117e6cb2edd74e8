/*
 * Renders the logged-in user's login and user id as two lines in the shared message layout, read
 * from the app globals when the view is created.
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
import ru.zenvaro.megashare.ThisApp;

/**
 * Shows what the app holds of the logged-in user.
 */
public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView fragmentView = (TextView) inflater.inflate(R.layout.fragment_message, container, false);
        // The values are read once per view creation, so a later login change shows only when the
        // view is made again; each string resource takes its value as a format argument.
        fragmentView.setText(getString(R.string.profileLogin, ThisApp.getGlobals().login) + "\n"
                + getString(R.string.profileUserId, ThisApp.getGlobals().user_id));
        return fragmentView;
    }
}
