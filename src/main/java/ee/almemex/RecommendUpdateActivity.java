package ee.almemex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shown when the server's live build is newer than this one. "Continue" finishes with result
 * code 1 (go on with this version); "Update" opens the app's store page and finishes canceled.
 */
public class RecommendUpdateActivity extends BaseActivity {
    public static final int RESULT_CONTINUE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_update);

        findViewById(R.id.button_continue).setOnClickListener(v -> {
            setResult(RESULT_CONTINUE);
            finish();
        });
        findViewById(R.id.button_update).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // No store on this device: nothing to open.
            }
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
