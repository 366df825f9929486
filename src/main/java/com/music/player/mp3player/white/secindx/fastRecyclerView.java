package com.music.player.mp3player.white.secindx;

import android.content.Context;
import android.util.AttributeSet;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * The lists' fast-scrolling RecyclerView. Its adapters name the section interface
 * SectionedAdapter (inherited from the library view) or SectionNameProvider.
 */
public class fastRecyclerView extends FastScrollRecyclerView {

    public interface SectionNameProvider extends SectionedAdapter {
    }

    public fastRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
