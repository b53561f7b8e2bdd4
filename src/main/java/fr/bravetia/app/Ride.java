/*
 * Holds one recorded ride's summary: timing, distance, speeds, naming, favorite flag, linked
 * source ride, and optional endpoint coordinates and place names. The shorter constructors fill in
 * defaults and delegate to the full one, which normalizes name and place strings.
 */
package fr.bravetia.app;

public final class Ride {
    public long id, startedAt, durationMs;
    public double distanceM;
    public float maxSpeedKmh, avgSpeedKmh;
    public String name;
    public boolean favorite;
    public long sourceRideId;
    /**
     * NaN marks an unknown coordinate. Backup export checks for it and leaves such values out.
     */
    public double startLat = Double.NaN, startLon = Double.NaN, endLat = Double.NaN, endLon = Double.NaN;
    public String startPlace = "", endPlace = "";
    /**
     * Uses the default name, not favorite, and source id 0.
     */
    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh, float avgSpeedKmh) { this(id, startedAt, durationMs, distanceM, maxSpeedKmh, avgSpeedKmh, "Sortie vélo", false, 0); }
    /**
     * No coordinates are known, so all four are NaN and both place names are empty.
     */
    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh, float avgSpeedKmh, String name, boolean favorite, long sourceRideId) { this(id,startedAt,durationMs,distanceM,maxSpeedKmh,avgSpeedKmh,name,favorite,sourceRideId,Double.NaN,Double.NaN,Double.NaN,Double.NaN,"",""); }
    public Ride(long id, long startedAt, long durationMs, double distanceM, float maxSpeedKmh, float avgSpeedKmh, String name, boolean favorite, long sourceRideId, double startLat, double startLon, double endLat, double endLon, String startPlace, String endPlace) {
        this.id = id; this.startedAt = startedAt; this.durationMs = durationMs;
        this.distanceM = distanceM; this.maxSpeedKmh = maxSpeedKmh; this.avgSpeedKmh = avgSpeedKmh;
        // A null, empty or whitespace-only name becomes the default. For example, "  " gives
        // "Sortie vélo".
        this.name = name == null || name.trim().isEmpty() ? "Sortie vélo" : name;
        this.favorite = favorite; this.sourceRideId = sourceRideId;
        this.startLat = startLat; this.startLon = startLon; this.endLat = endLat; this.endLon = endLon;
        this.startPlace = startPlace == null ? "" : startPlace; this.endPlace = endPlace == null ? "" : endPlace;
    }
}
