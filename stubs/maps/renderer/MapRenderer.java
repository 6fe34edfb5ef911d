/*
 * create() must run first. It points CameraUpdateFactory and BitmapDescriptorFactory at proxies
 * that wrap each call's method name and arguments, and move() unwraps that pair when a camera
 * update reaches the map delegate. Added markers and lines become Shape proxies kept in the
 * renderer's lists until their remove is called.
 */
package renderer;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzr;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map renderer of Google Play services, which is not on these machines (so
 * getMapAsync never answers). It yields a real GoogleMap whose internal delegates are proxies that
 * remember what the app draws: markers, lines, camera and style. It draws nothing. It also sets up
 * CameraUpdateFactory and BitmapDescriptorFactory, whose delegates come from the same renderer.
 */
public class MapRenderer implements InvocationHandler {

    /** A marker or a line: the options it was added with and what was set on it since. */
    public static class Shape implements InvocationHandler {
        public final Map<String, Object> props = new HashMap<>();
        final List<Shape> owner;

        Shape(List<Shape> owner) {
            this.owner = owner;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("remove")) {
                owner.remove(this);
            } else if (name.equals("getId")) {
                return "s" + System.identityHashCode(this);
            } else if (name.startsWith("set") && args != null && args.length == 1) {
                props.put(name.substring(3), args[0]);
            } else if (name.startsWith("get") || name.startsWith("is")) {
                Object value = props.get(name.substring(name.startsWith("is") ? 2 : 3));
                return value != null ? value : empty(method.getReturnType());
            } else if (name.equals("zzj") || name.equals("zzb") || name.equals("equals") || name.equals("hashCode")) {
                return args == null ? System.identityHashCode(this) : (Object) (proxy == args[0]);
            }
            return empty(method.getReturnType());
        }
    }

    public final List<Shape> markers = new ArrayList<>();
    public final List<Shape> lines = new ArrayList<>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public MapStyleOptions style;
    zzr cameraMoveListener;

    /** A new map, with the factories pointed at this renderer. */
    public static MapRenderer create() {
        MapRenderer renderer = new MapRenderer();
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return ObjectWrapper.wrap(new Object[]{method.getName(), args});
            }
        }));
        BitmapDescriptorFactory.zza(proxy(zze.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return ObjectWrapper.wrap(args == null ? method.getName() : args[0]);
            }
        }));
        return renderer;
    }

    public GoogleMap map() {
        return new GoogleMap(proxy(IGoogleMapDelegate.class, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            // The animate calls jump straight to the new camera and never call the callback passed
            // with them, whereas GoogleMap animates and then calls onFinish or onCancel.
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0]));
                return null;
            case "addMarker":
                return add(zzt.class, markers, "Position", ((MarkerOptions) args[0]).getPosition(), args[0]);
            case "addPolyline":
                return add(zzz.class, lines, "Points", ((PolylineOptions) args[0]).getPoints(), args[0]);
            case "clear":
                markers.clear();
                lines.clear();
                return null;
            case "setMapStyle":
                style = (MapStyleOptions) args[0];
                return true;
            case "setOnCameraMoveListener":
                cameraMoveListener = (zzr) args[0];
                return null;
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, new Shape(null));
            case "getProjection":
                return proxy(IProjectionDelegate.class, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getVisibleRegion") ? visibleRegion() : empty(method.getReturnType());
                    }
                });
            default:
                return empty(method.getReturnType());
        }
    }

    /** Applies a camera update made by CameraUpdateFactory, then tells the camera-move listener. */
    void move(Object[] update) throws Exception {
        String kind = (String) update[0];
        Object[] args = (Object[]) update[1];
        LatLng target = camera.target;
        float zoom = camera.zoom;
        if (kind.equals("newCameraPosition")) {
            camera = (CameraPosition) args[0];
        } else {
            if (kind.startsWith("newLatLngBounds")) {
                target = ((LatLngBounds) args[0]).getCenter();
            } else if (kind.startsWith("newLatLng")) {
                target = (LatLng) args[0];
            }
            if (kind.equals("newLatLngZoom")) {
                zoom = (Float) args[1];
            } else if (kind.equals("zoomTo")) {
                zoom = (Float) args[0];
            } else if (kind.equals("zoomBy")) {
                zoom += (Float) args[0];
            } else if (kind.equals("zoomIn") || kind.equals("zoomOut")) {
                zoom += kind.equals("zoomIn") ? 1 : -1;
            }
            camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        }
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    /** What a 256-pixel square screen shows around the camera target at its zoom. */
    VisibleRegion visibleRegion() {
        // Unlike GoogleMap's projection, which follows the map view's size and the Mercator
        // projection, this region is a square of equal degree spans: at zoom 2, half is 180/4 =
        // 45, so a target at 0,0 gives bounds from -45,-45 to 45,45.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        LatLng south = new LatLng(target.latitude - half, target.longitude - half);
        LatLng north = new LatLng(target.latitude + half, target.longitude + half);
        return new VisibleRegion(south, new LatLng(south.latitude, north.longitude),
                new LatLng(north.latitude, south.longitude), north, new LatLngBounds(south, north));
    }

    Object add(Class<?> type, List<Shape> list, String place, Object where, Object options) {
        Shape shape = new Shape(list);
        shape.props.put(place, where);
        shape.props.put("Options", options);
        list.add(shape);
        return proxy(type, shape);
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    static Object empty(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
