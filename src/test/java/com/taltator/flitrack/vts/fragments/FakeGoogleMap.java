package com.taltator.flitrack.vts.fragments;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Google map as Play services would hand it over (the test machine has no Play services): the
 * map's delegate and the icon and camera factories answer from memory, so a test sees the markers,
 * lines and camera moves and can tap like the user.
 */
final class FakeGoogleMap {
    /** A marker or line on the map: its options, its tag and whether it was removed. */
    static final class Shape {
        final Object options;
        Object proxy;
        IObjectWrapper tag;
        boolean removed;

        Shape(Object options) {
            this.options = options;
        }

        MarkerOptions marker() {
            return (MarkerOptions) options;
        }

        PolylineOptions line() {
            return (PolylineOptions) options;
        }
    }

    final GoogleMap map;
    final List<Shape> shapes = new ArrayList<>();
    /** Each camera move: how it was made ("newLatLngBounds", "newLatLngZoom" ...) and its arguments. */
    final List<List<Object>> cameraMoves = new ArrayList<>();
    private Object markerClickListener;
    private Object mapClickListener;
    private Object cameraCallback;

    FakeGoogleMap() throws Exception {
        setFactory(BitmapDescriptorFactory.class, (proxy, method, args) -> ObjectWrapper.wrap(args == null ? method.getName() : args[0]));
        setFactory(CameraUpdateFactory.class, (proxy, method, args) -> {
            List<Object> move = new ArrayList<>(Arrays.asList(args == null ? new Object[0] : args));
            move.add(0, method.getName());
            return ObjectWrapper.wrap(move);
        });
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "addMarker":
                case "addPolyline":
                    Shape shape = new Shape(args[0]);
                    shape.proxy = proxy(method.getReturnType(), (self, call, values) -> shapeCall(shape, self, call, values));
                    shapes.add(shape);
                    return shape.proxy;
                case "animateCamera":
                case "moveCamera":
                case "animateCameraWithCallback":
                    cameraMoves.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                    cameraCallback = args.length > 1 ? args[1] : cameraCallback;
                    return null;
                case "getCameraPosition":
                    return new CameraPosition(new LatLng(0, 0), 12f, 0f, 0f);
                case "setOnMarkerClickListener":
                    markerClickListener = args[0];
                    return null;
                case "setOnMapClickListener":
                    mapClickListener = args[0];
                    return null;
                default:
                    return objectCall(proxy, method, args);
            }
        }));
    }

    /** The markers still on the map. */
    List<Shape> markers() {
        List<Shape> markers = new ArrayList<>();
        for (Shape shape : shapes) {
            if (!shape.removed && shape.options instanceof MarkerOptions) markers.add(shape);
        }
        return markers;
    }

    /** The lines still on the map. */
    List<Shape> lines() {
        List<Shape> lines = new ArrayList<>();
        for (Shape shape : shapes) {
            if (!shape.removed && shape.options instanceof PolylineOptions) lines.add(shape);
        }
        return lines;
    }

    /** The icon of a marker: a Bitmap (drawn) or an Integer (a drawable resource). */
    static Object icon(Shape marker) throws Exception {
        return ObjectWrapper.unwrap(wrapperOf(marker.marker().getIcon()));
    }

    void tapMarker(Shape marker) throws Exception {
        for (Method method : markerClickListener.getClass().getMethods()) {
            if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(marker.proxy)
                    && method.getReturnType() == boolean.class && !method.getName().equals("equals")) {
                method.setAccessible(true);
                method.invoke(markerClickListener, marker.proxy);
                return;
            }
        }
        throw new AssertionError("no marker listener");
    }

    void tapMap(LatLng point) throws Exception {
        Method onMapClick = mapClickListener.getClass().getMethod("onMapClick", LatLng.class);
        onMapClick.setAccessible(true);
        onMapClick.invoke(mapClickListener, point);
    }

    /** The user moves the map while the camera is animating. */
    void interruptCamera() throws Exception {
        Method onCancel = cameraCallback.getClass().getMethod("onCancel");
        onCancel.setAccessible(true);
        onCancel.invoke(cameraCallback);
    }

    private static Object shapeCall(Shape shape, Object self, Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        if (method.getName().equals("remove")) {
            shape.removed = true;
        } else if (types.length == 1 && types[0] == IObjectWrapper.class) {
            shape.tag = (IObjectWrapper) args[0];
        } else if (types.length == 0 && method.getReturnType() == IObjectWrapper.class) {
            return shape.tag;
        } else if (types.length == 0 && method.getReturnType() == int.class) {
            return System.identityHashCode(self);
        } else if (types.length == 1 && types[0] == method.getDeclaringClass()) {
            return self == args[0];
        } else {
            return objectCall(self, method, args);
        }
        return null;
    }

    private static Object objectCall(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "hashCode":
                return System.identityHashCode(self);
            case "equals":
                return self == args[0];
            case "toString":
                return "fake " + method.getDeclaringClass().getSimpleName();
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }

    /** Sets the Play services delegate that a factory of static methods asks. */
    private static void setFactory(Class<?> factory, InvocationHandler handler) throws Exception {
        for (Field field : factory.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().isInterface()) {
                field.setAccessible(true);
                field.set(null, proxy(field.getType(), handler));
            }
        }
    }

    private static IObjectWrapper wrapperOf(Object holder) throws Exception {
        for (Method method : holder.getClass().getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType() == IObjectWrapper.class) {
                return (IObjectWrapper) method.invoke(holder);
            }
        }
        throw new AssertionError("no wrapper in " + holder);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(FakeGoogleMap.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
