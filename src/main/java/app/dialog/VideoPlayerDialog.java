/*
 * Shows a dialog that advertises an HD video player with 4K support. Tapping the download image
 * opens a store page for a package name read from the default shared preferences, then closes the
 * dialog. Each label is fixed text put in front of a string resource. The click handler catches
 * any launch failure, so the dialog closes either way.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.music.player.mp3player.white.R;

import app.common.util.AppUtils;

public class VideoPlayerDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Throws if the fragment was created without an arguments bundle.
        getArguments().getInt("num");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.dialog_videoplayer, viewGroup, false);
        ((TextView) view.findViewById(R.id.textView4)).setText((new StringBuilder()).append("HD ").append(getString(R.string.videoplayer)).toString());
        ((TextView) view.findViewById(R.id.textView14)).setText((new StringBuilder()).append("4K ").append(getString(R.string.video_support)).toString());
        ((ImageView) view.findViewById(R.id.img_download)).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Uses the built-in default package when the preference has not been set.
                    String packageName = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getString(R.string.video_plyr_key), "uplayer.video.player");
                    Intent intent = new Intent("android.intent.action.VIEW", AppUtils.getStoreUri(packageName));
                    // If the Play Store app is installed, the intent targets it directly;
                    // otherwise any app that handles the view intent may open the URI.
                    if (AppUtils.isPackageInstalled(getContext(), "com.android.vending"))
                        intent.setPackage("com.android.vending");
                    getContext().startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after a failed launch as well, and avoids the exception that a plain
                // dismiss raises once state has been saved.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }


}
