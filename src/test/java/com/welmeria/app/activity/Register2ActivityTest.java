/*
 * Follows sign-up to its profile step. It uploads an avatar, sets alias, gender and birthday, and
 * saves. It then checks that the stored user carries these fields and the image's hash and
 * original, and that the licence screen opens.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class Register2ActivityTest extends WelmeriaTestBase {

    @Test
    public void theProfileIsSavedWithItsAvatarAndTheLicenceFollows() throws Exception {
        Register2Activity register2 = RegisterActivityTest.signUp("ana@example.com", "secret1");

        register2.findViewById(R.id.user_img).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(register2).getNextStartedActivityForResult();
        // The chooser is also queued as started on the application, and taking it here leaves that
        // queue clear for nextStarted below.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(register2).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // Saving is possible again only once the upload ends: the progress view is gone and the
        // save button is enabled.
        waitFor("the avatar upload", () -> register2.findViewById(R.id.img_progress).getVisibility() == View.GONE
                && register2.findViewById(R.id.save_button).isEnabled());

        ((EditText) register2.findViewById(R.id.alias)).setText("Ana");
        register2.findViewById(R.id.gender_female).performClick();
        ((EditText) register2.findViewById(R.id.birthday)).setText("29/02/1996");
        register2.findViewById(R.id.save_button).performClick();
        nextStarted(EulaActivity.class);

        User user = Common.getStorage().getUser("storageUserEntity", null);
        assertEquals("Ana", user.getUserName());
        assertEquals("female", user.getGender());
        assertEquals("29/02/1996", user.getBirthday());
        assertNotNull(user.getImg().getHash());
        assertNotNull(user.getImg().getOriginal());
    }
}
