/*
 * When a floating action button finishes hiding, marks it INVISIBLE so it keeps its layout space
 * instead of dropping out of the layout.
 */
package app.media;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.music.player.mp3player.white.extras.ScrollAwareFABBehavior;

public class FabHideListener extends FloatingActionButton.OnVisibilityChangedListener {
    public FabHideListener(ScrollAwareFABBehavior behavior) {
    }

    public void onHidden(FloatingActionButton button) {
        super.onShown(button);
        button.setVisibility(View.INVISIBLE);
    }
}
