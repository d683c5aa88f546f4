// Stand-in for the JSR 179 Location API class of the same name (the phone's GPS device is not available here).
package javax.microedition.location;

public class Location
{
    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;
    private long timestamp;
    private String nmea;


    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp, String nmea)
    {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }


    public QualifiedCoordinates getQualifiedCoordinates()
    {
        return coordinates;
    }


    public float getSpeed()
    {
        return speed;
    }


    public float getCourse()
    {
        return course;
    }


    public long getTimestamp()
    {
        return timestamp;
    }


    public boolean isValid()
    {
        return true;
    }


    public String getExtraInfo(String mimeType)
    {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }
}
