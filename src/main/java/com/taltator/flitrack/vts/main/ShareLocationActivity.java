package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The share location screen; the live map opens it.
 */
public class ShareLocationActivity extends AppCompatActivity {
}
