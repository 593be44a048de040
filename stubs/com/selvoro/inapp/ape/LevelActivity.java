package com.selvoro.inapp.ape;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the ape add-on module (see AddOnActivity).
 */
public class LevelActivity extends AddOnActivity {
}
