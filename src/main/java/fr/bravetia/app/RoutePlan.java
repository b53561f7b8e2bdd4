/*
 * Holds a planned route as a polyline, with its length, duration, profile, seed and turn-by-turn
 * instructions. When no instructions are given, the constructor derives them from the geometry. It
 * compares the bearing from the point four positions back with the bearing to the point four
 * positions ahead. A difference of at least 42 degrees becomes a left or right turn, and turns sit
 * between a fixed start instruction and an arrival instruction.
 */
package fr.bravetia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public final class RoutePlan {
    public final List<GeoPoint> points;
    public final double distanceM;
    public final long durationMs;
    public final String profile;
    public final int seed;
    public final List<NavigationInstruction> instructions;
    public RoutePlan(List<GeoPoint> points,double distanceM,long durationMs,String profile,int seed){this(points,distanceM,durationMs,profile,seed,Collections.emptyList());}
    /**
     * A null or empty instruction list triggers derivation, so callers can pass either to get
     * computed turns.
     */
    public RoutePlan(List<GeoPoint> points,double distanceM,long durationMs,String profile,int seed,List<NavigationInstruction> instructions){this.points=points;this.distanceM=distanceM;this.durationMs=durationMs;this.profile=profile;this.seed=seed;this.instructions=(instructions==null||instructions.isEmpty())?deriveInstructions(points):instructions;}
    // Detects turns from the heading change around each point, at least 80 m apart.
    private static List<NavigationInstruction> deriveInstructions(List<GeoPoint> points){if(points==null||points.size()<2)return Collections.emptyList();ArrayList<NavigationInstruction> result=new ArrayList<>();result.add(new NavigationInstruction(0,"Suivez l’itinéraire","↑"));double sinceLastTurn=0;for(int i=1;i<points.size()-1;i++){sinceLastTurn+=points.get(i-1).distanceToAsDouble(points.get(i));if(sinceLastTurn<80)continue;int before=Math.max(0,i-4);int after=Math.min(points.size()-1,i+4);double incoming=bearing(points.get(before),points.get(i));double outgoing=bearing(points.get(i),points.get(after));double delta=normalizeBearing(incoming-outgoing);if(Math.abs(delta)<42)continue;boolean left=delta>0;result.add(new NavigationInstruction(i,left?"Tournez à gauche":"Tournez à droite",left?"↰":"↱"));sinceLastTurn=0;}result.add(new NavigationInstruction(points.size()-1,"Vous êtes arrivé","⚑"));return result;}
    /**
     * Initial great-circle bearing in degrees, in the range -180 to 180, with 0 for north and 90
     * for east.
     */
    private static double bearing(GeoPoint from,GeoPoint to){double lat1=Math.toRadians(from.getLatitude()),lat2=Math.toRadians(to.getLatitude()),dLon=Math.toRadians(to.getLongitude()-from.getLongitude());double y=Math.sin(dLon)*Math.cos(lat2),x=Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);return Math.toDegrees(Math.atan2(y,x));}
    /**
     * Wraps an angle into the range -180 to 180. For example, incoming 170 and outgoing -170 give
     * 340, which becomes -20, a small right turn that falls below the 42-degree threshold.
     */
    private static double normalizeBearing(double angle){while(angle>180)angle-=360;while(angle<-180)angle+=360;return angle;}
}
