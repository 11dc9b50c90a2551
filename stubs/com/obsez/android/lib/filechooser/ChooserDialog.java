// Replacement for the obsez file chooser: an AlertDialog listing a folder's files to pick from.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooserDialog {
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    public interface OnBackPressedListener {
        void onBackPressed(AlertDialog dialog);
    }

    private final Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private boolean multiple;
    private File startFolder;
    private File current;
    private int titleRes;
    private int okRes = android.R.string.ok;
    private int cancelRes = android.R.string.cancel;
    private DialogInterface.OnDismissListener onDismissListener;
    private OnBackPressedListener onLastBackPressedListener;
    private DialogInterface.OnClickListener negativeListener;
    private Result result;
    private final List<File> entries = new ArrayList<>();
    private final Set<File> picked = new HashSet<>();
    private AlertDialog alertDialog;
    private ListView listView;

    public ChooserDialog(Context context) {
        this.context = context;
    }

    /** Accepted for the caller's sake; this chooser has no options menu. */
    public ChooserDialog enableOptions(boolean enable) {
        return this;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile == null || startFile.isEmpty() ? "/" : startFile);
        this.startFolder = file.isDirectory() ? file : file.getParentFile();
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public ChooserDialog withOnLastBackPressedListener(OnBackPressedListener listener) {
        this.onLastBackPressedListener = listener;
        return this;
    }

    public ChooserDialog withNegativeButtonListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog enableMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public ChooserDialog build() {
        if (startFolder == null) {
            startFolder = new File("/");
        }
        current = startFolder;
        listView = new ListView(context);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        alertDialog = new AlertDialog(context) {
            @Override
            @SuppressWarnings("deprecation")
            public void onBackPressed() {
                onBack();
            }
        };
        if (titleRes != 0) {
            alertDialog.setTitle(titleRes);
        }
        alertDialog.setView(listView);
        alertDialog.setCanceledOnTouchOutside(false); // leaving is only by the buttons or back
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(okRes), (dialog, which) -> {
            if (result != null) {
                result.onChoosePath(current.getAbsolutePath(), current);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(cancelRes), (dialog, which) -> {
            if (negativeListener != null) {
                negativeListener.onClick(dialog, which);
            }
        });
        alertDialog.setOnDismissListener(onDismissListener);
        list();
        return this;
    }

    public ChooserDialog show() {
        if (alertDialog == null) {
            build();
        }
        alertDialog.show();
        return this;
    }

    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /** Row 0 is ".." (the parent folder); then folders, then files, each by name. */
    private void list() {
        entries.clear();
        File[] files = current.listFiles();
        List<File> folders = new ArrayList<>();
        List<File> plain = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.isHidden() && !allowHidden) {
                    continue;
                }
                if (file.isDirectory()) {
                    folders.add(file);
                } else if (!dirOnly) {
                    plain.add(file);
                }
            }
        }
        List<String> names = new ArrayList<>();
        entries.add(current.getParentFile());
        names.add("..");
        for (File folder : folders) {
            entries.add(folder);
            names.add(folder.getName() + "/");
        }
        for (File file : plain) {
            entries.add(file);
            names.add(file.getName());
        }
        int layout = multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_1;
        listView.setAdapter(new ArrayAdapter<>(context, layout, names));
        listView.clearChoices();
        for (int i = 0; i < entries.size(); i++) {
            listView.setItemChecked(i, multiple && picked.contains(entries.get(i)));
        }
    }

    private void onItemClick(int position) {
        File file = entries.get(position);
        if (file == null || file.isDirectory()) {
            if (file != null) {
                current = file;
            }
            list();
            return;
        }
        if (multiple) {
            if (!picked.remove(file)) {
                picked.add(file);
            }
            listView.setItemChecked(position, picked.contains(file));
        }
        if (result != null) {
            result.onChoosePath(file.getAbsolutePath(), file);
        }
        if (!multiple) {
            dismiss();
        }
    }

    /** Back goes up one folder until the start folder; there it calls the last-back listener. */
    private void onBack() {
        File parent = current.getParentFile();
        if (parent != null && !current.equals(startFolder)
                && current.getAbsolutePath().startsWith(startFolder.getAbsolutePath())) {
            current = parent;
            list();
        } else if (onLastBackPressedListener != null) {
            onLastBackPressedListener.onBackPressed(alertDialog);
        } else {
            dismiss();
        }
    }
}
