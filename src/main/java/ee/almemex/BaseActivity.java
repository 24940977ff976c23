/*
 * Base for FragmentActivity screens that attaches a locale-adjusted context: on Android O and
 * newer the incoming context is wrapped by LocaleHelper, and on older versions it passes through
 * unchanged.
 */
package ee.almemex;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import ee.almemex.locale.LocaleHelper;
import ee.almemex.util.DeviceUtils;

public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void attachBaseContext(Context context) {
        Context resultContext;

        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.O) {
            resultContext = LocaleHelper.wrapContext(context);
        } else {
            resultContext = context;
        }

        super.attachBaseContext(resultContext);
    }
}
