package com.valmerix.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's AppCompat screens (course, explorer, search and test screens).
 */
public class BaseActivity extends AppCompatActivity {
}
