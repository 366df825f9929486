/*
 * Builds a navigation drawer as a fragment that lists one row per string in a resource array and
 * reports taps to the host. onCreate loads the labels into a static array, and onCreateView turns
 * them into Label items for a DrawerAdapter on a RecyclerView. The nested RecyclerTouchListener
 * uses a GestureDetector to turn raw touches into tap and long-press calls on a ClickListener. The
 * tap handler passes the position to itemClickListener and then closes the drawer. So
 * itemClickListener, drawerLayout and drawerContainer must be assigned before the first tap.
 */
package com.music.player.mp3player.white.sakalam;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.Label;
import app.ui.tracklist.DrawerAdapter;

import com.music.player.mp3player.white.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {

    /**
     * Static, so getData can read it; it is filled in onCreate, which Android runs before
     * onCreateView.
     */
    public static String[] drawerLabels;

    public final boolean drawerEnabled = true;
    public boolean drawerOpen = false;

    public ActionBarDrawerToggle drawerToggle;

    public DrawerLayout drawerLayout;
    public View drawerContainer;





    public OnItemClickListener itemClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLabels = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        final RecyclerView recyclerView = view.findViewById(R.id.drawerList);

        final DrawerAdapter adapter = new DrawerAdapter(getActivity(), getData());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),recyclerView,new ClickListener() {
            @Override
            public void onItemClicked(View view, int position) {
                // If itemClickListener or drawerLayout is still null here, the tap throws a
                // NullPointerException.
                itemClickListener.onItemClicked(view, position);
                // The drawer closes only after the listener has handled the selection.
                drawerLayout.closeDrawer(drawerContainer);
            }

            @Override
            public void onLongItemClicked(View view, int position) {

            }
        }));
        return view;
    }

    // Receives taps and long presses on drawer items
    public interface ClickListener {
        void onItemClicked(View view, int position);

        void onLongItemClicked(View view, int position);
    }


    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public final ClickListener clickListener;
        public final GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // The detector reports a finished single tap by returning true from onTouchEvent. A
            // long press is detected inside the detector itself and looks up the child view under
            // the press point.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongItemClicked(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }


        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is only fed events that land on a child row, and a click fires only
            // when it reports a single tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onItemClicked(child,rv.getChildAdapterPosition(child));
            }

            // Returning false means the list never takes over the touch, so scrolling and the row
            // views still receive every event.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    /**
     * Makes one Label per drawer string in array order; an empty array gives an empty list.
     */
    private static List<Label> getData() {
        final List<Label> data = new ArrayList<>();
        for (String drawerLabel : drawerLabels) {
            Label item = new Label();
            item.label = drawerLabel;
            data.add(item);
        }
        return data;
    }

    // Callback for drawer item selection
    public interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }



}
