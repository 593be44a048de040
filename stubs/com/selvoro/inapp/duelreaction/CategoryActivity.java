package com.selvoro.inapp.duelreaction;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the duelreaction add-on module (see AddOnActivity).
 */
public class CategoryActivity extends AddOnActivity {
}
