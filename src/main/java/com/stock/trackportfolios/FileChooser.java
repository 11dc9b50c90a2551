package com.stock.trackportfolios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galronor.tracking.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain file list, starting in the app's files folder. Tapping a folder enters it, ".." goes
 * up, and tapping a file returns it with RESULT_OK: its folder as GetPath, its name as
 * GetFileName.
 */
public class FileChooser extends Activity {
    private ListView listView;
    private File currentDir;
    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filechooser);
        listView = findViewById(R.id.filechooser_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    fill(file);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("GetPath", currentDir.getAbsolutePath());
                    intent.putExtra("GetFileName", file.getName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        fill(getExternalFilesDir(null));
    }

    /** Lists dir: ".." first when it has a parent, then its folders and files by name. */
    private void fill(File dir) {
        currentDir = dir;
        files.clear();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        File[] content = dir.listFiles();
        if (content != null) {
            Arrays.sort(content);
            for (File file : content) {
                files.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
