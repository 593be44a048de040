package com.selvoro.inapp.house;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the house add-on module (see AddOnActivity).
 */
public class HouseActivity extends AddOnActivity {
}
