/*
 * Reports network state through the Android ConnectivityManager. isOnline looks only at the active
 * network. getConnectionType scans every network the manager lists and classifies the first
 * connected one by its type name. Both methods are static and keep no state.
 */
package se.garvera.play.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

    public enum ConnectionType {
        WIFI,
        MOBILE,
        DISCONNECTED
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Availability, not connected state, decides the result. A null active network, such as in
        // airplane mode, returns false.
        if (netInfo != null && netInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public static ConnectionType getConnectionType (Context context) {
        ConnectionType result = ConnectionType.DISCONNECTED;

        ConnectivityManager conMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
        // The first connected Wi-Fi or mobile entry ends the loop, so the array order decides the
        // result when both are connected. If neither is connected, DISCONNECTED is returned.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")
                    && ni.isConnected()) {
                result = ConnectionType.WIFI;
                break;
            }

            if (ni.getTypeName().equalsIgnoreCase("MOBILE")
                    && ni.isConnected()) {
                result = ConnectionType.MOBILE;
                break;
            }
        }

        return result;
    }
}
