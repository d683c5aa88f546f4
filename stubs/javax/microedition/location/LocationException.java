// Stand-in for the JSR 179 Location API exception of the same name.
package javax.microedition.location;

public class LocationException extends Exception
{
    public LocationException(String message)
    {
        super(message);
    }
}
