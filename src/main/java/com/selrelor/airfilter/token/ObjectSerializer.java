package com.selrelor.airfilter.token;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts an object to Base64 text through Java serialization and back again. TokenSigner uses it
 * to keep its token in a string preference.
 */
public class ObjectSerializer {

    /**
     * Returns "" if writing fails; android.util.Base64 is used with flags 0.
     */
    public static String serialize(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String encoded = "";
        try {
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            encoded = Base64.encodeToString(baos.toByteArray(), 0);
        } catch (IOException e) {

        }
        return encoded;
    }

    public static Object deserialize(String objString) {
        // If Base64 decoding fails the buffer stays empty, ObjectInputStream then throws on the
        // missing stream header, and the method returns null.
        byte[] buffer = new byte[0];
        try {
            buffer = Base64.decode(objString, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        try {
            ObjectInputStream in = new ObjectInputStream(bais);
            try {
                return in.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is returned after any decode, stream or class-lookup failure, so callers must check
        // for null before casting.
        return null;
    }
}
