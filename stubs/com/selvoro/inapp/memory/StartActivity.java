package com.selvoro.inapp.memory;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the memory add-on module (see AddOnActivity).
 */
public class StartActivity extends AddOnActivity {
}
