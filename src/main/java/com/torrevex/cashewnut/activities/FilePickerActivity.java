/*
 * Lets the user browse the device's directories and pick one file, returning its absolute path in
 * the "file_path" extra with RESULT_OK. onCreate reads the start directory, the hidden-file flag
 * and the accepted extensions from the intent extras. refreshList runs on each resume and after
 * each change of directory. It lists currentDir through ExtensionFilter, drops hidden entries
 * unless allowed, sorts with FileNameComparator and notifies the adapter, which shares the same
 * files list. Tapping a folder descends into it, and Back climbs to the parent until the root,
 * where the activity closes.
 */
package com.torrevex.cashewnut.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.ui.view.LayoutListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.torrevex.aqua.life.R;

public class FilePickerActivity extends CashewnutActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Wraps the very same list object as files, so refreshList fills that list in place and only
     * has to call notifyDataSetChanged.
     */
    protected FileListAdapter adapter;
    /**
     * Directory being shown; onItemClick and onBackPressed change it, and each change must be
     * followed by refreshList or the list keeps the old contents.
     */
    protected File currentDir;
    protected ArrayList<File> files;
    /**
     * Suffixes matched literally and case-sensitively by String.endsWith, so "txt" would also
     * match a name like "mytxt". An empty array accepts every file.
     */
    protected String[] acceptedExtensions;
    protected boolean showHiddenFiles = false;
    private LayoutListView listView = null;

    @Override
    public void onBackPressed() {

        // getParentFile returns null at the filesystem root, so Back from "/" falls through to the
        // normal Back and closes the picker.
        if (currentDir.getParentFile() != null) {
            currentDir = currentDir.getParentFile();
            refreshList();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = (LayoutListView) findViewById(R.id.list);

        // Default start directory, used only when the intent has no "file_path" extra.
        currentDir = new File("/mnt/");
        files = new ArrayList<File>();

        // The files list must exist before the adapter is built, because the adapter keeps that
        // list as its data.
        adapter = new FileListAdapter(this, files);
        listView.setAdapter(adapter);

        acceptedExtensions = new String[] {};

        if (getIntent().hasExtra("file_path")) {
            currentDir = new File(getIntent().getStringExtra("file_path"));
        }

        if (getIntent().hasExtra("show_hidden_files")) {
            showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
        }

        // The extra must be a string ArrayList; it is copied into an array for ExtensionFilter.
        if (getIntent().hasExtra("accepted_file_extensions")) {
            ArrayList<String> collection = getIntent().getStringArrayListExtra(
                    "accepted_file_extensions");
            String[] arr = new String[collection.size()];
            collection.toArray(arr);
            acceptedExtensions = arr;
        }

        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter is an ArrayAdapter<File>, so each item is a File.
        File entry = (File) parent.getItemAtPosition(position);

        if (entry.isFile()) {
            Intent data = new Intent();
            data.putExtra("file_path", entry.getAbsolutePath());
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            currentDir = (File) parent.getItemAtPosition(position);
            refreshList();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            case android.R.id.home:
                // Up returns RESULT_OK without any data, so a caller gets OK but no "file_path"
                // extra.
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {

        // Also gives the first display after onCreate, since onCreate leaves the list empty.
        refreshList();

        super.onResume();
    }

    protected final void refreshList() {

        files.clear();
        ExtensionFilter filter = new ExtensionFilter(acceptedExtensions);
        // listFiles returns null when currentDir is not a readable directory; that case and an
        // empty folder both leave the cleared list, shown as empty.
        File[] filesAndFolders = currentDir.listFiles(filter);
        if (filesAndFolders != null && filesAndFolders.length > 0) {
            for (File f : filesAndFolders) {
                // Applies to folders as well as files, after the extension filter.
                if (!f.isHidden() || showHiddenFiles) {
                    files.add(f);
                }
            }
            Collections.sort(files, new FileNameComparator());
        }
        adapter.notifyDataSetChanged();

    }

    private final class ExtensionFilter implements FilenameFilter {

        private String[] extensions;

        public ExtensionFilter(String[] exts) {

            extensions = exts;
        }

        @Override
        public final boolean accept(File dir, String filename) {

            boolean result = false;
            File sel = new File(dir, filename);
            // Directories always pass whatever the extensions, so navigation remains possible.
            if (sel.isDirectory()) {
                result = true;
            } else {
                if (extensions != null && extensions.length > 0) {
                    for (int i = 0; i < extensions.length; i++) {
                        // Example: with {".jpg", ".png"}, "a.png" fails ".jpg", matches ".png" and
                        // is accepted; "A.PNG" matches neither and is rejected.
                        if (filename.endsWith(extensions[i])) {
                            result = true;
                            break;
                        }
                    }
                } else result = true;
            }
            return result;
        }
    }

    private final class FileListAdapter extends ArrayAdapter<File> {

        private List<File> entries;

        public FileListAdapter(Context context, List<File> objects) {

            // Passing the list to the superclass makes getCount and getItem use the same list that
            // getView reads through entries.
            super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
            entries = objects;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is offered and inflates only otherwise.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.file_picker_list_item, parent, false);
            }

            // show the file name with a file or folder icon
            File f = entries.get(position);
            ImageView iv = (ImageView) view.findViewById(R.id.file_picker_image);
            TextView tv = (TextView) view.findViewById(R.id.file_picker_text);
            tv.setSingleLine(true);
            tv.setText(f.getName());
            if (f.isFile()) iv.setImageResource(R.drawable.ic_action_document);
            else iv.setImageResource(R.drawable.ic_action_folder_open);

            return view;

        }

    }

    /**
     * Puts directories before files and orders within each group by name, ignoring case. Example:
     * folder "zeta" comes before file "alpha.txt", and "A.txt" before "b.txt". Entries that are
     * neither a file nor a directory fall through to the name comparison.
     */
    private final class FileNameComparator implements Comparator {

        @Override
        public final int compare(Object o1, Object o2) {

            int result = 0;
            File f1 = (File) o1;
            File f2 = (File) o2;
            if (f1 == f2) {
                result = 0;
            } else if (f1.isDirectory() && f2.isFile()) {
                result = -1;
            } else if (f1.isFile() && f2.isDirectory()) {
                result = 1;
            } else result = f1.getName().compareToIgnoreCase(f2.getName());
            return result;
        }
    }
}
