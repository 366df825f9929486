/*
 * Inflates the library layout and fills its pager with one new child fragment per tab. The titles
 * come from the library_tabs array, and their count sets the number of pages. The switch in
 * getItem maps positions to screens in the same order as the array. The tab strip then builds its
 * tabs from the adapter's page titles.
 */
package app.music.player.core.base.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.music.player.mp3player.white.R;

import app.album.ui.ComposerFragment;
import app.album.ui.GenreFragment;
import app.album.ui.ShortTrackFragment;
import app.album.ui.AlbumsFragment;
import app.album.ui.ArtistFragment;
import app.album.ui.FolderFragment;
import app.album.ui.SortableListFragment;
import app.album.ui.YearFragment;

/**
 * The library section: a pager with one tab per list screen (songs, albums, artists, genres,
 * composers, years, short tracks, folders).
 */
public class LibraryFragment extends Fragment {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_library, container, false);
        // The array's order must match the switch below, or tabs show the wrong titles.
        final String[] titles = getResources().getStringArray(R.array.library_tabs);
        viewPager = root.findViewById(R.id.library_pager);
        tabLayout = root.findViewById(R.id.library_tabs);
        // Pages are children of this fragment. With this behaviour only the visible page is
        // resumed, and the others stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SortableListFragment();
                    case 1:
                        return new AlbumsFragment();
                    case 2:
                        return new ArtistFragment();
                    case 3:
                        return new GenreFragment();
                    case 4:
                        return new ComposerFragment();
                    case 5:
                        return new YearFragment();
                    case 6:
                        return new ShortTrackFragment();
                    default:
                        // Position 7 and any higher position get a FolderFragment, so if the array
                        // had more than eight titles, the extra tabs would show folders too.
                        return new FolderFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Called after the adapter is set, because the tabs are built from the adapter's count and
        // page titles.
        tabLayout.setupWithViewPager(viewPager);
        return root;
    }
}
