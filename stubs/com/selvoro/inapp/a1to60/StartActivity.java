package com.selvoro.inapp.a1to60;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the 1to60 add-on module (see AddOnActivity).
 */
public class StartActivity extends AddOnActivity {
}
