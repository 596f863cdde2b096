package com.sydalin.vhs.camcorder.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Common superclass of the main menu, settings and premium screens.
 */
public class RDBaseActivity extends AppCompatActivity {
}
