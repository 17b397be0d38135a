package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.connection.ConnectionUserDetail;
import com.welmeria.app.fragment.dialog.PasswordDialog;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ProfileActivityTest extends WelmeriaTestBase {

    /** Collects what a connection reports. */
    static class Reply implements AbstractConnection.ConnectionListener {
        Object response;
        boolean failed;

        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            response = connection.getResponse();
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            failed = true;
        }

        boolean done() {
            return response != null || failed;
        }
    }

    /** Signs up as the app does and stores the session like RegisterActivity. */
    static User signUp(String email, String password) {
        Context app = RuntimeEnvironment.getApplication();
        Reply api = new Reply();
        BodyCrearApi body = new BodyCrearApi();
        body.setUnique("test-device");
        new ConnectionCrearApi(app, null, api).setBody(body).request();
        waitFor("API key", api::done);
        Common.getStorage().putString("storageApiKey", ((ResponseCrearApi) api.response).getApiKey());

        Reply reg = new Reply();
        new ConnectionRegister(app, null, reg).setBody(new BodyLogin(email, password, "es", null)).request();
        waitFor("sign-up", reg::done);
        ResponseLogin login = (ResponseLogin) reg.response;
        Common.getStorage().putString("storageUser", login.getEncode());
        Common.getStorage().putString("storageUserHash", login.getUser().getHash());
        Common.getStorage().putSerializable("storageUserEntity", login.getUser());
        return login.getUser();
    }

    private static Reply login(String email, String password) {
        Reply reply = new Reply();
        new ConnectionLogin(RuntimeEnvironment.getApplication(), null, reply)
                .setBody(new BodyLogin(email, password, "es", null)).request();
        waitFor("login", reply::done);
        return reply;
    }

    @Test
    public void profileChangesAndNewAvatarAreKeptByTheServer() throws Exception {
        User me = signUp("ana@example.com", "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals("ana@example.com", ((TextView) profile.findViewById(R.id.mail)).getText().toString());

        ((EditText) profile.findViewById(R.id.alias)).setText("Ana");
        ((EditText) profile.findViewById(R.id.birthday)).setText("01/02/1990");
        ((EditText) profile.findViewById(R.id.gender)).setText("female");

        // New avatar: the picker returns a picture, which is uploaded.
        profile.findViewById(R.id.user_img).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File picture = new File(profile.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("avatar upload", () -> profile.mImage != null);

        profile.findViewById(R.id.save).performClick();
        waitFor("saved profile", () -> "Ana".equals(Common.getStorage().getUser("storageUserEntity", null).getUserName()));
        User stored = Common.getStorage().getUser("storageUserEntity", null);
        assertEquals("01/02/1990", stored.getBirthday());
        assertNotNull(stored.getImg());
        assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());

        // What the server returns afterwards.
        Reply detail = new Reply();
        new ConnectionUserDetail(profile, null, detail, me.getHash()).request();
        waitFor("profile", detail::done);
        User fromServer = (User) detail.response;
        assertEquals("Ana", fromServer.getUserName());
        assertEquals("female", fromServer.getGender());
        assertEquals(stored.getImg().getOriginal(), fromServer.getImg().getOriginal());
    }

    @Test
    public void newPasswordIsTheOneLoginAccepts() {
        signUp("ana@example.com", "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        profile.findViewById(R.id.change_password).performClick();
        shadowOf(profile.getMainLooper()).idle();
        PasswordDialog dialog = (PasswordDialog) profile.getSupportFragmentManager().getFragments().get(0);
        dialog.mEditPass.setText("newpass1");
        dialog.mEditConfirm.setText("newpass2");
        dialog.getDialog().findViewById(R.id.possitive).performClick();
        shadowOf(profile.getMainLooper()).idle();
        assertEquals(profile.getString(R.string.not_equal), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        dialog.mEditConfirm.setText("newpass1");
        dialog.getDialog().findViewById(R.id.possitive).performClick();
        waitFor("password change", () -> profile.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(login("ana@example.com", "newpass1").response);
        assertTrue(login("ana@example.com", "secret1").failed);
    }
}
