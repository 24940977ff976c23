/*
 * Screen that reads a code from the camera or from typed input and returns it to the caller. The
 * scanner view is created in onCreate, started in onResume and stopped in onPause. Each decoded
 * result is written into the text field, and scanning restarts two seconds later. Submitting a
 * non-empty field sets RESULT_OK with the text under the qr_code extra and closes the screen.
 */
package ee.almemex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import ee.almemex.scan.BarcodeScanner;

public class ZxingQrScanActivity extends BaseActivity implements BarcodeScanner.ResultHandler {
    private EditText codeInput;
    private BarcodeScanner scannerView;
    private ImageButton submitButton;

    /**
     * Bundle key for the typed text; it is written only when the field is non-empty, so restore
     * checks for it first.
     */
    private String textStateKey = "ed_text_value";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_qr_scan);

        scannerView = new BarcodeScanner(this);
        ViewGroup scannerWrapper = (ViewGroup) findViewById(R.id.scanner_container);
        scannerWrapper.addView(scannerView);

        codeInput = (EditText) findViewById(R.id.code_input);
        submitButton = (ImageButton) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new SubmitClickListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(textStateKey)) {
            codeInput.setText(savedInstanceState.getString(textStateKey));
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        // The handler is reattached on every resume before the camera starts, so results keep
        // reaching this activity after a pause.
        scannerView.setAspectTolerance(0.2f);
        scannerView.startCamera();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        if (codeInput.getText().length() > 0) {
            state.putString(textStateKey, codeInput.getText().toString());
        }

        super.onSaveInstanceState(state);
    }

    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        codeInput.setText(rawResult.toString());

        // The 2 * 1000 ms delay leaves the decoded text visible before the scanner is restarted
        // with this activity as the handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scannerView.startScanning(ZxingQrScanActivity.this);
            }
        }, 2 * 1000);
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String inputText = codeInput.getText().toString();
            // An empty field does nothing: no result is set and the screen stays open.
            if (!inputText.isEmpty()) {
                Intent completedIntent = new Intent();
                completedIntent.putExtra("qr_code", inputText);
                setResult(Activity.RESULT_OK, completedIntent);

                finish();
            }
        }
    }
}
