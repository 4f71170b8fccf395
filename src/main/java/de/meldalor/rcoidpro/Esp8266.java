/*
 * Represents an ESP8266 board that is reached over HTTP to send IR codes and to switch GPIO
 * outputs, and provides the dialog that edits its settings. Settings are loaded by a versioned
 * stream constructor and saved through writeToFile. Every request goes through getHttpRequestURL,
 * which picks the local address or a configured external URL depending on whether the phone is on
 * the home Wi-Fi. The edit dialog starts a background thread running a small state machine
 * (Phase): it finds the board's own access point, sends it Wi-Fi credentials, reads back the
 * address it reports, then resets it. That thread, the credential button's thread and the UI
 * thread share the Phase object and the scanWIFI flag; dismissing the dialog clears the flag to
 * stop the loop.
 */
package de.meldalor.rcoidpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class Esp8266 extends Esp {
    /**
     * Keeps the setup loop in showEditDeviceDialog running. It is set true when the dialog opens
     * and false when the dialog is dismissed, so the loop exits after its current pass.
     */
    boolean scanWIFI = true;

    /**
     * Only the display name is set; the connection fields keep whatever values they start with.
     */
    Esp8266() {
        name = "Esp 8266";
    }


    /**
     * Copies the connection settings of another device but always sets sendAllIR to false instead
     * of taking nd's flag. defineThisAsIrStandard uses this constructor to store a copy as the
     * global IR sender.
     */
    Esp8266(NetworkDevice nd) {
        name = nd.name;
        ip.setIP(nd.ip.getIP());
        id = nd.id;
        sendAllIR = false;
        ipPort = nd.ipPort;
        dnsUrl = nd.dnsUrl;
        dnsPort = nd.dnsPort;
        ssid = nd.ssid;
        otherRoute = nd.otherRoute;
    }

    /**
     * Fields are read in the fixed order the stream was written in, so this order must match the
     * writer. Later format fields are read only when the version allows: sendAllIR from version 3,
     * and the port, external URL, its port, SSID and route flag from version 5. For older files
     * those fields keep their initial values. Example: a version 4 file yields name, IP, id and
     * sendAllIR only.
     */
    Esp8266(ObjectInputStream in, int version) throws IOException, ClassNotFoundException {
        name = ((String) in.readObject());                    //0 Name
        ip.setIP((String) in.readObject());               //1 IP

        id = in.readLong();                                    //2 Id
        if (version >= 3) sendAllIR = in.readBoolean();    //3 SendAllIr
        if (version >= 5) {
            ipPort = in.readInt();
            dnsUrl = (String) in.readObject();
            dnsPort = in.readInt();
            ssid = (String) in.readObject();
            otherRoute = in.readBoolean();
        }

    }

    @Override
    void writeToFile(ObjectOutputStream out) throws IOException {
        // Delegates to the superclass overload and tags the record with the same type constant
        // that getDeviceTypeId returns.
        writeToFile(out, NET_DEV_ESP8266);
    }

    @Override
    void sendHttpRequest(IrdaServiceThreat servicethread, String http_request) {
        // A null or empty request is dropped silently, so no connection is attempted for an unset
        // action.
        if (http_request == null || http_request.equals("")) return;

        // The service thread reports whether the phone is currently on the stored SSID, and that
        // flag chooses between the local address and the external route.
        servicethread.networkHttpRequest(getHttpRequestURL(http_request, servicethread.isInWiFi(ssid)));
    }

    @Override
    String getHttpRequestURL(String http_param, boolean isHomeWifi) {
        String url = "http://" + ip.getIP() + ":" + Integer.toString(ipPort) + "/" + http_param;
        if (!isHomeWifi && otherRoute) {        // wenn nicht WiFi dann OtherRoute verwenden
            if (URLUtil.isValidUrl(dnsUrl))
                url = dnsUrl + ":" + Integer.toString(dnsPort) + "/" + http_param;
        }
        return url;
    }

    @Override
    void generateParam(Context context, final EditText etNetDevParam, final TextView etNetDevLine1, final TextView etNetDevLine2, final TextView etNetDevLine3) {
        // Opens a picker whose three buttons each fill the caller's parameter field and its three
        // description lines with one GPIO output command, then close the picker.
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.hdpi_symbol_device_network);
        dlg.setContentView(R.layout.dlg_esp8266_generate_param);
        dlg.setTitle(R.string.action);
        final Spinner spinner = (Spinner) dlg.findViewById(R.id.spinner);
        Button buttonOn = (Button) dlg.findViewById(R.id.button_on);
        Button buttonToggle = (Button) dlg.findViewById(R.id.button_toggle);
        Button buttonOff = (Button) dlg.findViewById(R.id.button_off);

        // Entries are built in index order, so the spinner position equals the GPIO number and the
        // click handlers pass the position straight to the format strings. Sixteen entries cover
        // GPIO0 to GPIO15.
        String GPIOS[] = new String[16];
        for (int gpio_number = 0; gpio_number < 16; gpio_number++)
            GPIOS[gpio_number] = "GPIO" + Integer.toString(gpio_number, 10);
        spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, GPIOS));
        buttonOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNetDevLine1.setText(context.getString(R.string.digitalOutput));
                // Locale.GERMAN is fixed so the formatted number does not depend on the device
                // locale.
                etNetDevLine2.setText(String.format(Locale.GERMAN, context.getString(R.string.GPIOx), spinner.getSelectedItemPosition()));
                etNetDevLine3.setText(context.getString(R.string.on));
                // The second format argument carries the action: "1" here for on, "0" in the off
                // handler and "t" in the toggle handler. All else is the same in the three
                // handlers.
                etNetDevParam.setText(String.format(Locale.GERMAN, context.getString(R.string.ESP8266OutParam), spinner.getSelectedItemPosition(), "1"));
                dlg.dismiss();
            }
        });
        buttonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNetDevLine1.setText(context.getString(R.string.digitalOutput));
                etNetDevLine2.setText(String.format(Locale.GERMAN, context.getString(R.string.GPIOx), spinner.getSelectedItemPosition()));
                etNetDevLine3.setText(context.getString(R.string.off));
                etNetDevParam.setText(String.format(Locale.GERMAN, context.getString(R.string.ESP8266OutParam), spinner.getSelectedItemPosition(), "0"));
                dlg.dismiss();
            }
        });
        buttonToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNetDevLine1.setText(context.getString(R.string.digitalOutput));
                etNetDevLine2.setText(String.format(Locale.GERMAN, context.getString(R.string.GPIOx), spinner.getSelectedItemPosition()));
                etNetDevLine3.setText(context.getString(R.string.toggle));
                etNetDevParam.setText(String.format(Locale.GERMAN, context.getString(R.string.ESP8266OutParam), spinner.getSelectedItemPosition(), "t"));
                dlg.dismiss();
            }
        });
        dlg.show();

    }

    /**
     * Holds the setup loop's state. The normal path runs as follows: SEARCH_AP until the phone is
     * on the board's access point, SCAN_ESP_IP until /getip answers OK, ESP_FOUND while
     * credentials are awaited and the reported address is polled, START_STA_AP after credentials
     * are sent, and ESP_LOGED_IN once an address is read. Each IOException sends the state back to
     * SEARCH_AP. The one instance is written by the loop thread, the credential button's thread
     * and a UI-thread runnable.
     */
    class Phase {
        static final int SEARCH_AP = 0;
        static final int SCAN_ESP_IP = 1;
        static final int ESP_FOUND = 2;
        static final int ESP_LOGED_IN = 3;
        static final int START_STA_AP = 4;
        int state = SEARCH_AP;

    }

    /**
     * Views may only be touched on the UI thread, so the loop and the button thread post the
     * status text and progress bar visibility through runOnUiThread.
     */
    private void setStatusText(final MainActivity mainActivity, final TextView textViewStatus, final String text, final ProgressBar progressBar, final boolean isVisible) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewStatus.setText(text);
                progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void showEditDeviceDialog(final MainActivity mainActivity, final ListView list_netDevices) {


        // Reset on every opening: a previous dismissal left it false, and the new loop would
        // otherwise exit at once.
        scanWIFI = true;
        // The address of the ESP's own access point, a setting so that a run can point it elsewhere.
        final String apAddress = mainActivity.getSharedPreferences("de.MeldaLor.RCoidPro", 0).getString("espApAddress", "192.168.0.1");
        final Dialog dlg = new Dialog(mainActivity);
        dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dlg.setContentView(R.layout.dlg_edit_esp8266);
        dlg.setTitle(R.string.network_devices);


        final EditText et_ip = (EditText) dlg.findViewById(R.id.edit_ip);
        final EditText et_port = (EditText) dlg.findViewById(R.id.edit_ipport);
        final EditText et_name = (EditText) dlg.findViewById(R.id.edit_name);
        final EditText et_ssid = (EditText) dlg.findViewById(R.id.edit_SSID);
        final Button buttonSetSSID = (Button) dlg.findViewById(R.id.buttonSetSSID);
        final EditText et_url = (EditText) dlg.findViewById(R.id.edit_url);
        final EditText et_url_port = (EditText) dlg.findViewById(R.id.edit_urlport);
        final CheckBox checkBox_otherroute = (CheckBox) dlg.findViewById(R.id.checkBox_otherroute);
        final RelativeLayout layout_ssid = (RelativeLayout) dlg.findViewById(R.id.layout_ssid);
        final RelativeLayout layout_otherroute = (RelativeLayout) dlg.findViewById(R.id.layout_otherroute);
        final RelativeLayout layoutESPWifi = (RelativeLayout) dlg.findViewById(R.id.layout_enter_pass);
        final EditText et_espSSID = (EditText) dlg.findViewById(R.id.edit_ESPSSID);
        final EditText et_espPass = (EditText) dlg.findViewById(R.id.edit_ESPPass);
        final Button buttonSetPass = (Button) dlg.findViewById(R.id.buttonSetESPpass);
        final ProgressBar progressBarEsp = (ProgressBar) dlg.findViewById(R.id.progressBar);
        final TextView textViewStatus = (TextView) dlg.findViewById(R.id.textView_status);
        final Button buttonDefineAsStd;
        final CheckBox checkBoxSendIr;

        // One Phase per dialog, captured by the loop thread and the credential button, so each
        // sees the other's transitions.
        final Phase phase = new Phase();


        // IR controls are looked up only when the device can send IR; otherwise both stay null,
        // and every later use is guarded by the same check.
        if (isAbleToSendIr()) {
            checkBoxSendIr = (CheckBox) dlg.findViewById(R.id.checkBox_send_ir);
            buttonDefineAsStd = (Button) dlg.findViewById(R.id.button_def_as_std);
        } else {
            checkBoxSendIr = null;
            buttonDefineAsStd = null;
        }

        et_espPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The encoded result is discarded. This only checks that the text can be UTF-8 encoded
            // as the credential request will do, and marks the field with an error if that
            // encoding is unsupported.
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    URLEncoder.encode(editable.toString(), "utf-8");
                    et_espPass.setError(null);

                } catch (UnsupportedEncodingException e) {
                    et_espPass.setError("Error");
                }
            }
        });
        buttonSetPass.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                // The request runs on a new thread because Android does not allow network calls on
                // the UI thread. It acts only while the state is ESP_FOUND; a click in any other
                // phase does nothing.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (phase.state == Phase.ESP_FOUND) {
                            try {
                                setStatusText(mainActivity, textViewStatus, mainActivity.getString(R.string.Passsended), progressBarEsp, true);

                                // Both values are URL-encoded as UTF-8 so that spaces and symbols
                                // survive the query string. Example: the password "a b&c" is sent
                                // as "a+b%26c".
                                URL url = new URL("http://" + apAddress + "/setting?ssid=" + URLEncoder.encode(et_espSSID.getText().toString(), "utf-8")
                                        + "&pass=" + URLEncoder.encode(et_espPass.getText().toString(), "utf-8"));
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                // getResponseMessage is what actually sends the request. The
                                // message is only logged, so any HTTP reply moves on to
                                // START_STA_AP.
                                myApplication.logD("response= " + urlConnection.getResponseMessage());
                                urlConnection.disconnect();
                                phase.state = Phase.START_STA_AP;

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                // Every failure here restarts the search for the access point.
                                phase.state = Phase.SEARCH_AP;
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                phase.state = Phase.SEARCH_AP;
                            } catch (IOException e) {
                                e.printStackTrace();
                                phase.state = Phase.SEARCH_AP;
                            }
                        }
                    }
                };

                (new Thread(r)).start();
            }


        });
        try {


            // The field initializers build the /getip URL and a first connection object when the
            // runnable is created. If either throws, creation fails and the outer catch shows the
            // credential layout with an error text instead of starting the thread.
            Runnable ESPCheck = new Runnable() {

                final URL urlGetIp = new URL("http://" + apAddress + "/getip");
                HttpURLConnection urlConnection = (HttpURLConnection) urlGetIp.openConnection();

                @Override
                public void run() {
                    // Each run starts from the search phase, regardless of where an earlier dialog
                    // left off.
                    phase.state = Phase.SEARCH_AP;
                    final StringBuilder sb = new StringBuilder();
                    // Each pass handles the current phase once. The sleeps inside the cases set
                    // the polling rate: five seconds in the search, post-credential and reset
                    // phases, and one second while the board still returns the compared literal.
                    while (scanWIFI) {
                        switch (phase.state) {
                            case Phase.START_STA_AP:        // sollte es nicht geflappt haben zurück zum start

                                try {
                                    // Waits five seconds after the credentials were sent before
                                    // checking the connection again. If the board is still
                                    // reachable, address scanning resumes; otherwise the search
                                    // starts over.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (connectToApSsid()) {
                                    myApplication.logD("Phase START_STA_AP mit SSID verbunden");
                                    phase.state = Phase.SCAN_ESP_IP;
                                } else {
                                    myApplication.logD("Phase START_STA_AP nicht mit SSID verbunden");
                                    phase.state = Phase.SEARCH_AP;
                                }
                                break;
                            case Phase.SEARCH_AP:
                                setStatusText(mainActivity, textViewStatus, "suche AP", progressBarEsp, true);
                                // Once the board's access point is reachable, the credential
                                // fields are shown and the next pass queries /getip. Otherwise the
                                // loop sleeps five seconds and tries again.
                                if (connectToApSsid()) {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            layoutESPWifi.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    phase.state = Phase.SCAN_ESP_IP;
                                } else {


                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;

                            case Phase.SCAN_ESP_IP:

                                // The query is made only when the SSID is null, equals the board's
                                // AP name or equals the unknown-SSID text. Any other SSID means
                                // the phone is on some other network, so the search restarts.
                                if (mainActivity.getSSID() == null || mainActivity.getSSID().equals(mainActivity.getString(R.string.espAPSSID)) || mainActivity.getSSID().equals(mainActivity.getString(R.string.unknown_ssid))) {
                                    setStatusText(mainActivity, textViewStatus, "suche ESP IP", progressBarEsp, true);
                                    try {
                                        urlConnection = (HttpURLConnection) urlGetIp.openConnection();

                                        InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                                        // Only a reply message of "OK" advances. Any other reply
                                        // leaves the state unchanged, so the next pass repeats the
                                        // query without waiting.
                                        if (urlConnection.getResponseMessage().equals("OK")) {
                                            phase.state = Phase.ESP_FOUND;
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        phase.state = Phase.SEARCH_AP;
                                    }


                                } else {
                                    phase.state = Phase.SEARCH_AP;
                                }
                                break;

                            case Phase.ESP_FOUND:
                                // The progress bar is hidden here because the loop now waits for
                                // the user to submit credentials through buttonSetPass.
                                setStatusText(mainActivity, textViewStatus, mainActivity.getString(R.string.ESPfound), progressBarEsp, false);
                                try {
                                    urlConnection = (HttpURLConnection) urlGetIp.openConnection();

                                    InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                                    if (urlConnection.getResponseMessage().equals("OK")) {
                                        // The builder is cleared first so earlier polls do not
                                        // pile up. The whole body is then read one character at a
                                        // time, and this text is what later goes into the IP
                                        // field.
                                        int ch = in.read();
                                        sb.setLength(0);
                                        while (ch != -1) {
                                            sb.append((char) ch);
                                            ch = in.read();
                                        }
                                        myApplication.logD(sb.toString());
                                        // While the body equals this literal, the poll repeats
                                        // every second. A different body is written into et_ip,
                                        // whose watcher stores it as the device IP and marks the
                                        // file changed, and the state moves to ESP_LOGED_IN.
                                        if (!sb.toString().equals("0.0.0.0")) {
                                            myApplication.logD(sb.toString() + " != 0.0.0.0");
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    et_ip.setText(sb.toString());
                                                    phase.state = Phase.ESP_LOGED_IN;
                                                    textViewStatus.setText(mainActivity.getString(R.string.ESPloggedin));
                                                }
                                            });
                                        } else {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    phase.state = Phase.SEARCH_AP;
                                }

                                break;
                            case Phase.ESP_LOGED_IN:
                                // Five seconds after the address was read, a /reset request goes
                                // to the board and the credential fields are hidden again. The
                                // state stays ESP_LOGED_IN unless a failure sends it back to
                                // SEARCH_AP.
                                setStatusText(mainActivity, textViewStatus, mainActivity.getString(R.string.ESPloggedin), progressBarEsp, true);
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    URL urlReset = new URL("http://" + apAddress + "/reset");
                                    urlConnection = (HttpURLConnection) urlReset.openConnection();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    phase.state = Phase.SEARCH_AP;
                                }


                                try {
                                    // getResponseMessage sends the reset request and only its
                                    // message is logged; disconnect then releases the connection.
                                    myApplication.logD("Response after Reset = " + urlConnection.getResponseMessage());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    phase.state = Phase.SEARCH_AP;
                                }
                                urlConnection.disconnect();

                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutESPWifi.setVisibility(View.GONE);
                                    }
                                });


                                break;
                        }
                    }
                }

                // Returns true when the current SSID equals the board's AP name. When the SSID
                // equals the unknown-SSID text, it probes /getip and returns true only on an "OK"
                // reply. A null SSID, any other name or a failed probe returns false.
                private boolean connectToApSsid() {
                    myApplication.logD("connectToApSsid()");
                    if (mainActivity.getSSID() != null)
                        if (mainActivity.getSSID().equals(mainActivity.getString(R.string.espAPSSID))) {
                            return true;
                        }
                    if (mainActivity.getSSID() != null)
                        if (mainActivity.getSSID().equals(mainActivity.getString(R.string.unknown_ssid))) {
                            myApplication.logD("connectToApSsid() mit <unknown ssid>");
                            try {
                                urlConnection = (HttpURLConnection) urlGetIp.openConnection();
                                if (urlConnection.getResponseMessage().equals("OK")) {
                                    myApplication.logD("connectToApSsid() mit <unknown ssid> returns true");
                                    return true;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    return false;
                }
            };

            (new Thread(ESPCheck)).start();
        } catch (Exception e) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutESPWifi.setVisibility(View.VISIBLE);
                    textViewStatus.setText(mainActivity.getString(R.string.error));
                }
            });
            e.printStackTrace();
        }


        // The fields are filled before their text watchers are attached below. Loading the stored
        // values therefore neither marks the file changed nor runs the validation that would
        // rewrite the fields.
        et_ip.setText(ip.getIP());
        et_port.setText(String.format(Locale.GERMAN, "%d", ipPort));
        et_name.setText(name);
        // A null SSID is shown as empty text.
        if (ssid != null) et_ssid.setText(ssid);
        else et_ssid.setText("");
        et_url.setText(dnsUrl);
        et_url_port.setText(String.format(Locale.GERMAN, "%d", dnsPort));
        checkBox_otherroute.setChecked(otherRoute);
        layout_ssid.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
        layout_otherroute.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
        // The SSID at the moment the dialog opens, used for the shortcut button and for the
        // unknown-SSID permission check.
        final String actualSsid = mainActivity.getSSID();
        if (actualSsid != null) {
            // The button offers the current network as the home SSID; a click copies it into both
            // the field and ssid. Without a readable SSID the button is hidden.
            buttonSetSSID.setText(actualSsid);
            buttonSetSSID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    et_ssid.setText(buttonSetSSID.getText().toString());
                    ssid = buttonSetSSID.getText().toString();
                }
            });
        } else buttonSetSSID.setVisibility(View.GONE);


        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke updates the name, redraws the device list so the change shows at
                // once, refreshes the standard-sender button and marks the file changed.
                name = s.toString();
                mainActivity.fillNetworkDeviceList(list_netDevices);
                if (isAbleToSendIr()) enableStdButton(mainActivity, buttonDefineAsStd);
                mainActivity.myApp.file_changed = true;

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // Empty text falls back to port 80; otherwise the text is parsed as the port.
                if (s == null || String.valueOf(s).equals("")) ipPort = 80;
                else ipPort = Integer.parseInt(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_ip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // A valid address is stored and the error cleared. Any other text passes null to
                // setIP and shows an error, so partly typed text is never stored as the IP.
                if (IP.isIP(s.toString())) {
                    ip.setIP(s.toString());
                    et_ip.setError(null);
                } else {
                    ip.setIP(null);
                    et_ip.setError(mainActivity.getString(R.string.noValidIP));
                }
                mainActivity.fillNetworkDeviceList(list_netDevices);
                if (isAbleToSendIr()) enableStdButton(mainActivity, buttonDefineAsStd);
                mainActivity.myApp.file_changed = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_ssid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // Stored exactly as typed, the empty string included.
                ssid = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                if (!URLUtil.isValidUrl(s.toString()) || !s.toString().startsWith("http://") || s.toString().length() <= 7 || s.toString().substring(7).contains("/")) {
                    et_url.setError(mainActivity.getString(R.string.noValidUrl));
                    dnsUrl = null;
                } else {
                    dnsUrl = s.toString().toLowerCase();
                    et_url.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        et_url_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // Same rule as the local port: empty text means 80.
                if (s == null || String.valueOf(s).equals("")) dnsPort = 80;
                else dnsPort = Integer.parseInt(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (isAbleToSendIr()) {
            checkBoxSendIr.setChecked(sendAllIR);
            checkBoxSendIr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // mainActivity.resetSendAllIr is called before this device's flag is stored.
                    // Unchecking also sets the global IR sender to null and saves that.
                    mainActivity.resetSendAllIr();
                    sendAllIR = b;
                    mainActivity.fillNetworkDeviceList(list_netDevices);
                    mainActivity.myApp.file_changed = true;
                    if (!b) {
                        mainActivity.globalIrSenderDevice = null;
                        mainActivity.saveGlobalIrSender();
                    }
                    enableStdButton(mainActivity, buttonDefineAsStd);
                }
            });

            enableStdButton(mainActivity, buttonDefineAsStd);
            // listenr für "define-as-std-button
            buttonDefineAsStd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After this device becomes the standard sender, the button is disabled and
                    // the list redrawn.
                    defineThisAsIrStandard(mainActivity);
                    buttonDefineAsStd.setEnabled(false);
                    mainActivity.fillNetworkDeviceList(list_netDevices);
                }
            });
        }


        // Turning the external route on shows its SSID and URL sections. If the SSID read at
        // opening is the literal "<unknown ssid>", the SSID button is handed to
        // mainActivity.getLocalePermission; this check compares the literal, while the loop
        // compares the string resource.
        checkBox_otherroute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                otherRoute = b;
                layout_ssid.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
                layout_otherroute.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
                if (otherRoute && (actualSsid != null)) {
                    if (actualSsid.equals("<unknown ssid>")) {
                        myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
                        mainActivity.getLocalePermission(buttonSetSSID);

                    }
                }

            }


        });


        dlg.show();
        // Same check as in the checkbox handler, run once after showing the dialog for a device
        // that already uses the external route.
        if (otherRoute) {
            if (actualSsid != null) {
                if (actualSsid.equals("<unknown ssid>")) {
                    myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
                    mainActivity.getLocalePermission(buttonSetSSID);

                }
            }
        }
        // Dismissal stops the setup loop, which ends after finishing its current pass, including
        // any sleep within it.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                scanWIFI = false;

            }
        });
    }

    @Override
    public void sendIR(IrdaServiceThreat servicethread, String command) {
        sendHttpRequest(servicethread, getIRHttpRequestParam(command));

    }


    @Override
    public String getIRHttpRequestParam(String command) {
        return ("ir?code=" + command);
    }

    @Override
    public void defineThisAsIrStandard(MainActivity mainActivity) {
        // Stores a new Esp8266 copied from this one, with sendAllIR false, and saves it through
        // mainActivity.
        mainActivity.globalIrSenderDevice = new Esp8266(this);
        mainActivity.saveGlobalIrSender();
    }

    @Override
    boolean isAbleToSendRf() {
        // Reported unconditionally; there is no per-device setting.
        return true;
    }

    @Override
    boolean isAbleToSendIr() {
        // Also unconditional, so every IR control in showEditDeviceDialog is always set up for
        // this type.
        return true;
    }

    @Override
    public int getDeviceTypeId() {
        return NET_DEV_ESP8266;
    }

    @Override
    public boolean isBusy() {
        // Always reports idle.
        return false;
    }
}
