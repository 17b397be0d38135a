/*
 * Shows the about screen: onCreate inflates the layout, sets up a toolbar whose up arrow closes
 * the screen and fills the version label. onClick dispatches on the clicked view's id, either
 * composing an email to the contact address or opening the website.
 */
package com.welmeria.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.framework.library.util.Functions;

public class AboutActivity extends AbstractActivity {

    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must run after setContentView, because findViewById only finds views once the layout is
        // inflated.
        initViews();
        TextView version = findViewById(R.id.ab_version);
        version.setText("v.1.5.13");
    }

    private void initViews() {
        mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar on the previous
        // line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_about));

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mail:
                // Builds an email intent with the contact string as the only recipient, the
                // subject string and an empty body; the error string is passed to the helper as
                // well.
                Functions.intentShare(this, "message/rfc822", new String[]{getString(R.string.a_contact)}, null, getString(R.string.email_subject), "", "", getString(R.string.email_error));
                break;

            case R.id.web:
                // startActivity throws ActivityNotFoundException if no installed app handles an
                // http VIEW intent.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example"));
                startActivity(it);
                break;
        }
    }

}
