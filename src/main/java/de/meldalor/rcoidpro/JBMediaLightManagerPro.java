/*
 * Sends IR and other commands over HTTP to one device type and paces them. Each send records how
 * long the device needs afterwards: 0 ms after an IR request, 450 ms after anything else. When the
 * next send comes too soon, it queues a PauseMillis command on the service thread first.
 * lastSendTimeMillis and lastSendZeitbedarf carry this state from call to call.
 * getIRHttpRequestParam encodes IR pulses in units of 100 carrier periods.
 */
package de.meldalor.rcoidpro;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

class JBMediaLightManagerPro extends JBMediaLightManager {


    /**
     * Milliseconds the device needs after a send before it takes the next one; an IR send needs
     * none.
     */
    private static final int ZEITBEDARF_IR = 0;

    /**
     * Milliseconds needed after any command that is not recognised as IR.
     */
    private static final int ZEITBEDARF_RF = 450;

    //komplettkonstruktor
    JBMediaLightManagerPro() {
        name = "JBMedia Light Manager Pro+";
    }

    //ladedateikonstruktor
    JBMediaLightManagerPro(ObjectInputStream ois, int saveFileVersion) throws IOException, ClassNotFoundException {
        // The read order must match what writeToFile writes after the type id; fields from save
        // versions 3 and 5 are read only from files that new.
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

    @Override
    void writeToFile(ObjectOutputStream oos) throws IOException {
        // The type id comes first; the caller reads it, the file constructor the fields after it.
        writeToFile(oos, NET_DEV_JBMLMPRO);
    }

    //pro konstruktor
    JBMediaLightManagerPro(NetworkDevice netDev) {
        name = netDev.name;
        ip.setIP(netDev.ip.getIP());
        id = netDev.id;
        // sendAllIR is reset to false instead of being copied.
        sendAllIR = false;
        ipPort = netDev.ipPort;
        dnsUrl = netDev.dnsUrl;
        dnsPort = netDev.dnsPort;
        ssid = netDev.ssid;
        otherRoute = netDev.otherRoute;
    }

    @Override
    void sendHttpRequest(IrdaServiceThreat threat, String ParamString) {
        long wartezeit;
        if (ParamString == null || ParamString.equals("")) return;

        // Time since the recorded send mark; it is negative when an earlier call already pushed
        // the mark into the future.
        wartezeit = System.currentTimeMillis() - lastSendTimeMillis;

        if (wartezeit < 0) {
            // Example: the mark lies 200 ms ahead and the last send needs 450, so the full 450 ms
            // is queued even though only 200 remain, and the mark moves 450 further ahead.
            threat.oneShotCommand.add(String.format(Locale.GERMAN, "PauseMillis%d", lastSendZeitbedarf));
            lastSendTimeMillis = lastSendTimeMillis + lastSendZeitbedarf;
            threat.networkHttpRequest(getHttpRequestURL(ParamString, threat.isInWiFi(ssid)));
        } else {
            if (wartezeit < lastSendZeitbedarf) {
                // Example: the last non-IR send was 100 ms ago and needs 450, so PauseMillis350 is
                // queued.
                threat.oneShotCommand.add(String.format(Locale.GERMAN, "PauseMillis%d", lastSendZeitbedarf - wartezeit));

                lastSendTimeMillis = lastSendTimeMillis + lastSendZeitbedarf; //hochzählen, damit andere Aufrufer ebenfalls warten bzw. direkt nutzen
                threat.networkHttpRequest(getHttpRequestURL(ParamString, threat.isInWiFi(ssid)));
            } else {
                // Enough time has passed, so the request goes out at once and the mark is set to
                // the current time.
                threat.networkHttpRequest(getHttpRequestURL(ParamString, threat.isInWiFi(ssid)));
                lastSendTimeMillis = System.currentTimeMillis();
            }
        }
        // The need is set from this request and is used by the next call. Both IR parameter forms
        // ("&ir=" and ",ir,") count as IR, and everything else needs 450 ms.
        if (ParamString.contains("&ir=")) {
            lastSendZeitbedarf = ZEITBEDARF_IR;
        } else if (ParamString.contains(",ir,")) {
            lastSendZeitbedarf = ZEITBEDARF_IR;
        } else {
            lastSendZeitbedarf = ZEITBEDARF_RF;
        }
    }


    @Override
    public void sendIR(IrdaServiceThreat threat, String Value) {
        sendHttpRequest(threat, getIRHttpRequestParam(Value));
    }


    @Override
    public String getIRHttpRequestParam(String Value) {  //requestparam aus Daten + IR


        // Value is the frequency followed by pulse lengths, such as "38000,380,190"; a bad number
        // throws NumberFormatException.
        String[] irparams = Value.split("[,]");
        int usedFrequency = Integer.parseInt(irparams[0]);
        int[] pulses = new int[irparams.length - 1];

        for (int i = 1; i < irparams.length; i++) {
            pulses[i - 1] = Integer.parseInt(irparams[i]);
        }

        StringBuilder irdata = new StringBuilder();

        irdata.append("cmd=on&id=0&ir=");


        for (int i = 0; i < pulses.length; i++) {


            // Frequency 38000 and pulse 380 give 380*1000000/3800000 = 100, hex 64; short pulses
            // can round to 0, hence the next line.
            pulses[i] = Math.round(pulses[i] * 1000000f / (usedFrequency * 100));
            if (pulses[i] == 0) pulses[i] = 1; // halt etwaige unterschreitungen des Wertebereichs auf ein sinnvolles Niveau

            irdata.append(Integer.toString(pulses[i], 16));
            if (i != pulses.length - 1) irdata.append(",");

        }
        // For "38000,380,190" the result is "cmd=on&id=0&ir=64,32". It contains "&ir=", so
        // sendHttpRequest records no wait after it.
        return irdata.toString();
    }

    @Override
    public void defineThisAsIrStandard(MainActivity activity) {
        // A copy, with sendAllIR off, is stored as the global sender and then saved.
        activity.globalIrSenderDevice = new JBMediaLightManagerPro(this);
        activity.saveGlobalIrSender();
    }

    @Override
    public int getDeviceTypeId() {
        return NET_DEV_JBMLMPRO;
    }


}
