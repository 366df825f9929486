/*
 * Registers each fragment with the default EventBus when it attaches and unregisters it on detach,
 * so subclass @Subscribe handlers only receive events while attached.
 */
package app.album.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

public class BaseFragment extends Fragment {

    public boolean loaded;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }
}
