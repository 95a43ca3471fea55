/*
 * A pager adapter that asks a callback for its page count and its fragments, and tells the
 * callback about each page object that instantiateItem returns. With no callback set it reports
 * zero pages and returns no fragments.
 */
package mykj.cytxipc.com.Adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class LuFragmentPagerAdapter extends FragmentPagerAdapter {
    public interface LuFragmentPagerAdapterCallback{
        int willGetCount();
        Fragment willGetItem(int position);
        void willInstantiateItem(Object item, int position);
    }
    private LuFragmentPagerAdapterCallback mInterface = null;

    public LuFragmentPagerAdapter(FragmentManager fragmentManager, int behavior) {
        super(fragmentManager,behavior);
    }

    public void setInterface(LuFragmentPagerAdapterCallback callbackInterface){
        mInterface = callbackInterface;
    }

    @Override
    public int getCount() {
        if(mInterface != null){
            return mInterface.willGetCount();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        if(mInterface != null){
            return mInterface.willGetItem(position);
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every object makes the pager treat all pages as changed when
        // notifyDataSetChanged runs, so it destroys them and instantiates them again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may reuse an existing fragment instead of calling getItem, so the
        // callback hears here about every page, new or reused.
        Object obj = super.instantiateItem(container,position);
        if(mInterface != null){
            mInterface.willInstantiateItem(obj,position);
        }

        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, and the base class names fragments by it, so a page at the
        // same position is reused even if the callback would now return a different fragment.
        return position;
    }
}
