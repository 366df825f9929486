/*
 * Subclasses the library's FastScrollRecyclerView with only the XML inflation constructor, so
 * layouts can name it; all scrolling behaviour comes from the library.
 */
package com.music.player.mp3player.white.secindx;

import android.content.Context;
import android.util.AttributeSet;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * The lists' fast-scrolling RecyclerView. Its adapters implement the library's
 * FastScrollRecyclerView.SectionedAdapter.
 */
public class fastRecyclerView extends FastScrollRecyclerView {

    public fastRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
