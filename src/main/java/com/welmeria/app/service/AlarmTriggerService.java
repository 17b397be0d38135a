/*
 * Runs one server call per start and stops itself when that call ends. It looks up the stored
 * group by the extra's hash, then sends the group hash and the user's attender hash with a body
 * that keeps the map setting and turns visibility off. On success it rewrites the stored groups
 * list and broadcasts "update-menu-notification". Each start passes its own id to stopSelf, on
 * success and on failure.
 */
package com.welmeria.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

/**
 * Ends a temporary visibility. The alarm set by AbstractActivity.setGroupMenuVisibilityTime starts
 * it with the group's hash (GROUP_HASH); it turns the user's visibility in that group off through
 * the same call as the drawer's switch, marks the stored group as not visible and has the drawer
 * reloaded.
 */
public class AlarmTriggerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing intent, a missing hash or a group no longer stored ends this start at once,
        // without a request.
        final String hash = intent == null ? null : intent.getStringExtra("GROUP_HASH");
        GroupMenu group = hash == null ? null : Common.findGroup(hash);
        if (group == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Parameter order: the group hash first, then the user's attender hash for it.
        ArrayList<Object> params = new ArrayList<>();
        params.add(group.getHash());
        params.add(group.getAttenderHash());
        ConnectionVisibilityAndMap request = new ConnectionVisibilityAndMap(this, null, new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection connection) {
                ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", new ArrayList<GroupMenu>());
                // Every stored entry with this hash is set to not visible and the whole list is
                // written back; if the group was removed meanwhile, the list is saved unchanged.
                for (GroupMenu g : groups) {
                    if (hash.equals(g.getHash())) {
                        g.setIamVisible(false);
                    }
                }
                Common.getStorage().putSerializable("groups", groups);
                LocalBroadcastManager.getInstance(AlarmTriggerService.this).sendBroadcast(new Intent("update-menu-notification"));
                // stopSelf(startId) is ignored when a newer start has come in since, so a second
                // alarm's request keeps the service running.
                stopSelf(startId);
            }

            @Override
            public void onConnectionFail(AbstractConnection connection) {
                // On failure the stored visibility stays on and nothing retries.
                stopSelf(startId);
            }
        }, params);
        // The map flag is sent as it stands, as a string, so only the visibility changes.
        request.setBody(new BodyVisibilityGroup(String.valueOf(group.isShowedMap()), "false"));
        request.request();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
