/*
 * Sets up the main screen: inflates its layout, makes the toolbar the action bar and adds
 * MyBookBuyFragment on a fresh start only, since a restored activity gets its fragments back.
 */
package com.tellerex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellerex.R;
import com.tellerex.fragment.MyBookBuyFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so fragments can set its title; each new MainActivity overwrites it.
     */
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new MyBookBuyFragment()).commit();
        }
    }
}
