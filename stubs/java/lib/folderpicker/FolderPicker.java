package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the folder picker screen: starts at intent extra "location" (else external
 * storage), lists ".." and the sub-folders, and "Choose" returns RESULT_OK with the current path
 * in extra "data".
 */
public class FolderPicker extends Activity {

    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_DATA = "data";
    public static final String PARENT = "..";

    public TextView pathView;
    public ListView listView;
    public Button chooseButton;

    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File currentFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pathView = new TextView(this);
        root.addView(pathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.get(position);
                File next = PARENT.equals(name) ? currentFolder.getParentFile() : new File(currentFolder, name);
                if (next != null && next.isDirectory()) {
                    showFolder(next);
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        chooseButton = new Button(this);
        chooseButton.setText("Choose");
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, getCurrentPath()));
                finish();
            }
        });
        root.addView(chooseButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        String location = getIntent() != null ? getIntent().getStringExtra(EXTRA_LOCATION) : null;
        File start = location != null ? new File(location) : null;
        if (start == null || !start.isDirectory()) {
            start = Environment.getExternalStorageDirectory();
        }
        showFolder(start);
    }

    public String getCurrentPath() {
        return currentFolder.getAbsolutePath();
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        pathView.setText(getCurrentPath());
        List<String> names = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    names.add(child.getName());
                }
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        entries.clear();
        entries.add(PARENT);
        entries.addAll(names);
        adapter.notifyDataSetChanged();
    }
}
