package belrivik.kingfisher.com.library.view;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the file-picker library's FilePickerDialogFragment (no registry serves the
 * library): hands the chosen files and folders to its listener.
 */
public class FilePickerDialogFragment extends BaseFilePickerDialogFragment {

    public interface OnFilesSelectedListener {
        void onFileSelected(List<File> files);
    }

    private OnFilesSelectedListener listener;

    public void setOnFilesSelectedListener(OnFilesSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFilesChosen(List<File> files) {
        if (listener != null) listener.onFileSelected(files);
    }
}
