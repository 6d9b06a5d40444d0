package http.engine;

/**
 * Contract for a recording engine: stores keyed records stamped with the caller's local time,
 * optionally bounded by min and max, and takes a position and an on/off switch.
 */
public abstract class HttpEngine {

    /**
     * Set location
     * @param lat Latitude
     * @param lng Longitude
     */
    public abstract void setPosition(double lat, double lng);


    /**
     * Save a record without a range
     * @param logKey the record key
     * @param logValue the record value
     * @param currentTime the current local time
     */
    public abstract void saveRecord(String logKey, String logValue, long currentTime);


    /**
     * Save a record with a range
     * @param logKey the record key
     * @param logValue the record value
     * @param currentTime the current local time
     * @param min the min value
     * @param max the max value
     */
    public abstract void saveRecordWithRange(String logKey, String logValue, long currentTime,
                                             double min, double max);


    /**
     * Enable or disable
     * @param flag whether enabled
     */
    public abstract void setEnabled(boolean flag);

}
