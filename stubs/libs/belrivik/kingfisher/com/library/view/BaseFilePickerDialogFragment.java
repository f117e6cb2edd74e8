package belrivik.kingfisher.com.library.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belrivik.kingfisher.com.library.model.DialogConfig;

/**
 * Stand-in for the file-picker library's base dialog (no registry serves the library). It lists a
 * folder (".." first, then folders, then files); a tap on a folder enters it and a tap on a file
 * selects or unselects it; a long tap selects a folder where the config allows folders. With
 * multiple select off, a new choice replaces the old one. OK hands the chosen items on. Folders
 * are read through BaseFilePickerDialogFragmentPermissionsDispatcher, which asks for the storage
 * permission first.
 */
public abstract class BaseFilePickerDialogFragment extends DialogFragment {
    static final String PARENT = "..";

    private DialogConfig config = new DialogConfig.Builder().build();
    private final List<File> entries = new ArrayList<>();
    private final List<File> selected = new ArrayList<>();
    private File currentFolder;
    private ArrayAdapter<String> adapter;

    public void setConfig(DialogConfig config) {
        this.config = config;
    }

    protected abstract void onFilesChosen(List<File> files);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory()) {
                BaseFilePickerDialogFragmentPermissionsDispatcher.loadFolderWithCheck(this, entry.getAbsolutePath());
            } else {
                toggle(entry);
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory() && (!config.isFolderSelect() || position == 0 && currentFolder.getParentFile() != null)) {
                return false;
            }
            toggle(entry);
            return true;
        });
        BaseFilePickerDialogFragmentPermissionsDispatcher.loadFolderWithCheck(this, config.getInitialDirectory());
        return new AlertDialog.Builder(getActivity())
                .setTitle(currentFolder == null ? config.getInitialDirectory() : currentFolder.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> onFilesChosen(new ArrayList<>(selected)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    void loadFolder(String path) {
        currentFolder = new File(path);
        entries.clear();
        File parent = currentFolder.getParentFile();
        if (parent != null) entries.add(parent);
        File[] children = currentFolder.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
            entries.addAll(Arrays.asList(children));
        }
        if (getDialog() != null) getDialog().setTitle(currentFolder.getAbsolutePath());
        refresh();
    }

    void onPermissionDenied() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        BaseFilePickerDialogFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void toggle(File entry) {
        if (!selected.remove(entry)) {
            if (!config.isMultipleSelect()) selected.clear();
            selected.add(entry);
        }
        refresh();
    }

    private void refresh() {
        if (adapter == null) return;
        adapter.clear();
        for (int i = 0; i < entries.size(); i++) {
            File entry = entries.get(i);
            boolean isParent = i == 0 && entry.equals(currentFolder.getParentFile());
            String name = isParent ? PARENT : entry.getName() + (entry.isDirectory() ? "/" : "");
            adapter.add((selected.contains(entry) ? "[x] " : "") + name);
        }
    }
}
