/*
 * Shows one full-screen explanation slide picked by the "principle" intent extra: a text and one
 * or two images per PrincipleType, plus a continue button that closes the screen. Back and
 * continue first pass their own event code to the current tutorial from TutorialManager, which can
 * block the action while a tutorial is running. initAdHelper runs in onCreate, before either event
 * can fire.
 */
package ee.almemex;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.FileUtils;

public class PrincipleShowcaseActivity extends BaseActivity {
    /**
     * The value arrives serialized in the "principle" extra, and onCreate's switch has one case
     * per constant; a value it does not handle throws IllegalStateException.
     */
    public enum PrincipleType {
        PARALLEL_TO_PILE, DIAMETER_METHOD, REFERENCE, SHORT_TUTORIAL_INTRO, AUTO_COEF_TUTORIAL_INTRO, MANUAL_COEF_TUTORIAL_INTRO
    }

    private Context context = this;
    /**
     * Current tutorial, or null when none is active; with null, back and continue behave normally.
     */
    private TutorialBase adHelper;

    @Override
    public void onBackPressed() {
        if (shouldInterceptBack(50002)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag and the no-title feature are set before setContentView, because the
        // platform requires window features to be requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial_slide);
        initAdHelper();

        // A missing extra gives null, and a switch on a null enum throws NullPointerException, so
        // callers must always pass one.
        PrincipleType principle = (PrincipleType) getIntent().getSerializableExtra("principle");

        TextView textContent = (TextView) findViewById(R.id.text_content);
        ImageView imageFirst = (ImageView) findViewById(R.id.image_first);
        ImageView imageSecond = (ImageView) findViewById(R.id.image_second);
        View imagesLayout = findViewById(R.id.ll_images);
        View btnContinue = findViewById(R.id.btn_continue);

        // The image row and the first image are forced visible for every type; only
        // PARALLEL_TO_PILE also fills and shows the second image.
        imagesLayout.setVisibility(View.VISIBLE);
        imageFirst.setVisibility(View.VISIBLE);

        switch(principle) {
            case PARALLEL_TO_PILE:
                textContent.setText(getString(R.string.tutorial_parallel));
                imageFirst.setImageResource(R.drawable.parallel_ok);
                imageSecond.setImageResource(R.drawable.parallel_wrong);
                imageSecond.setVisibility(View.VISIBLE);
                break;
            case DIAMETER_METHOD:
                textContent.setText(getString(R.string.diameter_principle));
                imageFirst.setImageResource(R.drawable.diameter_principle);
                break;
            case REFERENCE:
                textContent.setText(getString(R.string.ref_principle));
                imageFirst.setImageResource(R.drawable.ref_example);
                break;
            // The three tutorial intros load pictures from the assets folder instead of drawable
            // resources; both coef intros share the coef_tutorial_intro text and differ only in
            // the picture.
            case SHORT_TUTORIAL_INTRO:
                textContent.setText(context.getString(R.string.short_tut_intro));
                imageFirst.setImageDrawable(FileUtils.loadAssetDrawable(context, "Tutorials/short.jpg"));
                break;
            case AUTO_COEF_TUTORIAL_INTRO:
                textContent.setText(context.getString(R.string.coef_tutorial_intro));
                imageFirst.setImageDrawable(FileUtils.loadAssetDrawable(context, "Tutorials/auto_coef.jpeg"));
                break;
            case MANUAL_COEF_TUTORIAL_INTRO:
                textContent.setText(context.getString(R.string.coef_tutorial_intro));
                imageFirst.setImageDrawable(FileUtils.loadAssetDrawable(context, "Tutorials/manual_coef.jpeg"));
                break;
            default:
                throw new IllegalStateException("Invalid principle: " + principle);
        }

        btnContinue.setOnClickListener(new ContinueClickListener());
    }

    /**
     * True means the action is blocked: a tutorial exists and its dispatchEvent returned false for
     * this code.
     */
    private boolean shouldInterceptBack(int event) {
        return adHelper != null && !adHelper.dispatchEvent(this, event);
    }

    private void initAdHelper() {
        adHelper = TutorialManager.getInstance(context).getCurrent();
    }

    class ContinueClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Continue sends 50001, back sends 50002, so the tutorial can tell the two actions
            // apart.
            if (shouldInterceptBack(50001)) {
                return;
            }
            finish();
        }
    }
}
