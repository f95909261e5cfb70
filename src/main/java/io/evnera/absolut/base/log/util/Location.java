package io.evnera.absolut.base.log.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.List;

public class Location {
    private double lat = 0;
    private double lng = 0;

    private Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLatitude() {
        return this.lat;
    }

    public double getLongitude() {
        return this.lng;
    }

    @Override
    public String toString() {
        return "{" +
                "lat : " + lat +
                ", lng : " + lng +
                '}';
    }


    private static final int LOCATION_REQUEST = 7027;

    public static Location getCurrentLocation(Context context) {
        Location location = null;
        Double lat = null;
        Double lng = null;

        if (context != null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                List providers = locationManager.getProviders(true);
                android.location.Location bestLocation = null;
                for (int i = 0, l = providers.size(); i < l; i++) {
                    String provider = (String) providers.get(i);
                    android.location.Location locacion = locationManager.getLastKnownLocation(provider);
                    if (locacion != null) {
                        if (bestLocation == null) {
                        } else if (locacion.getAccuracy() < bestLocation.getAccuracy()) {
                        } else {
                            locacion = bestLocation;
                        }
                        bestLocation = locacion;
                    }
                }
                if (bestLocation != null) {
                    lat = bestLocation.getLatitude();
                    lng = bestLocation.getLongitude();
                } else {
                    Log.e("Location", "bestLocation == null");
                }
            }
        }

        if (lat == null || lat == 0 || lng == null || lng == 0) {

        } else {
            location = new Location(lat, lng);
        }

        return location;
    }

    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static void requestLocationUpdates(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean GPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean NETWORK = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (GPS) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            }
            if (NETWORK) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            }
        }
    }

    public static void onDestroy(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
        }
    }

    public static int requestPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // denied once: the SDK has no rationale screen, so it asks again
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
            }
        }
        return LOCATION_REQUEST;
    }

}
