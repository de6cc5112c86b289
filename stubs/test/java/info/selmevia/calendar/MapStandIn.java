// Stands in for the Google Maps renderer that Play services would load (the host has none): a GoogleMap whose
// markers keep the place and title given to them; camera updates are taken and not drawn.
package info.selmevia.calendar;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class MapStandIn {
    private MapStandIn() {
    }

    /** A map as OnMapReadyCallback receives it; also gives CameraUpdateFactory the delegate MapsInitializer would. */
    public static GoogleMap create() throws Exception {
        for (Method m : CameraUpdateFactory.class.getMethods()) {
            if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == ICameraUpdateFactoryDelegate.class) {
                m.invoke(null, delegate(ICameraUpdateFactoryDelegate.class, new HashMap<String, Object>()));
            }
        }
        return new GoogleMap(delegate(IGoogleMapDelegate.class, new HashMap<String, Object>()));
    }

    // setX stores X, getX reads it back; addMarker makes a marker at the options' place and title; camera
    // updates wrap their argument; anything else answers its type's default.
    private static <T> T delegate(Class<T> type, final Map<String, Object> state) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, m, args) -> {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            if (name.equals("addMarker")) {
                Map<String, Object> marker = new HashMap<String, Object>();
                marker.put("Position", ((MarkerOptions) args[0]).getPosition());
                marker.put("Title", ((MarkerOptions) args[0]).getTitle());
                return delegate(r, marker);
            }
            if (name.startsWith("set") && args != null && args.length == 1) {
                state.put(name.substring(3), args[0]);
            } else if (name.startsWith("get") && state.containsKey(name.substring(3))) {
                return state.get(name.substring(3));
            } else if (r == IObjectWrapper.class) {
                return ObjectWrapper.wrap(args == null ? name : args[0]);
            }
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }
}
