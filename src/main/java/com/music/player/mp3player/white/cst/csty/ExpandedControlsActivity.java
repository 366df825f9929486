package com.music.player.mp3player.white.cst.csty;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The expanded cast controller that the cast options name.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
