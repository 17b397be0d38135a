/*
 * Tests the profile screen against the server. The first test edits alias, birthday and gender,
 * answers the avatar picker with a picture and saves. It then checks the stored user and the user
 * the server returns by ConnectionUserDetail. The second test changes the password through
 * PasswordDialog, first with a mismatched confirmation and then a matching one. It then tries
 * logging in with ConnectionLogin using the new and the old password.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.connection.ConnectionUserDetail;
import com.welmeria.app.fragment.dialog.PasswordDialog;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends WelmeriaTestBase {

    /**
     * Runs one ConnectionLogin with language "es" and returns its Reply. The tests read success
     * from its response and refusal from its failed flag.
     */
    private static Reply login(String email, String password) {
        Reply reply = new Reply();
        call(new ConnectionLogin(RuntimeEnvironment.getApplication(), null, reply).setBody(new BodyLogin(email, password, "es", null)), reply);
        return reply;
    }

    @Test
    public void profileChangesAndNewAvatarAreKeptByTheServer() throws Exception {
        User me = signUp("ana@example.com", false);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("ana@example.com", ((TextView) profile.findViewById(R.id.mail)).getText().toString());

        ((EditText) profile.findViewById(R.id.alias)).setText("Ana");
        ((EditText) profile.findViewById(R.id.birthday)).setText("01/02/1990");
        ((EditText) profile.findViewById(R.id.gender)).setText("female");

        // New avatar: the picker returns a picture, which is uploaded.
        profile.findViewById(R.id.user_img).performClick();
        // Clicking the avatar starts a chooser for a result, and the test answers it with the
        // picture file as the picked data.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // mImage is set only once the upload ends, so saving before that would keep no image.
        waitFor("avatar upload", () -> profile.mImage != null);

        profile.findViewById(R.id.save).performClick();
        // Saving is asynchronous, so the test waits until the stored user's alias changes.
        waitFor("saved profile", () -> "Ana".equals(Common.getStorage().getUser("storageUserEntity", null).getUserName()));
        User stored = Common.getStorage().getUser("storageUserEntity", null);
        assertEquals("01/02/1990", stored.getBirthday());
        assertNotNull(stored.getImg());
        assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());

        // What the server returns afterwards.
        Reply detail = new Reply();
        User fromServer = (User) call(new ConnectionUserDetail(profile, null, detail, me.getHash()), detail);
        assertEquals("Ana", fromServer.getUserName());
        assertEquals("female", fromServer.getGender());
        // The stored user and the server's copy must point to the same original image.
        assertEquals(stored.getImg().getOriginal(), fromServer.getImg().getOriginal());
    }

    @Test
    public void newPasswordIsTheOneLoginAccepts() {
        signUp("ana@example.com", false);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        profile.findViewById(R.id.change_password).performClick();
        PasswordDialog dialog = dialog(profile, PasswordDialog.class);
        dialog.mEditPass.setText("newpass1");
        // A mismatched confirmation shows the not_equal toast and keeps the dialog added.
        dialog.mEditConfirm.setText("newpass2");
        dialog.getDialog().findViewById(R.id.possitive).performClick();
        // Idling lets the click's posted work run before the toast is read.
        shadowOf(profile.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.not_equal), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        dialog.mEditConfirm.setText("newpass1");
        dialog.getDialog().findViewById(R.id.possitive).performClick();
        waitFor("password change", () -> profile.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(login("ana@example.com", "newpass1").response);
        // After the change only the new password logs in; "secret1" is refused.
        assertTrue(login("ana@example.com", "secret1").failed);
    }
}
