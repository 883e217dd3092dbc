/*
 * Shows a static About screen. It sets the about layout, titles the action bar and turns on its Up
 * arrow, lets the about text scroll inside its own view, and treats Up as Back.
 */
package com.dalvivik.app;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    TextView aboutTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle("About Us");
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowHomeEnabled(true);
        }
        aboutTextView = findViewById(R.id.tv_about);
        // A ScrollingMovementMethod lets the TextView scroll long text by itself, without an
        // enclosing ScrollView.
        aboutTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
