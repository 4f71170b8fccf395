/*
 * Builds and sends IR commands for one network device type over HTTP. sendIR turns a comma list of
 * frequency and pulse lengths into a request parameter with getIRHttpRequestParam, then
 * sendHttpRequest hands the URL to the service thread without any pause between sends. A device is
 * made new, read back from a saved stream in the field order below, or copied from another
 * NetworkDevice.
 */
package de.meldalor.rcoidpro;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class JBMediaLightManagerAir extends JBMediaLightManager {
    JBMediaLightManagerAir() {//Air constructor
        name = "JBMedia Light Manager Air";
    }

    //file constructor
    JBMediaLightManagerAir(ObjectInputStream ois, int saveFileVersion) throws IOException, ClassNotFoundException {
        // The read order must match what writeToFile writes after the type id; fields added in
        // save versions 3 and 5 are read only from files that new, so older files still load.
        name = (String) ois.readObject();
        ip.setIP((String) ois.readObject());
        id = ois.readLong();
        if (saveFileVersion >= 3) sendAllIR = ois.readBoolean();

        if (saveFileVersion >= 5) {
            ipPort = ois.readInt();
            dnsUrl = (String) ois.readObject();
            dnsPort = ois.readInt();
            ssid = (String) ois.readObject();
            otherRoute = ois.readBoolean();
        }
    }

    //copy constructor
    JBMediaLightManagerAir(NetworkDevice netDev) {

        name = netDev.name;
        ip.setIP(netDev.ip.getIP());
        id = netDev.id;
        // sendAllIR is reset to false instead of being copied from the source device.
        sendAllIR = false;
        ipPort = netDev.ipPort;
        dnsUrl = netDev.dnsUrl;
        dnsPort = netDev.dnsPort;
        ssid = netDev.ssid;
        otherRoute = netDev.otherRoute;
    }

    @Override
    void sendHttpRequest(IrdaServiceThreat threat, String ParamString) {
        // A null or empty parameter sends nothing and leaves the send time as it was.
        if (ParamString == null || ParamString.equals("")) return;

        threat.networkHttpRequest(getHttpRequestURL(ParamString, threat.isInWiFi(ssid)));
        lastSendTimeMillis = System.currentTimeMillis();  //wartezeit nicht nötig beim air
        // A time need of zero means no pause is owed after this send.
        lastSendZeitbedarf = 0;
    }

    @Override
    void writeToFile(ObjectOutputStream oos) throws IOException {
        // The type id comes first; the caller reads it, the file constructor the fields after it.
        writeToFile(oos, NET_DEV_JBMLMAIR);
    }

    @Override
    public void sendIR(IrdaServiceThreat threat, String Value) {
        sendHttpRequest(threat, getIRHttpRequestParam(Value));
    }


    @Override
    public String getIRHttpRequestParam(String Value) {  //requestparam aus Daten + IR


        // Value is the carrier frequency followed by pulse lengths, such as "38000,380,190"; an
        // empty or non-numeric entry throws NumberFormatException.
        String[] irparams = Value.split("[,]");
        int usedFrequency = Integer.parseInt(irparams[0]);
        int[] pulses = new int[irparams.length - 1];

        for (int i = 1; i < irparams.length; i++) {
            pulses[i - 1] = Integer.parseInt(irparams[i]);
        }

        StringBuilder irdata = new StringBuilder();

        irdata.append("cmd=on,typ,ir,seq,1,dta,");


        for (int i = 0; i < pulses.length; i++) {


            // Each pulse is divided by 50 carrier periods: frequency 38000 and pulse 380 give
            // 380*1000000/1900000 = 200, appended as hex c8.
            pulses[i] = Math.round(pulses[i] * 1000000f / (usedFrequency * 50));
            if (pulses[i] == 0) pulses[i] = 1; // halt etwaige unterschreitungen des Wertebereichs auf ein sinnvolles Niveau

            irdata.append(Integer.toString(pulses[i], 16));
            if (i != pulses.length - 1) irdata.append(",");

        }
        // For "38000,380,190" the result is "cmd=on,typ,ir,seq,1,dta,c8,64&id=0".
        return irdata + "&id=0";
    }

    @Override
    public void defineThisAsIrStandard(MainActivity activity) {
        // A copy made by the copy constructor, with sendAllIR off, becomes the global sender and
        // is then saved.
        activity.globalIrSenderDevice = new JBMediaLightManagerAir(this);
        activity.saveGlobalIrSender();
    }

    @Override
    public int getDeviceTypeId() {
        return NET_DEV_JBMLMAIR;
    }

}
