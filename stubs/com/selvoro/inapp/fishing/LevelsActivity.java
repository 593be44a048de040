package com.selvoro.inapp.fishing;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the fishing add-on module (see AddOnActivity).
 */
public class LevelsActivity extends AddOnActivity {
}
