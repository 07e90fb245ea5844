/*
 * Shows a text file. onCreate only reads the path and sets an empty vertical layout. prepareViews
 * later builds the title row and the scrolling text view and changes mode from 0 to 1, and
 * updateViews and reload need those views, so they must not run before it. onClick finishes the
 * activity, since the close icon is the only view that registers this listener.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.dialog.DispatchRunnable;

/**
 * Shows the text of the "file_name" extra (release notes, logs); the "menu_image" icon in the
 * title row closes the viewer. Each resume posts DispatchRunnable 8: mode 0 builds and fills the
 * views, afterwards the text is read again.
 */
public class FileViewerActivity extends Activity implements View.OnClickListener {

    public int mode = 0;
    public File dataFile;
    public View fileView;
    public TextView textView;
    public LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing file_name extra makes new File throw a NullPointerException here.
        dataFile = new File(getIntent().getStringExtra("file_name"));
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to a Handler defers the view work until after onResume has returned.
        new Handler().post(new DispatchRunnable(8, this));
    }

    public void prepareViews() {
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout title = new LinearLayout(this);
        int image = getIntent().getIntExtra("menu_image", 0);
        // A value of 0 means no icon was given, so the title row then holds only the file name.
        if (image != 0) {
            ImageView close = new ImageView(this);
            close.setImageResource(image);
            close.setOnClickListener(this);
            title.addView(close);
        }
        TextView name = new TextView(this);
        name.setText(dataFile.getName());
        name.setTextSize(20);
        name.setPadding(pad, pad, pad, pad);
        title.addView(name);
        layout.addView(title);

        textView = new TextView(this);
        textView.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(textView);
        fileView = scroll;
        layout.addView(scroll);
        mode = 1;
    }

    public void updateViews() {
        // If the file is missing, the previous text stays on screen.
        if (dataFile.exists())
            textView.setText(readText(dataFile));
    }

    public void reload(boolean scrollDown) {
        updateViews();
        // fileView is the ScrollView set in prepareViews, so this cast holds once the views exist.
        if (scrollDown)
            ((ScrollView) fileView).fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    public static String readText(File file) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) text.append(line).append('\n');
            in.close();
        } catch (IOException e) {
            // A read error is appended after any text already read, so a partly read file shows
            // its lines followed by the exception.
            text.append(e.toString());
        }
        return text.toString();
    }
}
