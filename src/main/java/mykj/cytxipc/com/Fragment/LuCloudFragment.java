/*
 * Fragment with no view that keeps its own copy of the context, set in onCreate.
 */
package mykj.cytxipc.com.Fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class LuCloudFragment extends LuBasicFragment {
    public final String TAG = getClass().getName();

    /**
     * Hides the base field of the same name; the super call still sets the base copy.
     */
    public Context m_context = null;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this.getContext();

    }
}
