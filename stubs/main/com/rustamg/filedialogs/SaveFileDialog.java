// Replacement for com.rustamg:file-dialogs' SaveFileDialog: a name (or a clicked file) in the
// listed folder, given the argument `extension`, is the file to save to.
package com.rustamg.filedialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class SaveFileDialog extends FileDialog {
    private EditText nameView;

    @Override
    protected void addControls(LinearLayout layout) {
        nameView = new EditText(getActivity());
        nameView.setHint("Имя файла");
        layout.addView(nameView);
        Button save = new Button(getActivity());
        save.setText("Сохранить");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameView.getText().toString().trim();
                if (name.isEmpty()) return;
                if (!name.endsWith(extension)) name += extension.startsWith(".") ? extension : "." + extension;
                selectFile(new File(currentDir, name));
            }
        });
        layout.addView(save);
    }

    @Override
    protected void onFileClicked(File file) {
        nameView.setText(file.getName());
    }
}
