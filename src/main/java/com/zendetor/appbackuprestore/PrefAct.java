/*
 * Single-purpose activity that puts a PreFrag into its content area.
 */
package com.zendetor.appbackuprestore;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings screen: hosts PreFrag.
 */
public class PrefAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation; after recreation the fragment manager restores PreFrag
        // itself, and replacing again would build a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PreFrag()).commit();
        }
    }
}
