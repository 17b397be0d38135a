/*
 * Builds a Mockito GoogleMap whose answers record into public fields. addMarker creates a Pin and
 * a Marker mock backed by it, moveCamera and animateCamera append a description to camera, and
 * setMapType updates mapType. The descriptions come from install, which swaps the factory
 * delegates for mocks that wrap their joined arguments in an IObjectWrapper, and from describe,
 * which finds that wrapper inside the product by reflection and unwraps the string. locate reaches
 * the fragment's LocationCallback field the same way. A test builds FakeMap before map code runs,
 * then asserts on pins, camera and mapType.
 */
package com.welmeria.app;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The map for tests: Play services draws none under Robolectric, so AppMapFragment.onMapReady gets
 * this mocked GoogleMap, which keeps the markers added to it and the camera moves. Icons and camera
 * updates are made by stand-in factories whose products say what they were made from: the
 * arguments, e.g. "2131558400" for an icon from that resource or "lat/lng: (40.0,-3.0) 15.0" for
 * a camera update to there at zoom 15.
 */
public final class FakeMap {

    /** One marker on the map. */
    public static final class Pin {
        /**
         * Set through the marker's setTag; pin looks markers up by it.
         */
        public Object tag;
        public LatLng position;
        public String icon;
        /**
         * removed is set by remove and never cleared, so removed pins stay in pins.
         */
        public boolean removed, infoShown;
        public Marker marker;
    }

    /**
     * Deep stubs: unstubbed calls that return mockable types give mocks, so chained calls on the
     * map do not throw.
     */
    public final GoogleMap map;
    /**
     * Every marker ever added, removed ones included, in the order they were added.
     */
    public final List<Pin> pins = new ArrayList<>();
    /**
     * One description per camera move or animation, oldest first.
     */
    public final List<String> camera = new ArrayList<>();
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public FakeMap() {
        // Installed first so that any icon or camera update made afterwards can be described; each
        // new FakeMap replaces the delegates again.
        install(BitmapDescriptorFactory.class);
        install(CameraUpdateFactory.class);
        map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        // addMarker answers with the Marker mock backed by a new Pin.
        when(map.addMarker(any())).thenAnswer(i -> add(i.getArgument(0)));
        // Both camera methods record the same way; only the one-argument animateCamera is stubbed.
        doAnswer(i -> camera.add(describe(i.getArgument(0)))).when(map).moveCamera(any());
        doAnswer(i -> camera.add(describe(i.getArgument(0)))).when(map).animateCamera(any(CameraUpdate.class));
        doAnswer(i -> mapType = i.getArgument(0)).when(map).setMapType(anyInt());
        Projection projection = mock(Projection.class);
        // Fixed answers whatever the input: every LatLng is at screen point (100, 300) and every
        // point maps to (0, 0).
        when(projection.toScreenLocation(any())).thenReturn(new Point(100, 300));
        when(projection.fromScreenLocation(any())).thenReturn(new LatLng(0, 0));
        when(map.getProjection()).thenReturn(projection);
    }

    /** The marker on the map with that tag (an entity hash), or null. */
    public Pin pin(Object tag) {
        // tag must not be null; removed pins are skipped and the first live match wins.
        for (Pin p : pins) if (!p.removed && tag.equals(p.tag)) return p;
        return null;
    }

    /** The last camera move, or null. */
    public String lastCamera() {
        return camera.isEmpty() ? null : camera.get(camera.size() - 1);
    }

    /** Hands a fix to the fragment through its fused-location callback. */
    public static void locate(Object fragment, double lat, double lng) {
        // The callback field must be declared in the fragment's own class, not inherited, because
        // field reads getDeclaredFields; the location is delivered as a one-element result.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        ((LocationCallback) field(fragment.getClass(), LocationCallback.class, fragment))
                .onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    private Marker add(MarkerOptions options) {
        Pin pin = new Pin();
        pin.position = options.getPosition();
        pin.icon = options.getIcon() == null ? null : describe(options.getIcon());
        // The default answer dispatches by method name onto the Pin, so the code under test and
        // the test share one state; e.g. setPosition followed by getPosition returns the new
        // LatLng.
        pin.marker = mock(Marker.class, i -> {
            Object arg = i.getArguments().length > 0 ? i.getArgument(0) : null;
            switch (i.getMethod().getName()) {
                case "getTag": return pin.tag;
                case "setTag": pin.tag = arg; return null;
                case "getPosition": return pin.position;
                case "setPosition": pin.position = (LatLng) arg; return null;
                case "setIcon": pin.icon = describe(arg); return null;
                case "remove": pin.removed = true; return null;
                case "isVisible": return !pin.removed;
                case "isInfoWindowShown": return pin.infoShown;
                case "showInfoWindow": pin.infoShown = true; return null;
                case "hideInfoWindow": pin.infoShown = false; return null;
                // Any other Marker method gets Mockito's plain defaults: null, 0, false or empty.
                default: return RETURNS_DEFAULTS.answer(i);
            }
        });
        pins.add(pin);
        return pin.marker;
    }

    /** What made an icon or camera update (they keep it in their one IObjectWrapper field). */
    private static String describe(Object product) {
        // Works for any object whose class declares an IObjectWrapper field; the string is the one
        // that install's delegate wrapped.
        return (String) ObjectWrapper.unwrap((IObjectWrapper) field(product.getClass(), IObjectWrapper.class, product));
    }

    /** Replaces the factory's delegate (its static field of an interface type) by a describing mock. */
    private static void install(Class<?> factory) {
        for (Field f : factory.getDeclaredFields()) {
            // Only static fields of interface type, the delegates, are replaced; other fields stay
            // as they are.
            if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                // A delegate method returning IObjectWrapper wraps its arguments joined by spaces,
                // e.g. arguments 40.0 and 15.0 give "40.0 15.0"; other methods return defaults.
                Object delegate = mock(f.getType(), i -> i.getMethod().getReturnType() == IObjectWrapper.class
                        ? ObjectWrapper.wrap(join(i.getArguments()))
                        : RETURNS_DEFAULTS.answer(i));
                set(f, delegate);
            }
        }
    }

    private static String join(Object[] args) {
        StringBuilder sb = new StringBuilder();
        // A space goes before each argument once the text is non-empty, so an empty first argument
        // adds no space; no arguments give "".
        for (Object a : args) sb.append(sb.length() == 0 ? "" : " ").append(a);
        return sb.toString();
    }

    private static Object field(Class<?> owner, Class<?> type, Object target) {
        for (Field f : owner.getDeclaredFields()) {
            // Takes the first declared field whose type is the given type or a subtype; with
            // several such fields, the order of getDeclaredFields decides.
            if (type.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    return f.get(target);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Lists the class's fields so that a failing test shows what was there.
        throw new AssertionError("no " + type.getSimpleName() + " in " + owner + " " + Arrays.toString(owner.getDeclaredFields()));
    }

    private static void set(Field f, Object value) {
        try {
            f.setAccessible(true);
            // The target is null because the field is static.
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
