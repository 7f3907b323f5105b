package com.lorvador.photoreport;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Broadcasts as the phone sends them: each receiver gets the intent as it was when sent (the phone
 * copies it across processes); Robolectric hands over the sender's object, which it may change
 * again before the receiver runs.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class BroadcastCopyShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
