package com.selvoro.inapp.kidspaint;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the kidspaint add-on module (see AddOnActivity).
 */
public class KidsPaintActivity extends AddOnActivity {
}
