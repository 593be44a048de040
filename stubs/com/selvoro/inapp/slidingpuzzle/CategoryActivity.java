package com.selvoro.inapp.slidingpuzzle;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the slidingpuzzle add-on module (see AddOnActivity).
 */
public class CategoryActivity extends AddOnActivity {
}
