package ee.almemex.overlay;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over fragments held in a FragmentManager. Subclasses supply the pages and add them
 * in instantiateItem; pages the pager drops are removed from the manager here.
 */
public abstract class FragmentPagerAdapterBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction removals = null;

    public FragmentPagerAdapterBase(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (removals == null) {
            removals = fragmentManager.beginTransaction();
        }
        removals.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (removals != null) {
            removals.commitNowAllowingStateLoss();
            removals = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * The pages the manager holds now, for example after it restored them.
     */
    protected List<Fragment> getFragments() {
        List<Fragment> result = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                result.add(fragment);
            }
        }
        return result;
    }
}
