/*
 * Defers building the subclass's content layout (getLayoutId) inside a base settings layout that
 * shows a progress bar until the content is ready. onCreateView inflates on the spot when the
 * fragment is user-visible and in the background otherwise, while setUserVisibleHint can instead
 * inflate the base layout's stub. Every path hands the new view to onInflated with the saved
 * state, then hides the progress bar and marks the content inflated.
 */
package ee.almemex.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import ee.almemex.R;
import ee.almemex.models.Measurement;

/**
 * Fragment whose content layout is inflated into a stub container, either right away when visible
 * or in the background otherwise.
 */
abstract public class LazyInflateFragment extends Fragment {
    private ViewStub viewStub;
    /**
     * Set by hideProgress once content is in place and cleared in onDetach; gates both
     * onCreateView and setUserVisibleHint.
     */
    private boolean inflated = false;
    /**
     * Set at the start of every request, before any async result arrives, so a pending background
     * inflation is not started twice; onDetach leaves it set.
     */
    private boolean requested = false;
    /**
     * Kept from onCreateView so the async callback, which runs later, can still pass the saved
     * state to onInflated.
     */
    private Bundle savedState;

    abstract protected int getLayoutId();

    abstract public Measurement getSettings();

    abstract protected void onInflated(View view, Bundle savedInstanceState);

    private void inflateAsync(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        requested = true;
        new AsyncLayoutInflater(inflater.getContext())
                .inflate(layoutId, parent, (view, layoutResId, parent1) -> {
                    // The callback's own parent argument is ignored; the view goes into the base
                    // container captured when the request was made.
                    addInflatedView(parent, view, layoutResId, parent1);
                });

    }

    private void inflateNow(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        requested = true;
        View view = inflater.inflate(layoutId, parent, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(view);
        onInflated(view, savedState);
        hideProgress(parent);
    }


    private void addInflatedView(ViewGroup parent, View view, int layoutResId, ViewGroup parent1) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(view);
        onInflated(view, savedState);
        hideProgress(parent);
    }

    /**
     * Marks the content inflated even when the view is null (getView() may return null); only
     * hiding the progress bar needs a view.
     */
    protected void hideProgress(View viewGroup) {
        inflated = true;
        if(viewGroup!=null)
            viewGroup.findViewById(R.id.inflateProgressbar).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_settings_base, container, false);
        viewStub = view.findViewById(R.id.fragmentViewStub);
        savedState = savedInstanceState;
        // A visible fragment inflates on the main thread so content shows at once; a hidden one
        // hands the work to AsyncLayoutInflater.
        if (!inflated &&  !requested)
            if (getUserVisibleHint())
                inflateNow(inflater, view, getLayoutId());
            else
                inflateAsync(inflater, view, getLayoutId());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        inflated = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The stub is inflated only while an activity is present and not finishing, onCreateView
        // has set the stub, and nothing was inflated or requested yet.
        boolean activityCreated = getActivity() != null && !getActivity().isFinishing();
        boolean readyToInflate = viewStub != null && !inflated && activityCreated && !requested;

        if (isVisibleToUser && readyToInflate) {
            View currentView = viewStub.inflate();
            onInflated(currentView, savedState);
            hideProgress(getView());
        }
    }
}
