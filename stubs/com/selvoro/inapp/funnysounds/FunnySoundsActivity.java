package com.selvoro.inapp.funnysounds;

import com.selvoro.inapp.AddOnActivity;

/**
 * Stand-in for the funnysounds add-on module (see AddOnActivity).
 */
public class FunnySoundsActivity extends AddOnActivity {
}
