/*
 * Lets the user pick a place on a Google map and returns it to the calling activity. onCreate
 * checks the location permission and Play services, then asks for the map asynchronously.
 * onMapReady takes the position from the last known network location, or waits for the first
 * network update, and showLocationOnMap places a draggable marker there. Each drop of the marker
 * goes through updateMarkerPosition, which stores the coordinates and a reverse-geocoded name.
 * Save or Up returns these with RESULT_OK. Cancel, a denied permission, or having no position
 * returns RESULT_CANCELED.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rili.kankan.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isResumed = true;

        // The theme is applied before setContentView so the inflated views use it. context is
        // already this, set by its field initializer.
        AppUtils.applyTheme(context, this);

        setContentView(R.layout.activity_map);

        // Without the permission, a request goes out with code 11, and onRequestPermissionsResult
        // picks it up. With the permission, the map is requested only when Play services report
        // success; otherwise their error dialog is shown, and a failure to show it is ignored.
        if (PermissionUtils.hasPermissions(this, MainActivity.locationPermissions)) {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (status != ConnectionResult.SUCCESS) {
                try {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                                status, this, 0);
                    dialog.show();
                }catch (Exception e){}

            }else {
                try {
                    if (map == null) {
                        ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                                .getMapAsync(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else {
            ActivityCompat.requestPermissions(this, MainActivity.locationPermissions, 11);
        }



        AppUtils.setupActionBar(this.getSupportActionBar());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // Only request code 11 is handled. The callback requests the map when access is
            // granted and cancels the activity when it is denied.
            case 11:
            {
                String permissionDeniedWordingResId = getString(R.string.require_location_sunrise_permission);
                PermissionUtils.handlePermissionResult(this, new PermissionResultCallback(this), permissionDeniedWordingResId, requestCode, MainActivity.locationPermissions);
                break;
            }
            default:
                break;
        }
    }

    final void showLocationOnMap(){
        // A latitude or longitude of exactly 0 counts as no position, so no marker is drawn.
        if (longitude != 0 && latitude != 0) {
            final Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .draggable(true)
                    .title(getString(R.string.drag_marker_desc))
                    .snippet(getString(R.string.drag_marker_desc)));

            map.setOnMarkerDragListener(new MapInteractionListener(this));

            // The camera centres on the position at zoom 15.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(latitude, longitude)) // Sets the center of the map to location user
                            .zoom(15.0F)                // Sets the zoom
                            .build();                // Creates a CameraPosition from the builder


            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // Runs at once, so the first marker already carries the geocoded name, and the stored
            // fields match the marker.
            updateMarkerPosition(marker);

            if (map == null) {
                Toast.makeText(getApplicationContext(),
                        context.getString(R.string.google_map_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called when the marker is first placed and after every drag ends. The last call decides what
     * saveAndFinish returns.
     */
    final void updateMarkerPosition(Marker marker){
        LatLng latlng = marker.getPosition();

        latitude = latlng.latitude;
        longitude = latlng.longitude;

        // Geocoder.getFromLocation runs synchronously, so this call waits for the lookup.
        locationName = getAddressName(latitude, longitude);

        marker.setTitle(locationName);

        // The info window is hidden and shown again so that it displays the new title.
        marker.hideInfoWindow();
        marker.showInfoWindow();
    }

    private String getAddressName(double pLatitude, double pLongitude) {
        Geocoder geocoder = new Geocoder(this.getBaseContext(), Locale
                .getDefault());
        String locationName = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(pLatitude,
                    pLongitude, 1);
            // The name is the first address's lines joined with spaces, plus a trailing space. An
            // address with no lines gives an empty name, since getMaxAddressLineIndex is then -1.
            if (addresses.size() > 0) {
                locationName = "";
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
                    locationName += addresses.get(0).getAddressLine(i) + " ";
            } else {
                // With no result, or after an IOException, the name falls back to the two
                // coordinates, as in "22.3 114.1".
                locationName = pLatitude + " " + pLongitude;
            }
        } catch (IOException ignored) {
            ignored.printStackTrace();
            locationName = pLatitude + " " + pLongitude;
        }
        return locationName;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The listener exists only when onMapReady had to wait for a location update. Any error
        // while removing it is ignored.
        if (locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
            }catch (Exception e){

            }

        }

    }

    @Override
    public void finish() {

        super.finish();

    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();

    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean canHandled = true;
        switch (item.getItemId()){
            // Both Up and Save return the place; only Cancel discards it.
            case android.R.id.home:
                saveAndFinish();
                break;
            case R.id.action_save:
                saveAndFinish();
                break;
            case R.id.action_cancel:
                cancelAndFinish();
                break;
            default:canHandled = super.onOptionsItemSelected(item);

        }
        return canHandled;
    }

    private void cancelAndFinish(){
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void saveAndFinish() {
        Bundle conData = new Bundle();
        Intent intent = new Intent();

        // The extras use the keys "name", "longitude" and "latitude". With either coordinate at 0,
        // the activity cancels instead.
        if (longitude != 0 && latitude != 0) {
            conData.putString("name", locationName);
            conData.putDouble("longitude", longitude);
            conData.putDouble("latitude", latitude);

            intent.putExtras(conData);
            setResult(Activity.RESULT_OK, intent);
            finish();

        } else {
            cancelAndFinish();
        }


    }

    /**
     * Set to the activity itself when the object is created, so it can be used in onCreate before
     * any other setup.
     */
    Context context = this;

    /**
     * 0 means no position yet. Both coordinates are filled by onMapReady, by the location listener
     * or by a marker drop.
     */
    double longitude = 0;
    double latitude = 0;

    String locationName;
    LocationManager locationManager;

    private LocationListener locationListener;

    private GoogleMap map;

    boolean isResumed = true;



    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Works only when a map was delivered and the location permission is still held.
        if(map!=null) {
            if (PermissionUtils.hasPermissions(this, MainActivity.locationPermissions)) {

                locationManager = (LocationManager) this
                        .getSystemService(LOCATION_SERVICE);

                Criteria criteria = new Criteria();

                String provider = locationManager.getBestProvider(
                        criteria, false);
                // Only the network provider's last known fix is used.
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    longitude = location.getLongitude();

                    latitude = location.getLatitude();
                    Log.d("calendar", "Retrieve last known location.");
                    showLocationOnMap();


                } else {
                    // With no cached fix, the listener asks for updates with no minimum time or
                    // distance and keeps only the first one.
                    locationListener = new LocationUpdateListener(this);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                            locationListener);
                }

            }
        }
    }

    /** After the permission request: a grant starts the map, a denial closes with no place. */
    static class PermissionResultCallback implements PermissionUtils.Callback {
        private final MapActivity activity;

        PermissionResultCallback(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(activity);
        }

        @Override
        public void onDenied() {
            activity.cancelAndFinish();
        }
    }

    /** Dropping the dragged marker picks its place. */
    static class MapInteractionListener implements GoogleMap.OnMarkerDragListener {
        private final MapActivity activity;

        MapInteractionListener(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMarkerDragStart(Marker marker) {
            marker.hideInfoWindow();
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // the place is taken when the marker is dropped
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            activity.updateMarkerPosition(marker);
        }
    }

    /** The first network fix becomes the place and is shown on the map. */
    static class LocationUpdateListener implements LocationListener {
        private final MapActivity activity;

        LocationUpdateListener(MapActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates are removed first, so exactly one fix is taken, and onDestroy later removes
            // this same listener again.
            activity.locationManager.removeUpdates(this);
            activity.latitude = location.getLatitude();
            activity.longitude = location.getLongitude();
            activity.showLocationOnMap();
        }
    }
}
