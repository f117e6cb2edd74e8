package belrivik.kingfisher.com.library.model;

/**
 * Stand-in for the file-picker library's DialogConfig (no registry serves the library): what the
 * picker shows first and what it lets the user select.
 */
public class DialogConfig {
    private boolean multipleSelect;
    private boolean folderSelect;
    private String initialDirectory = "/";

    public boolean isMultipleSelect() {
        return multipleSelect;
    }

    public boolean isFolderSelect() {
        return folderSelect;
    }

    public String getInitialDirectory() {
        return initialDirectory;
    }

    public static class Builder {
        private final DialogConfig config = new DialogConfig();

        public Builder enableMultipleSelect(boolean enable) {
            config.multipleSelect = enable;
            return this;
        }

        public Builder enableFolderSelect(boolean enable) {
            config.folderSelect = enable;
            return this;
        }

        public Builder initialDirectory(String path) {
            config.initialDirectory = path;
            return this;
        }

        public DialogConfig build() {
            return config;
        }
    }
}
