/*
 * Opens the about screen and checks the version label, then clicks the mail and web views and
 * inspects the intent each click starts: a chooser wrapping a send to the contact address with the
 * subject from resources, and a view of the site.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends WelmeriaTestBase {

    @Test
    public void showsVersionAndOpensMailAndWeb() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v.1.5.13", ((TextView) about.findViewById(R.id.ab_version)).getText().toString());

        about.findViewById(R.id.mail).performClick();
        // getNextStartedActivity removes the intent it returns, so the read after the web click
        // sees only that click's intent.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{about.getString(R.string.a_contact)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(about.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.web).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.app-site.example", web.getDataString());
    }
}
