/*
 * Converts objects to and from base64 strings without line breaks, by two routes: Java
 * serialization through object streams, and Android Parcel marshalling with the target class's
 * CREATOR used to rebuild. Each pair is symmetric, so a string must go back through the matching
 * method. All four return null for null input. The Serializable pair and String2Parcelable also
 * return null after printing the stack trace when conversion fails.
 */
package com.welmelio.storagemanager.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Class used to serialize/deserialize object to/from String ;
 * 
 */
public class Serializer {

    /**
     * Turn a base64 string into a serializable object
     * 
     * @param s
     * @return
     */
    public static Serializable String2Serializable(String s) {

        Object rslt = null;
        if (s != null) {

            byte[] data;

            try {
                // Malformed base64 throws IllegalArgumentException here, which the catch below
                // absorbs, giving null.
                data = Base64.decode(s, Base64.NO_WRAP);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                // Any class the stream names must be loadable here, else the catch leaves the
                // result null, and a null passes through the cast below.
                rslt = ois.readObject();
                ois.close();
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }
        return (Serializable) rslt;
    }

    /**
     * Turn a serializable object into a base64 string
     * 
     * @param o
     * @return
     */
    public static String Serializable2String(Serializable o) {

        String rslt = null;
        if (o != null) {

            try {

                // Transform object into base64 string
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(o);
                // Closing flushes the object stream's buffered bytes into baos before toByteArray
                // reads them; reading earlier could give truncated data.
                oos.close();
                rslt = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            }
            catch (IOException e) {

                e.printStackTrace();
            }
        }
        return rslt;
    }

    /**
     * Turn a parcelable object into a base64 string
     * 
     * @param o
     * @return
     */
    public static String Parcelable2String(Parcelable o) {

        String rslt = null;
        if (o != null) {

            Parcel p = Parcel.obtain();
            // Flags 0 requests an ordinary write, with no special handling of return values.
            o.writeToParcel(p, 0);
            rslt = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
            // The parcel goes back to the pool once its bytes are copied into the string, and it
            // is not touched afterwards.
            p.recycle();
        }
        return rslt;
    }

    /**
     * Turn a base64 string into a parcelable object of the given class, using its CREATOR; null
     * when it cannot be rebuilt
     * 
     * @param b64
     * @param clazz
     * @return
     */
    public static Parcelable String2Parcelable(String b64, Class<? extends Parcelable> clazz) {

        Parcelable rslt = null;
        if (b64 != null) {

            // This decode sits outside the try, so malformed base64 throws
            // IllegalArgumentException to the caller instead of yielding null.
            byte[] raw = Base64.decode(b64, Base64.NO_WRAP);

            Parcel p = Parcel.obtain();
            p.unmarshall(raw, 0, raw.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound to zero
            // before the creator reads.
            p.setDataPosition(0);

            try {
                // getField finds only a public CREATOR field, and f.get(null) works because that
                // field is static; a class without one ends in the catch with a null result.
                Field f = clazz.getField("CREATOR");

                Method m;
                m = Parcelable.Creator.class.getMethod("createFromParcel", Parcel.class);
                // createFromParcel is invoked through the Parcelable.Creator interface by
                // reflection, because the wildcard class type gives no typed creator at compile
                // time.
                rslt = (Parcelable) m.invoke(f.get(null), p);
            }
            catch (Exception e) {

                e.printStackTrace();
            }

            // Recycling comes after the try, so the parcel returns to the pool whether or not
            // rebuilding succeeded.
            p.recycle();
        }
        return rslt;
    }

}
