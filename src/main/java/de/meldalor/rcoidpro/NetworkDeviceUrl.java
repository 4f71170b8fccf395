/*
 * A network device without IR sending that only sends a request parameter over HTTP, either to its
 * LAN IP and port or, away from the home Wi-Fi with other route on, to its DNS URL and port.
 * Instances are created with defaults, read back from a file stream, or converted from another
 * NetworkDevice, and they write themselves with type NET_DEV_URL.
 */
package de.meldalor.rcoidpro;

import android.content.Context;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class NetworkDeviceUrl extends NetworkDevice {
    NetworkDeviceUrl() {
        super();
        name = "Network URL";
    }

    NetworkDeviceUrl(ObjectInputStream in, int version) throws IOException, ClassNotFoundException {
        super();
        name = (String) in.readObject();
        ip.setIP((String) in.readObject());
        id = in.readLong();
        if (version >= 3) {
            sendAllIR = in.readBoolean();
        }
        if (version >= 5) {
            ipPort = in.readInt();
            dnsUrl = (String)in.readObject();
            dnsPort = in.readInt();
            ssid = (String)in.readObject();
            otherRoute = in.readBoolean();
        }
    }

    /**
     * Copies every common setting, including the id. sendAllIR is forced to false because this
     * type reports no IR ability.
     */
    NetworkDeviceUrl(NetworkDevice netDev) {
        super();
        name = netDev.name;
        ip.setIP(netDev.ip.getIP());
        id = netDev.id;
        sendAllIR = false;
        ipPort = netDev.ipPort;
        dnsUrl = netDev.dnsUrl;
        dnsPort = netDev.dnsPort;
        ssid = netDev.ssid;
        otherRoute = netDev.otherRoute;
    }

    @Override
    void writeToFile(ObjectOutputStream outputStream) throws IOException {
        writeToFile(outputStream, NET_DEV_URL);
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void sendIR(IrdaServiceThreat irdaServiceThreat, String s) {
    }

    @Override
    public String getIRHttpRequestParam(String s) {
        return null;
    }

    @Override
    void sendHttpRequest(IrdaServiceThreat irdaServiceThreat, String httpRequest) {
        // A null or empty request sends nothing.
        if ((httpRequest != null) && !httpRequest.equals("")) {
            irdaServiceThreat.networkHttpRequest(getHttpRequestURL(httpRequest, irdaServiceThreat.isInWiFi(ssid)));
        }
    }

    @Override
    String getHttpRequestURL(String requestParam, boolean isHomeWifi) {
        if (isHomeWifi || !otherRoute || !URLUtil.isValidUrl(dnsUrl))
            return "http://" + ip.getIP() + ":" + Integer.toString(ipPort) + "/" + requestParam;
        else
            return dnsUrl + ":" + Integer.toString(dnsPort) + "/" + requestParam;
    }

    @Override
    void generateParam(Context context, EditText requestParam, TextView line1, TextView line2, TextView line3) {
        requestParam.setVisibility(View.VISIBLE);
    }

    @Override
    public int getDeviceTypeId() {
        return NET_DEV_URL;
    }
}
