package com.selvoro.inapp.balloons;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the balloons add-on module (see AddOnActivity).
 */
public class BalloonsActivity extends AddOnActivity {
}
