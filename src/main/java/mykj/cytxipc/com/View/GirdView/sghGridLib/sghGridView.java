package mykj.cytxipc.com.View.GirdView.sghGridLib;

import android.content.Context;
import android.util.AttributeSet;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

/**
 * The album grid: a GridView whose cells sit under sticky day headers. Item clicks report
 * positions in the adapter's list; header and filler cells are not clickable.
 */
public class sghGridView extends StickyGridHeadersGridView {

    public sghGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
