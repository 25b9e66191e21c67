// Replacement for com.rustamg:file-dialogs' OpenFileDialog: a click on a listed file chooses it.
package com.rustamg.filedialogs;

import java.io.File;

public class OpenFileDialog extends FileDialog {
    @Override
    protected void onFileClicked(File file) {
        selectFile(file);
    }
}
