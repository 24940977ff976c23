package ee.almemex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.opengl.GLES10;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import ee.almemex.viewport.ViewTransform;

@SuppressWarnings("PMD.BooleanGetMethodName")
public class ViewUtils {
    /**
     * Looks up the content view only for its window token. A missing view or service is logged at
     * debug level and otherwise ignored.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            View v = activity.findViewById(android.R.id.content);
            InputMethodManager inputMgr =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            AppLog.logDebugWithException("Failed to close keyboard", e);
        }
    }

    /**
     * Same as the Activity overload, but takes the window token from the decor root view of f.requireDialog().
     * A null anywhere on that chain is logged and ignored.
     */
    public static void hideKeyboard(androidx.fragment.app.DialogFragment f) {
        try {
            View v = f.requireDialog().getWindow().getDecorView().getRootView();
            InputMethodManager inputMgr =
                    (InputMethodManager) f.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (NullPointerException e) {
            AppLog.logDebugWithException("Failed to close keyboard", e);
        }
    }

    /**
     * Runs the runnable once: at once if the view is already laid out, otherwise after its next
     * layout.
     */
    @SuppressLint("NewApi")
    public static void runWhenLaidOut(final View view, final Runnable runnable) {
        boolean isLaidOut;
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            isLaidOut = view.isLaidOut();
        } else {
            // Before KitKat, a view at (0,0) with zero size counts as not laid out. Such a view
            // waits for the next layout even if one has already happened.
            isLaidOut = view.getX() != 0 || view.getY() != 0
                    || view.getWidth() != 0 || view.getHeight() != 0;
        }
        if (isLaidOut) {
            runnable.run();
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int l, int t, int r, int b, int oldL, int oldT
                        , int oldR, int oldB) {
                    // Removed before posting so the runnable cannot run again on later layout
                    // changes.
                    view.removeOnLayoutChangeListener(this);
                    // Let the layout change event finish
                    view.post(runnable);
                }
            });
        }
    }

    /**
     * The result is truncated, not rounded. For example, 3dp at density 1.5 gives 4.5, which
     * becomes 4 px.
     */
    public static int dpToPx(@NonNull Context context, float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static void setupScrollFocus(final Activity activity, final ScrollView scrollView) {
        // Lets the scroll view take focus itself before its children, so a touch can pull focus
        // out of a text field.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        // On touch, hide the keyboard and move focus to the touched view
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(activity);
                v.requestFocusFromTouch();
                // Returning false leaves the event unconsumed, so scrolling and child touches
                // still work.
                return false;
            }
        });
    }

    public static void fitDialogWidth(@NonNull Dialog dialog, @NonNull View contentView) {
        View rootView = contentView.getRootView();
        // Measure without constraints to get the width wanted by the content
        rootView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The unconstrained width can exceed the screen, because no bound is applied here.
        int dialogWidth = rootView.getMeasuredWidth();
        dialog.getWindow().setLayout(dialogWidth,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    // On Meizu devices, makes the hint text transparent and sets the hint again
    public static void fixMeizuHints(TextInputEditText... editTexts) {
        if (Build.MANUFACTURER.toUpperCase(Locale.US).contains("MEIZU")) {
            for (TextInputEditText et : editTexts) {
                // Color 0 is fully transparent in ARGB. Setting the same hint again makes the view
                // apply it anew.
                et.setHintTextColor(0);
                et.setHint(et.getHint());
            }
        }
    }

    public static @Nullable Integer getSelectedItemIdOrNull(@NonNull Spinner spinner) {
        if (!(spinner.getAdapter() instanceof ItemAdapter))
            throw new IllegalArgumentException("The spinner adapter should be a ClassifierAdapter");

        int itemId = (int)spinner.getSelectedItemId();
        // The blank prompt row has id -1 (ItemAdapter), which stands for "no selection".
        boolean isEmpty = itemId == -1;
        if (isEmpty)
            return null;
        else
            return itemId;
    }

    public static int dimenToPx(@NonNull Context context, @DimenRes int dimenId) {
        return (int) context.getResources().getDimension(dimenId);
    }

    /**
     * Returns height of a View either from getHeight() or getMeasuredHeight(). Latter is used if
     *  former is 0.
     */
    public static int getViewHeight(View v) {
        int result = v.getHeight();
        if (result == 0) {
            // Passing UNSPECIFIED as the whole spec means size 0 with no constraint. The result is
            // the view's wanted height, not a laid-out height.
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            result = v.getMeasuredHeight();
        }
        return result;
    }

    /**
     * 0 means "not yet known". A successful query is cached for every later call.
     */
    private static int maxTextureSize;

    public static int getMaxTextureSize() {
        if (ViewUtils.maxTextureSize != 0)
            return ViewUtils.maxTextureSize;
        ViewUtils.maxTextureSize = queryMaxTextureSizeGles();
        if (ViewUtils.maxTextureSize != 0)
            return ViewUtils.maxTextureSize;
        ViewUtils.maxTextureSize = queryMaxTextureSizeEgl();
        if (ViewUtils.maxTextureSize != 0)
            return ViewUtils.maxTextureSize;
        // Both queries failed, so fall back to a default value
        AppLog.logWarning("Could not get maxTextureSize with any method. Using default");
        // The default is not cached, so each later call queries again.
        return 2048;
    }

    @SuppressWarnings("WeakerAccess")
    public static int queryMaxTextureSizeGles() {
        int[] maxSize = new int[1];
        // Needs a current GL context on the calling thread. Without one the array keeps its
        // initial 0, and the caller falls back to EGL.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        if (maxSize[0] == 0)
            AppLog.logWarning("getMaxTextureSize1: Could not get OpenGL max size");
        else
            AppLog.logDebug("getMaxTextureSize1: OpenGL max size: " + maxSize[0]);
        return maxSize[0];
    }

    @SuppressWarnings("WeakerAccess")
    public static int queryMaxTextureSizeEgl() { // Initialize EGL
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version); // Query total number of configurations
        int[] totalConfigurations = new int[1];
        // The first call with a null array only reports the config count. The second call fills an
        // array of that size.
        egl.eglGetConfigs(display, null, 0, totalConfigurations); // Query actual list configurations
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0; // Iterate through all the configurations to locate the
        // maximum texture size
        for (int i = 0; i < totalConfigurations[0]; i++) { // Get the maximum texture size of
            // this configuration
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH,
                    textureSize); // Keep track of the maximum texture size
            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];
        } // Release
        // Terminates the display that eglInitialize opened above.
        egl.eglTerminate(display);
        AppLog.logDebug("getMaxTextureSize2: OpenGL max size: " + maximumTextureSize);
        return maximumTextureSize;
    }

    /**
     * Get the X coordinate of the view on the screen. If the view is off the screen {@code <0} or
     *  crosses the edge {@code >screenSize+width}, then value is not accurate.
     */
    public static int getAbsoluteLeft(View v){
        return getLeftRelativeTo(v, v.getRootView());
    }

    @SuppressWarnings("WeakerAccess")
    public static int getLeftRelativeTo(View v, View parent){
        // parent must be a strict ancestor of v. Otherwise the walk reaches a parent that is not a
        // View and the cast fails. Because of this, v must not be the root itself.
        if(v.getParent() == parent)
            return v.getLeft();
        else
            return v.getLeft() + getLeftRelativeTo((View) v.getParent(), parent);
    }

    /**
     * Same as {@link #getAbsoluteLeft(View)} except for Y coordinate instead of X.
     */
    public static int getAbsoluteTop(View v){
        return getTopRelativeTo(v, v.getRootView());
    }

    @SuppressWarnings("WeakerAccess")
    public static int getTopRelativeTo(View v, View parent){
        // Same ancestor rule as getLeftRelativeTo.
        if(v.getParent() == parent)
            return v.getTop();
        else
            return v.getTop() + getTopRelativeTo((View) v.getParent(), parent);
    }

    /**
     * Get the Y coordinate of the view on the screen. If the view is off the screen {@code <0} or
     *  crosses the edge {@code >screenSize+height}, then value is not accurate.
     * <p>If view requires scrolling to be visible, value is also off (greater) but scroll distance
     *  (by X) does not matter.
     */
    public static float getAbsoluteY(View v){
        return getYRelativeTo(v, v.getRootView());
    }

    @SuppressWarnings("WeakerAccess")
    public static float getYRelativeTo(View v, View parent){
        // Sums getY(), which includes translation. This differs from getTopRelativeTo, which uses
        // layout top only.
        if(v.getParent() == parent)
            return v.getY();
        else
            return v.getY() + getYRelativeTo((View) v.getParent(), parent);
    }

    @SuppressWarnings("deprecation") // display.getWidth(), getHeight deprecated in API13
    public static int getDisplayOrientation(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Equal width and height gives ORIENTATION_SQUARE, not portrait or landscape.
        return display.getWidth() == display.getHeight() ? Configuration.ORIENTATION_SQUARE :
                display.getWidth() < display.getHeight() ? Configuration.ORIENTATION_PORTRAIT :
                        Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDisplayRotation(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Only descendants change; group itself keeps its enabled state.
     */
    public static void setEnabledRecursive(boolean enabled, @NonNull ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup)
                setEnabledRecursive(enabled, (ViewGroup)view);
        }
    }

    /**
     * Moves {@code view} so that it stays on the same underlying coordinates when the
     *  transformation changes from {@code fromTransform} to {@code toTransform}: the offset view
     *  position is unmapped with {@code fromTransform} and mapped again with {@code toTransform}.
     * <p>Uses {@link View#getX()} and {@link View#setX(float)}.
     *
     * @param fromTransform transformation the view position is currently based on
     * @param toTransform transformation the view position will be based on
     * @param view view to move
     * @param pointX X offset added to the view position before transforming and removed after
     * @param pointY Y offset added to the view position before transforming and removed after
     */
    public static void transformViewPosition(ViewTransform fromTransform, ViewTransform toTransform,
            View view, float pointX, float pointY) {
        // Example: with getX() 10 and pointX 5, the point 15 is unmapped and then mapped again. If
        // it maps to 40, the view is set to X 35.
        PointF point = fromTransform.unmapPoint(pointX + view.getX(), pointY + view.getY());
        point = toTransform.mapPointF(point);
        view.setX(point.x - pointX);
        view.setY(point.y - pointY);
    }

    public static void setSpinnerSelection(@NonNull Spinner spinner, @Nullable Integer id) {
        // A null id selects position 0. The adapter must be an ItemAdapter, or the cast fails.
        int selectedId = id != null ? ((ItemAdapter) spinner.getAdapter()).getPositionForBoxedId(id) : 0;
        spinner.setSelection(selectedId);
    }
}
