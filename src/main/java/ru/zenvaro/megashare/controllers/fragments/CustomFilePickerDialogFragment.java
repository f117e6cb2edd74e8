/*
 * Factory for the library's file picker dialog: newInstance builds the fragment and sets both the
 * selection listener and the dialog config before returning it, so the caller only has to show it.
 */
package ru.zenvaro.megashare.controllers.fragments;

import belrivik.kingfisher.com.library.model.DialogConfig;
import belrivik.kingfisher.com.library.view.FilePickerDialogFragment;

/**
 * The file and folder picker that the Shared data tab opens.
 */
public class CustomFilePickerDialogFragment extends FilePickerDialogFragment {

    public static CustomFilePickerDialogFragment newInstance(OnFilesSelectedListener listener, DialogConfig config) {
        CustomFilePickerDialogFragment fragment = new CustomFilePickerDialogFragment();
        fragment.setOnFilesSelectedListener(listener);
        fragment.setConfig(config);
        return fragment;
    }
}
