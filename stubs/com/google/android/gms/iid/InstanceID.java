/*
 * Stand-in for GCM's registration server, as InstanceID reaches it: it issues a fresh token for a
 * sender ID and scope and keeps it, in this process, until the token is deleted.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return tokens.computeIfAbsent(key(authorizedEntity, scope), k -> UUID.randomUUID().toString());
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.remove(key(authorizedEntity, scope));
    }

    private static String key(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return authorizedEntity + "/" + scope;
    }
}
