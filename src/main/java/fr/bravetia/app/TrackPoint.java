/*
 * Immutable GPS sample holding the time in epoch milliseconds, position in degrees, altitude and
 * speed in km/h. GpxExporter writes every field except speed.
 */
package fr.bravetia.app;

/**
 * One recorded GPS point of a ride.
 */
public final class TrackPoint {
    public final long timeMs;
    public final double latitude, longitude, altitude;
    public final float speedKmh;
    public TrackPoint(long timeMs, double latitude, double longitude, double altitude, float speedKmh) {
        this.timeMs = timeMs; this.latitude = latitude; this.longitude = longitude; this.altitude = altitude; this.speedKmh = speedKmh;
    }
}
