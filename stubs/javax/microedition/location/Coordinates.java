// Stand-in for the JSR 179 Location API class of the same name (the phone's GPS device is not available here).
package javax.microedition.location;

public class Coordinates
{
    private double latitude;
    private double longitude;
    private float altitude;


    public Coordinates(double latitude, double longitude, float altitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }


    public double getLatitude()
    {
        return latitude;
    }


    public double getLongitude()
    {
        return longitude;
    }


    public float getAltitude()
    {
        return altitude;
    }


    // Metres along the great circle (haversine, mean earth radius)
    public float distance(Coordinates to)
    {
        double dLat = Math.toRadians(to.latitude - latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float)(2 * 6371000.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}
