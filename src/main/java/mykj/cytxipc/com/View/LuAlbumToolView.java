/*
 * A bottom bar whose Share and Delete buttons forward taps to LuAlbumToolViewCallback, which does
 * the work. Callers pick the layout with setToolViewType and enable or grey both buttons together
 * with setEnabled.
 */
package mykj.cytxipc.com.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import mykj.cytxipc.com.R;

/**
 * Bottom tool bar of the album, the photo preview and the message lists: Share and Delete, or only
 * Delete for LuToolViewType_message. setEnabled enables or greys both buttons.
 */
public class LuAlbumToolView extends LinearLayout {

    public interface LuAlbumToolViewCallback {
        void willDownloadFiles();
        void willDeleteFiles();
        void willShareFiles();
    }

    public static final int LuToolViewType_message = 1;

    private View mShareBtn = null;
    private View mDeleteBtn = null;
    /**
     * Null until setInterface; taps before then do nothing.
     */
    private LuAlbumToolViewCallback mInterface = null;

    public LuAlbumToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_lu_album_tool, this, true);
        mShareBtn = findViewById(R.id.share_btn);
        mDeleteBtn = findViewById(R.id.delete_btn);
        mShareBtn.setOnClickListener(v -> {
            if (mInterface != null) {
                mInterface.willShareFiles();
            }
        });
        mDeleteBtn.setOnClickListener(v -> {
            if (mInterface != null) {
                mInterface.willDeleteFiles();
            }
        });
    }

    public void setInterface(LuAlbumToolViewCallback cb) {
        mInterface = cb;
    }

    public void setToolViewType(int type) {
        // Any type other than LuToolViewType_message shows Share; Delete stays visible for every
        // type.
        mShareBtn.setVisibility(type == LuToolViewType_message ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base call only changes this layout's own enabled state, not its children's, so each
        // button is set explicitly.
        super.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mDeleteBtn.setEnabled(enabled);
    }
}
