/*
 * Keeps the row's segmented radio group, found once by id, so its checked segment and listener can
 * be set on each rebind.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;

import info.hoang8f.android.segmented.SegmentedGroup;

import mykj.cytxipc.com.R;

public class LuStreamTypeItemViewHolde {

    public SegmentedGroup mSegment = null;

    public LuStreamTypeItemViewHolde(View view) {
        mSegment = (SegmentedGroup)view.findViewById(R.id.segment_streamtype);
    }

}
