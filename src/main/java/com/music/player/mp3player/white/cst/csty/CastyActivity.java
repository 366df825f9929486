/*
 * Serves as an abstract base activity that creates a CastHelper in onCreate. When the options menu
 * is built, it adds a Cast route menu item and, if needed, a mini controller. Subclasses must call
 * through to both overrides, because castContext is set only in onCreate and is used in
 * onCreateOptionsMenu.
 */
package com.music.player.mp3player.white.cst.csty;

import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import castkit.media.cast.route.ui.control.helper.CastHelper;

import com.music.player.mp3player.white.R;

public abstract class CastyActivity extends AppCompatActivity {

    public CastHelper castContext;

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castContext = CastHelper.create(this);
    }

    @Override
    @CallSuper
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only add a mini controller when the layout doesn't already contain one
        if (findViewById(R.id.casty_mini_controller) == null) {
            castContext.addMiniController();
        }
        castContext.addMediaRouteMenuItem(menu);
        // Returns true so the menu is shown whatever super returned.
        return true;
    }
}
