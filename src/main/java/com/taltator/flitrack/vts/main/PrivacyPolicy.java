package com.taltator.flitrack.vts.main;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The privacy policy screen; the drawer opens it.
 */
public class PrivacyPolicy extends AppCompatActivity {
}
