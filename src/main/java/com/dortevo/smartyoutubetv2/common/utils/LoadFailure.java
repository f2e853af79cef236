/*
 * Tells why a load failed, for the page states: no usable connection (the phone has no validated
 * network, or the error is a connection error) or another error. Stateless.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.io.InterruptedIOException;

public final class LoadFailure {
    /** Nothing failed; the page is just empty. */
    public static final int EMPTY = 0;
    public static final int NO_CONNECTION = 1;
    public static final int ERROR = 2;

    private LoadFailure() {
    }

    public static int classify(Context context, Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof UnknownHostException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException || cause instanceof SocketTimeoutException
                    || cause instanceof InterruptedIOException) {
                return NO_CONNECTION;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return context != null && !hasValidatedNetwork(context) ? NO_CONNECTION : ERROR;
    }

    /**
     * True when the active network reaches the internet (Android has validated it).
     */
    public static boolean hasValidatedNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
