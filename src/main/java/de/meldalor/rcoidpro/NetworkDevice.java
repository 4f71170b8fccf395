/*
 * Holds the settings shared by every kind of network device the app can address: display name, LAN
 * IP and port, a DNS URL and port for reaching it from another network, a home Wi-Fi SSID, and an
 * IR flag. It also provides the edit dialog that changes these fields in place. Subclasses supply
 * the type code, how requests are sent and how request URLs are built. writeToFile(stream, type)
 * serializes the common fields in a fixed order that a subclass's reading constructor must follow.
 * isInHomeWifi compares the stored SSID with the SSID of the access point the phone is connected
 * to, which lets subclasses pick the LAN or the DNS route.
 */
package de.meldalor.rcoidpro;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Random;

abstract class NetworkDevice {
    /**
     * Each value is written as the first int of a device record, so changing one would make
     * previously saved records load as a different device type.
     */
    final static int NET_DEV_JBMLMPRO = 1;        //don't change the values. They will be written to file
    final static int NET_DEV_JBMLMAIR = 2;
    final static int NET_DEV_ESP8266 = 3;
    final static int NET_DEV_URL = 4;

    protected long id;                              //the id must be unique in this device. At least for one type of network devices (3xjbmlm, esp8266, url, ...)!
    public String ssid;
    public String name;
    public IP ip;
    int ipPort;
    String dnsUrl;
    int dnsPort;
    boolean otherRoute;
    boolean sendAllIR;



    /**
     * Both capabilities default to false. isAbleToSendIr decides which dialog layout is used and
     * whether the IR checkbox and the standard-sender button are looked up and wired.
     */
    boolean isAbleToSendRf() { return false; }
    boolean isAbleToSendIr() { return false; }



    NetworkDevice(){
        // With no SSID set, ssid stays null. isInHomeWifi then returns false and the dialog shows
        // an empty SSID field.
        sendAllIR = false;                          //for devices which can send ir
        ip = new IP();
        ip.setIP("192.168.0.1");
        ipPort = 80;
        // Holds only the scheme, so it fails the dialog's URL check until a host is typed after
        // it.
        dnsUrl = "http://";
        dnsPort = 80;
        // The id is a random long made non-negative by negation. enableStdButton uses it, together
        // with IP and name, to recognise the device that is the global IR sender.
        id = (new Random()).nextLong();
        if (id < 0)
            id *= -1;
        name = "Network Device";
        otherRoute = false;
    }

    /**
     * The write order is the file format: type, name, IP string, id, sendAllIR, ipPort, dnsUrl,
     * dnsPort, ssid, otherRoute. NetworkDeviceUrl reads the fields after the type in exactly this
     * order, so adding or moving a field here means changing the readers and their version checks
     * too.
     */
    void writeToFile(ObjectOutputStream outputStream, int device_type) throws IOException {
        outputStream.writeInt(device_type);
        outputStream.writeObject(name);
        outputStream.writeObject(ip.getIP());
        outputStream.writeLong(id);
        outputStream.writeBoolean(sendAllIR);
        outputStream.writeInt(ipPort);
        outputStream.writeObject(dnsUrl);
        outputStream.writeInt(dnsPort);
        outputStream.writeObject(ssid);
        outputStream.writeBoolean(otherRoute);
    }

    /**
     * A subclass implements this by calling writeToFile with its own type code.
     */
    abstract void writeToFile(ObjectOutputStream outputStream) throws IOException;

    /**
     * The dialog has no OK or Cancel step. Each listener writes its field and sets
     * myApp.file_changed as soon as the text or checkbox changes, so edits take effect while
     * typing. The list passed in is redrawn after changes to the name, the IP or the IR flag, so
     * it shows the live values.
     */
    public void showEditDeviceDialog(final MainActivity mainActivity, final ListView list_netDevices) {
        final Dialog dialog = new Dialog(mainActivity);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        if (isAbleToSendIr())
            dialog.setContentView(R.layout.dlg_edit_net_device_ir);
        else
            dialog.setContentView(R.layout.dlg_edit_net_device);

        dialog.setTitle(R.string.network_devices);

        final EditText et_ip = (EditText) dialog.findViewById(R.id.edit_ip);
        final EditText et_ipport = (EditText) dialog.findViewById(R.id.edit_ipport);
        final EditText et_name = (EditText) dialog.findViewById(R.id.edit_name);
        final EditText et_ssid = (EditText) dialog.findViewById(R.id.edit_SSID);
        final Button buttonSetSSID = (Button) dialog.findViewById(R.id.buttonSetSSID);
        final EditText et_url = (EditText) dialog.findViewById(R.id.edit_url);
        final EditText et_urlport = (EditText) dialog.findViewById(R.id.edit_urlport);
        final CheckBox checkBox_otherroute = (CheckBox) dialog.findViewById(R.id.checkBox_otherroute);
        final RelativeLayout layout_ssid = (RelativeLayout) dialog.findViewById(R.id.layout_ssid);
        final RelativeLayout layout_otherroute = (RelativeLayout) dialog.findViewById(R.id.layout_otherroute);
        // The IR views exist only in the IR layout, so they are looked up only then. Otherwise
        // both stay null, and every later use is guarded by isAbleToSendIr. Final copies are made
        // so the anonymous listeners can capture them.
        CheckBox temp_chk = null;
        Button temp_btn = null;
        if (isAbleToSendIr()) {
            temp_chk = (CheckBox) dialog.findViewById(R.id.checkBox_send_ir);
            temp_btn = (Button) dialog.findViewById(R.id.button_def_as_std);
        }
        final CheckBox checkBoxSendIr = temp_chk;
        final Button buttonDefineAsStd = temp_btn;
        et_ip.setText(ip.getIP());
        // Ports are shown as plain decimal digits with a fixed locale, so the text parses back
        // with Integer.parseInt in the port listeners.
        et_ipport.setText( String.format(Locale.GERMAN, "%d", ipPort));
        et_name.setText(name);
        if (ssid != null)
            et_ssid.setText(ssid);
        else
            et_ssid.setText("");
        et_url.setText(dnsUrl);
        et_urlport.setText(String.format(Locale.GERMAN, "%d", dnsPort));
        checkBox_otherroute.setChecked(otherRoute);
        // The SSID row and the alternative-route row are shown only while otherRoute is on. The
        // checkbox listener repeats this when it is toggled.
        layout_ssid.setVisibility(otherRoute?View.VISIBLE:View.GONE);
        layout_otherroute.setVisibility(otherRoute?View.VISIBLE:View.GONE);

        // The SSID reported by MainActivity is offered as a one-tap button to set the home SSID.
        // Tapping it sets both the text field and ssid. When the value is null the button is
        // hidden.
        final String actualSsid = mainActivity.getSSID();
        if (actualSsid != null) {
            buttonSetSSID.setText(actualSsid);
            buttonSetSSID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_ssid.setText(buttonSetSSID.getText().toString());
                    ssid = buttonSetSSID.getText().toString();
                }
            });
        }
        else {
            buttonSetSSID.setVisibility(View.GONE);
        }
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The std button is re-evaluated on each name change because enableStdButton also
                // compares this name with the global IR sender's name.
                name = s.toString();
                mainActivity.fillNetworkDeviceList(list_netDevices);
                if (isAbleToSendIr()) {
                    enableStdButton(mainActivity, buttonDefineAsStd);
                }
                mainActivity.myApp.file_changed = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_ipport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mainActivity.myApp.file_changed = true;
                // An empty field falls back to port 80, so clearing "8080" leaves ipPort at 80
                // rather than 0.
                if (s == null || s.toString().equals("")) {
                    ipPort = 80;
                }
                else {
                    ipPort = Integer.parseInt(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mainActivity.myApp.file_changed = true;
                // Text that is not an IP clears the stored IP to null instead of keeping the last
                // valid one. The field shows an error, and enableStdButton's IP comparison then no
                // longer matches the global IR sender.
                if (IP.isIP(s.toString())) {
                    ip.setIP(s.toString());
                    et_ip.setError(null);
                }
                else{
                    ip.setIP(null);
                    et_ip.setError(mainActivity.getString(R.string.noValidIP));
                }
                mainActivity.fillNetworkDeviceList(list_netDevices);
                if (isAbleToSendIr()) {
                    enableStdButton(mainActivity, buttonDefineAsStd);
                }
                mainActivity.myApp.file_changed = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_ssid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mainActivity.myApp.file_changed = true;
                ssid = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mainActivity.myApp.file_changed = true;
                if (    ! URLUtil.isValidUrl(s.toString()) ||
                        ! s.toString().startsWith("http://") ||
                        (s.toString().length() <= 7) ||
                        (s.toString().substring(7).contains("/"))
                        )
                {
                    et_url.setError(mainActivity.getString(R.string.noValidUrl));
                    dnsUrl = null;
                }
                else {
                    dnsUrl = s.toString().toLowerCase();
                    et_url.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_urlport.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                mainActivity.myApp.file_changed = true;
                // Same empty-means-80 rule as for the IP port.
                if (s == null || s.toString().equals(""))
                    dnsPort = 80;
                else
                    dnsPort = Integer.parseInt(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        if (isAbleToSendIr()) {
            // MainActivity.resetSendAllIr runs before this device's flag is stored. Unchecking
            // also clears the global IR sender and saves that, after which enableStdButton
            // disables the std button.
            checkBoxSendIr.setChecked(sendAllIR);
            checkBoxSendIr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mainActivity.resetSendAllIr();
                    sendAllIR = isChecked;
                    mainActivity.fillNetworkDeviceList(list_netDevices);
                    mainActivity.myApp.file_changed = true;
                    if (!isChecked) {
                        mainActivity.globalIrSenderDevice = null;
                        mainActivity.saveGlobalIrSender();
                    }
                    enableStdButton(mainActivity, buttonDefineAsStd);
                }
            });
            enableStdButton(mainActivity, buttonDefineAsStd);
            // The button disables itself right after defining this device as the standard, and the
            // list is redrawn to show the change.
            buttonDefineAsStd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defineThisAsIrStandard(mainActivity);
                    buttonDefineAsStd.setEnabled(false);
                    mainActivity.fillNetworkDeviceList(list_netDevices);
                }
            });
        }

        checkBox_otherroute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                otherRoute = isChecked;
                layout_ssid.setVisibility(otherRoute?View.VISIBLE:View.GONE);
                layout_otherroute.setVisibility(otherRoute?View.VISIBLE:View.GONE);
                // When other route is switched on and MainActivity reported the SSID as the
                // literal "<unknown ssid>", getLocalePermission is asked for it, with the SSID
                // button passed along.
                if (otherRoute && (actualSsid != null) && (actualSsid.equals("<unknown ssid>"))) {
                    myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
                    mainActivity.getLocalePermission(buttonSetSSID);
                }
            }
        });
        dialog.show();
        // The same check runs once after show(), so a dialog opened with other route already on
        // asks straight away.
        if (otherRoute && (actualSsid != null) && (actualSsid.equals("<unknown ssid>"))) {
            myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
            mainActivity.getLocalePermission(buttonSetSSID);
        }
    }

    /**
     * The button is enabled only when sendAllIR is on and this device is not already the global IR
     * sender. A match needs the same id, a non-null equal IP and an equal name. For example, after
     * renaming the standard device the names differ, so the button becomes enabled again.
     */
    void enableStdButton(MainActivity mainActivity, Button buttonDefineAsStd)
    {
        if (sendAllIR) {
            if (    (mainActivity.globalIrSenderDevice != null) &&
                    (mainActivity.globalIrSenderDevice.id == id) &&
                    (mainActivity.globalIrSenderDevice.ip.getIP() != null) &&
                    (mainActivity.globalIrSenderDevice.ip.getIP().equals(ip.getIP())) &&
                    (mainActivity.globalIrSenderDevice.name.equals(name))
                    )
            {
                buttonDefineAsStd.setEnabled(false);
            }
            else {
                buttonDefineAsStd.setEnabled(true);
            }
        }
        else
            buttonDefineAsStd.setEnabled(false);
    }

    /**
     * The base implementation only logs. A subclass may override it.
     */
    public void defineThisAsIrStandard(MainActivity mainActivity) {
        myApplication.logD("public void defineThisAsIrStandard(MainActivity mainActivity)");
    }

    /**
     * Returns false when no home SSID is stored or no access point is connected. Otherwise it
     * makes an exact, case-sensitive comparison.
     */
    public boolean isInHomeWifi(myApplication myApp) {
        if (ssid == null) {
            myApplication.logD("isInHomeWifi() returns false because ssid  == null");
            return false;
        }
        String currentSsid = getCurrentSsid(myApp);
        if (currentSsid == null) {
            myApplication.logD("isInHomeWifi() returns false because currentSsid == null");
            return false;
        }
        myApplication.logD("isInHomeWifi() compares ssid " + ssid + " with currentSsid " + currentSsid + " and returns " + ssid.equals(currentSsid));
        return ssid.equals(currentSsid);
    }

    /**
     * Returns null when Wi-Fi is off or not associated (network id -1). WifiInfo.getSSID wraps a
     * UTF-8 name in double quotes, so the quotes are stripped before comparing with the stored
     * SSID.
     */
    public String getCurrentSsid(myApplication myApp) {
        String ret = null;
        WifiManager wifiMgr = (WifiManager) myApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if( wifiInfo.getNetworkId() == -1 ){
                return null; // Not connected to an access point
            }
            ret = wifiInfo.getSSID();
            // remove "" on front and end, if they are there, otherwise equals() doesn't work.
            if (ret.startsWith("\"") && ret.endsWith("\"")) {
                ret = ret.substring(1, ret.length() - 1);
            }
        }
        return ret;
    }


    /**
     * Sends a request parameter to the device; getHttpRequestURL builds the full URL, whose route
     * depends on whether the phone is in the home Wi-Fi.
     */
    abstract void sendHttpRequest(IrdaServiceThreat irdaServiceThreat, String httpRequest);
    abstract String getHttpRequestURL(String requestParam, boolean isHomeWifi);
    abstract void generateParam(Context context, EditText requestParam, TextView line1, TextView line2, TextView line3);

    public abstract int getDeviceTypeId();

    public abstract boolean isBusy();
    public abstract void sendIR(IrdaServiceThreat irdaServiceThreat, String ir);
    public abstract String getIRHttpRequestParam(String ir);
}
