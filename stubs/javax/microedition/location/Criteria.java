// Stand-in for the JSR 179 Location API class of the same name: the route device takes any criteria.
package javax.microedition.location;

public class Criteria
{
    public static final int POWER_USAGE_MEDIUM = 2;


    public void setCostAllowed(boolean costAllowed)
    {
    }


    public void setPreferredPowerConsumption(int level)
    {
    }
}
