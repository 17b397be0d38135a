/*
 * Shows a spinner of service URLs set to the stored index; the accept button saves the selected
 * position through UrlPreferences, reports RESULT_OK and closes.
 */
package com.welmeria.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.welmeria.app.R;
import com.welmeria.app.util.UrlPreferences;

public class ServicesConfigurationActivity extends FragmentActivity  {

    private Spinner mSpinner;
    Button mAcceptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_configuration);

        mSpinner = findViewById(R.id.url_spinner);
        mAcceptView = findViewById(R.id.possitive);

        // Presetting the saved index means that accepting without a change writes the same
        // position back.
        mSpinner.setSelection(UrlPreferences.getUrlIdx(this));

        mAcceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlPreferences.setUrlIndex(ServicesConfigurationActivity.this, mSpinner.getSelectedItemPosition());
                // Tells a caller that started this screen for a result that an index was saved.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
