package com.selvoro.inapp.matchsimilar;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the matchsimilar add-on module (see AddOnActivity).
 */
public class CategoryActivity extends AddOnActivity {
}
