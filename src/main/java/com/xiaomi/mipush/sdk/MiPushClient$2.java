/*
 * Runnable that builds a cr from MiPushClient's static context and submits a cs.
 */
package com.xiaomi.mipush.sdk;

import com.xiaomi.push.cr;
import com.xiaomi.push.cs;

final class MiPushClient$2 implements Runnable {
    @Override
    public final void run() {
        // sContext is read at run time, not construction.
        cr pushHelper = cr.a(MiPushClient.sContext);
        com.xiaomi.push.m_2.a(pushHelper.a).a(new cs(pushHelper), 0);
    }
}
