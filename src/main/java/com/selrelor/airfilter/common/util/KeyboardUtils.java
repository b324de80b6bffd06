package com.selrelor.airfilter.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selrelor.airfilter.common.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers the screens and the HTTP layer share: the soft keyboard, double taps, streams,
 * base64 and URL query parameters.
 */
public class KeyboardUtils {

    private static final long FAST_CLICK_MILLIS = 500;
    /**
     * One time shared by every caller: a tap on one button soon after a tap on another also counts
     * as fast.
     */
    private static long lastClickTime;

    /**
     * True when called again within half a second of the last call that was let through.
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime is unaffected by changes to the wall clock.
        long now = SystemClock.elapsedRealtime();
        // 0 means no call yet. A blocked call leaves the time unchanged: taps at 0, 400 and 600 ms
        // pass, block, pass.
        if (lastClickTime != 0 && now >= lastClickTime && now - lastClickTime < FAST_CLICK_MILLIS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        if (visible) {
            view.requestFocus();
            inputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(View view) {
        setKeyboardVisible(view.getContext(), view, false);
    }

    public static boolean isSoftInputVisible() {
        // Needs AppContext initialized first. This reports a text field connected to the input
        // method, which is not always a keyboard on screen.
        return inputMethodManager(AppContext.getContext()).isAcceptingText();
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The caller's stream is closed here once it has been read to its end.
        in.close();
        // The bytes are always decoded as UTF-8, whatever charset the source used.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The query parameters of the URL in their order, in a map the caller may change.
     */
    public static Map<String, String> parseQueryParams(String url) {
        // LinkedHashMap keeps the URL's order. A repeated name keeps only its first value.
        Map<String, String> params = new LinkedHashMap<>();
        Uri uri = Uri.parse(url);
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static byte[] base64Decode(String text) {
        // A malformed input throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * Decodes base64 in either alphabet (a token's parts are URL-safe) to UTF-8 text; null when the
     * text is not base64.
     */
    public static String decodeBase64(String text) {
        try {
            // Mapping - and _ to + and / lets the standard decoder read URL-safe text: "a-_b"
            // becomes "a+/b".
            return new String(base64Decode(text.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // decodeByteArray returns null for bytes that are not an image.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
