package obmero.android.hearway;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Mock Navigation
 * Instantiate with:
 *  new Simulate(callerContext, broadcast action, list of NavigationPoints, interval sec)
 *
 *  "start" will initiate navigation.   It will iterate thru the NavigationPoints, broadcasting
 *  the current Index value in the list of NavigationPoints, and a Location object
 *  representing the "current" location.  It will stop broadcasting and stop the timer when it reaches
 *  the end of navigation .  At that time it will send index= -1
 *
 *  "stop" will stop navigation at the current point
 *
 *  "resume" will schedule the stepping again from the current location.
 *
 */
public class Simulate {
    private static final String TAG = "TAG";
    /**
     * Approximate metres per degree of latitude, so 20 m is about 20 / 111111 = 0.00018 degrees.
     */
    private static final double METERPERDEGREE = 111111.0;
    private static final double _20METERS = 20.0 / METERPERDEGREE;
    int interval;
    Context context;
    String broadcastAction;

    int navPointNumber;
    Location currentLoc, currentNavLoc, nextNavLoc;
    double dlat, dlng, bearing,speed;
    NavigationPoint np;
    List <NavigationPoint> navPoints;
    Timer timer; SimulTask simulTask;

    Simulate(Context context, String broadcastName, List<NavigationPoint>navPoints, int timeInterval){
        this.context=context;
        broadcastAction=broadcastName;
        // The constructor takes seconds and Timer takes milliseconds, e.g. 3 becomes 3000.
        interval=timeInterval*1000;
        this.navPoints=navPoints;
        try{
            if(navPoints.size()>1) {            // we need at least 2 points to have a "movement"
                initializeStepData();
                timer = new Timer();
                simulTask = new SimulTask();
            }
        }catch(Exception e){Log.d(TAG,"Simulate.Simulate exception: "+e.getMessage());}
    }


    public void start(){
        Log.d(TAG,"Simulate.start()");
        navPointNumber=0;
        // The first tick comes 2000 ms after scheduling, then one every interval ms at a fixed
        // rate.
        timer.scheduleAtFixedRate(simulTask, 2000, interval);
    }


    public void resume(){
        Log.d(TAG,"Simulate.resume()");
        // a cancelled timer takes no task, and a task runs on one timer only
        timer = new Timer();
        simulTask = new SimulTask();
        timer.scheduleAtFixedRate(simulTask, 2000, interval);
    }
    public void stop(){
        Log.d(TAG,"Simulate.stop()  ------");
        timer.cancel();
    }

    class SimulTask extends TimerTask {
        public void run() {
            Log.d(TAG,"SimulTask.run()");
            boolean proceed=step();
            Intent intent=new Intent(broadcastAction);
            intent.putExtra("index",navPointNumber);
            intent.putExtra("location",currentLoc);
            Log.d(TAG,"Simulate:  broadcast NavigationPoint "+navPointNumber);
            context.sendBroadcast(intent);
            // After the final position is broadcast, a second intent with index -1 and no location
            // marks the end, and the timer is cancelled.
            if(!proceed){
                intent=new Intent(broadcastAction);
                intent.putExtra("index",-1);
                Log.d(TAG,"sendBroadcast  NavigationPoint "+" = -1  (STOP)");
                context.sendBroadcast(intent);
                stop();
            }
        }
        /**
         * Moves currentLoc one (dlat, dlng) increment. Returns false when the last point is
         * reached, or on an exception, which also sets navPointNumber to -1.
         */
        boolean step(){
            boolean proceed=false;
            try {
                if (checkNextNavPoint()) {
                    double lat = currentLoc.getLatitude();
                    double lng = currentLoc.getLongitude();
                    lat += dlat;
                    lng += dlng;
                    Log.d(TAG, "step: " + dlat * METERPERDEGREE + "   " + dlng * METERPERDEGREE);
                    currentLoc.setLatitude(lat);
                    currentLoc.setLongitude(lng);
                    proceed = true;
                }
            }catch(Exception e){Log.d(TAG,"Simulate.step() exception: "+e.getMessage());
                   navPointNumber=-1;
            }
            return proceed;
        }
        boolean checkNextNavPoint(){
            boolean proceed=true;
            // Being within 20 m of the next point counts as reaching it. At the last point this
            // returns false instead of advancing.
            if (currentLoc.distanceTo(nextNavLoc) < 20) {
                if (navPointNumber < navPoints.size() - 1) {
                   proceed=setNavPoint(++navPointNumber);
                }else{
                    proceed=false;
                }
            }
            return proceed;
        }
    }

    void initializeStepData(){
        setNavPoint(0);
    }

    /**
     * Makes navPointNbr the current point. If a later point exists, the position snaps to this
     * point and the step is aimed at the next one. Otherwise the step runs from the current
     * position toward this point. Always returns true.
     */
    boolean setNavPoint(int navPointNbr) {
        navPointNumber=navPointNbr;
        currentNavLoc=makeLocation(navPoints.get(navPointNumber));
        Log.d(TAG,"setNavPoint("+navPointNbr+")  Name: "+navPoints.get(navPointNumber).locationName);
        boolean proceed=true;
        if (navPointNumber + 1 < navPoints.size()) {
            nextNavLoc = makeLocation(navPoints.get(navPointNumber + 1));
            // currentLoc and currentNavLoc are now the same object, so each step also moves
            // currentNavLoc.
            currentLoc = currentNavLoc;
            calculateStepSizeAndBearing(currentNavLoc,nextNavLoc);
        }else{        // calc step size from the current location to the last point
            calculateStepSizeAndBearing(currentLoc,currentNavLoc);
         }
        return proceed;
    }
    /**
     * Bearing from bearingTo (-180..180) is mapped to 0..360. The step is a fifth of the leg,
     * scaled down so the larger component stays at 20 m worth of degrees, keeping direction.
     * Example: leg 0.01 lat, 0.004 lng gives fifths 0.002, 0.0008; factor 0.002/0.00018 = 11.1
     * gives 0.00018, 0.000072.
     */
    void calculateStepSizeAndBearing(Location loc1,Location loc2){
        float fbearing=loc1.bearingTo(loc2);
        if(fbearing<0.f)fbearing+=360.f;
        // Bearing and speed go on currentLoc because that is the object broadcast with each tick.
        currentLoc.setBearing(fbearing);
        currentLoc.setSpeed(5);
        dlat=loc2.getLatitude()-loc1.getLatitude();
        dlng=loc2.getLongitude()-loc1.getLongitude();
        // divide the distance into 5 steps
        dlat/=5.0;
        dlng/=5.0;
        // test whether "step" is really way too big.  if so, go to 20 meter steps
        double absdlat=Math.abs(dlat);
        double absdlng=Math.abs(dlng);
        if(absdlat>_20METERS && absdlat>=absdlng){
            double dfactor=absdlat/_20METERS;
            dlat/=dfactor;
            dlng/=dfactor;
        } else if(absdlng>_20METERS){
            double dfactor=absdlng/_20METERS;
            dlat/=dfactor;
            dlng/=dfactor;
        }
    }

    /**
     * Converts microdegrees to degrees, e.g. 55604981 becomes 55.604981. A new Location is built
     * on every call.
     */
    Location makeLocation(NavigationPoint np){
        Location loc = new Location("Simulator");
        double la=np.gp.getLatitudeE6()/1000000.0;
        double lo= np.gp.getLongitudeE6()/1000000.0;
        Log.d(TAG,"makeLocation:  lat="+la+"  lng="+lo);
        loc.setLatitude(la);
        loc.setLongitude(lo);
        return loc;
    }

}
