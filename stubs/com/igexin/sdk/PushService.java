/*
 * Stand-in for the push SDK's PushService (the SDK isn't served): a plain Service that binds to
 * nothing, so that the app's subclass starts.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
