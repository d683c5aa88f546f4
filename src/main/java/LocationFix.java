/*
 * Takes a snapshot of a JSR 179 Location when constructed: its own coordinates object plus speed,
 * course, timestamp and the raw NMEA extra info, all served through getters. The satellite count
 * is parsed from the NMEA text, and distance is measured between two snapshots' coordinates.
 */
import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

// A copy of a JSR 179 location so its fix information can be read later.
public final class LocationFix {
  private QualifiedCoordinates coordinates;
  private float speed, course;
  private long timestamp;
  private String nmeaSentence;

  public LocationFix(Location location) {
    QualifiedCoordinates qc = location.getQualifiedCoordinates();
    // A new QualifiedCoordinates is built from the location's values instead of keeping the
    // location's own object.
    coordinates = new QualifiedCoordinates(qc.getLatitude(), qc.getLongitude(),
                                   qc.getAltitude(),
                                   qc.getHorizontalAccuracy(),
                                   qc.getVerticalAccuracy());
    speed = location.getSpeed();
    course = location.getCourse();
    timestamp = location.getTimestamp();
    // This is null when the provider gives no NMEA data, and getSatelliteCount then returns -1.
    nmeaSentence = location.getExtraInfo("application/X-jsr179-location-nmea");
  }

  public final long getTimestamp() {
    return timestamp;
  }

  public final double getLatitude() {
    return coordinates.getLatitude();
  }

  public final double getLongitude() {
    return coordinates.getLongitude();
  }

  public final float getAltitude() {
    return coordinates.getAltitude();
  }

  public final float getHorizontalAccuracy() {
    return coordinates.getHorizontalAccuracy();
  }

  public final float getSpeed() {
    return speed;
  }

  public final float getCourse() {
    return course;
  }

  public final int getSatelliteCount() {
    if (nmeaSentence != null) {
      int idx = -1;
      // In "$GPGSV,3,1,11,...", the 11 characters after idx reach the satellites-in-view field, so
      // "11" is read.
      if ((idx = nmeaSentence.indexOf("$GPGSV")) >= 0) {
        // Found satellite message
        String satStr = nmeaSentence.substring(idx + 11, idx + 13);
        // A one-digit count such as "9," is cut down to "9".
        if (satStr.charAt(1) == ',')
          satStr = satStr.substring(0,1);

        try {
          return Integer.parseInt(satStr);
        } catch (Exception e) {
          return -1;
        }
      }
    }
    return -1;
  }

  public final float distanceTo(LocationFix o) {
    // Coordinates.distance gives the distance in metres.
    return this.coordinates.distance(o.coordinates);
  }
}
