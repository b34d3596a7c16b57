package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the NoNonsense file picker (that library is not served): lists the files under the
 * extra "nononsense.intent.START_PATH", each with a check box, and returns the checked ones on OK
 * as file:// Uris in the result's ClipData and as "nononsense.intent.PATHS". Back cancels.
 */
public class FilePickerActivity extends Activity {

    ArrayList<CheckBox> boxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Only the start path extra is read; unlike the library's picker, the mode and
        // allow-multiple extras are ignored, so several files can always be checked.
        addFiles(list, new File(getIntent().getStringExtra("nononsense.intent.START_PATH")));

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> paths = new ArrayList<>();
                ClipData clip = null;
                for (CheckBox box : boxes) {
                    if (box.isChecked()) {
                        Uri uri = Uri.fromFile(new File(box.getText().toString()));
                        paths.add(uri.toString());
                        if (clip == null) {
                            clip = ClipData.newRawUri(null, uri);
                        } else {
                            clip.addItem(new ClipData.Item(uri));
                        }
                    }
                }
                Intent result = new Intent();
                result.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                result.putStringArrayListExtra("nononsense.intent.PATHS", paths);
                result.setClipData(clip);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        list.addView(ok);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * Lists every file under dir and its subfolders in one flat list, unlike the library's picker,
     * which browses one directory at a time.
     */
    void addFiles(LinearLayout list, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(list, f);
            } else {
                CheckBox box = new CheckBox(this);
                box.setText(f.getPath());
                boxes.add(box);
                list.addView(box);
            }
        }
    }
}
