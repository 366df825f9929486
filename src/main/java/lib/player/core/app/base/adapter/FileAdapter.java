/*
 * Lists files in the platform's one-line row layout, showing each File's name without its
 * directory; row positions match the array passed in.
 */
package lib.player.core.app.base.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.music.player.mp3player.white.cutter.Activity_trimmed;

import java.io.File;

/**
 * The trimmed files list: row i shows the name of files[i], so list positions index the same
 * array the activity's click listeners read.
 */
public class FileAdapter extends ArrayAdapter<File> {

    public FileAdapter(Activity_trimmed activity, File[] files) {
        super(activity, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The text replaces the default File.toString text that super.getView sets on the recycled
        // or inflated row.
        view.setText(getItem(position).getName());
        return view;
    }
}
