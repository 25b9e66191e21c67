// Replacement for the file dialogs of com.rustamg:file-dialogs, which no registry here serves:
// a framework DialogFragment that lists a folder's files with the argument `extension` and hands
// the chosen file to the OnFileSelectedListener (parent or target fragment, else the activity).
package com.rustamg.filedialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FileDialog extends DialogFragment {
    public static final String EXTENSION = "extension";

    public interface OnFileSelectedListener {
        void onFileSelected(FileDialog dialog, File file);
    }

    protected String extension = "";
    protected File currentDir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getString(EXTENSION) != null) {
            extension = getArguments().getString(EXTENSION);
        }
        currentDir = Environment.getExternalStorageDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(getActivity());
        layout.addView(pathView);
        addControls(layout);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) showDir(file);
                else onFileClicked(file);
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        showDir(currentDir);
        return layout;
    }

    // Папки и файлы с нужным расширением
    private void showDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() || file.getName().endsWith(extension)) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    protected void addControls(LinearLayout layout) {
    }

    protected abstract void onFileClicked(File file);

    protected void selectFile(File file) {
        OnFileSelectedListener listener = null;
        if (getParentFragment() instanceof OnFileSelectedListener) {
            listener = (OnFileSelectedListener) getParentFragment();
        } else if (getTargetFragment() instanceof OnFileSelectedListener) {
            listener = (OnFileSelectedListener) getTargetFragment();
        } else if (getActivity() instanceof OnFileSelectedListener) {
            listener = (OnFileSelectedListener) getActivity();
        }
        dismiss();
        if (listener != null) listener.onFileSelected(this, file);
    }
}
