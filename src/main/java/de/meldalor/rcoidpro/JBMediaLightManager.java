/*
 * Represents a network light controller that is driven over HTTP, and lets the user pick its
 * commands and edit its connection settings. generateParam opens a list dialog at once, then
 * downloads config.xml on a worker thread. It turns every scene and filtered command element into
 * a row, and a click copies the row's values into four caller-supplied views. showEditDeviceDialog
 * binds edit fields to the inherited connection state and writes each keystroke straight back,
 * setting file_changed. getHttpRequestURL uses that state to build command URLs. isBusy compares
 * the last send time plus lastSendZeitbedarf with the clock. Subclasses supply sendIR.
 */
package de.meldalor.rcoidpro;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Abstract because sendIR has no body here; buttonDefineAsStd copies this object into a
 * JBMediaLightManagerPro or JBMediaLightManagerAir depending on getDeviceTypeId.
 */
abstract class JBMediaLightManager extends NetworkDevice {
    /**
     * Timestamp in milliseconds that isBusy adds lastSendZeitbedarf to and compares with
     * System.currentTimeMillis.
     */
    long lastSendTimeMillis;
    /**
     * Milliseconds added to lastSendTimeMillis in isBusy, so with 10000 and 300 the device reports
     * busy until the clock reaches 10300.
     */
    int lastSendZeitbedarf;

    /**
     * Default display name; the edit dialog pre-fills et_name from it, and the name watcher
     * overwrites it on every keystroke.
     */
    JBMediaLightManager() {
        name = "JBMedia Light Manager";
    }

    /**
     * Walks the direct children of value and returns the first TEXT_NODE's content, so
     * <name>LED</name> yields "LED". A null node, a node without children, or a node with only
     * element children yields "". Because the result is never null, callers can call startsWith,
     * equals and switch on it without checks.
     */
    private String getTextNodeValue(Node value) {
        if (value != null) {
            if (value.hasChildNodes()) {
                Node child = value.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return "";
    }								// end of getTextNodeValue ( -------------------------------------------------------

    /**
     * Shows the dialog with its progress bar running, then fetches and parses config.xml on a new
     * thread. The list is handed to the UI thread through runOnUiThread. If the builder, the
     * download or the parse fails, the thread returns early, so the dialog stays open with the
     * spinner visible and no list.
     */
    @Override
    void generateParam(Context context, final EditText etNetDevParam, final TextView etNetDevLine1, final TextView etNetDevLine2, final TextView etNetDevLine3) {
        final Dialog dlg = new Dialog(context);

        dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.hdpi_symbol_device_network);
        dlg.setContentView(R.layout.dlg_just_a_list);
        dlg.setTitle(R.string.action);

        final ListView listView = (ListView) dlg.findViewById(R.id.listView1);
        final ProgressBar progressBar = (ProgressBar) dlg.findViewById(R.id.progressBar);
        // The bar stays visible until the UI-thread runnable installs the adapter, which is the
        // only place it is hidden.
        progressBar.setVisibility(View.VISIBLE);

        // Network access and XML parsing run off the main thread, since Android does not allow
        // network I/O on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                Document doc;
                final ArrayList<HashMap<String, Object>> myList = new ArrayList<HashMap<String, Object>>();

                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    if (!otherRoute || ((MainActivity) context).irdaServiceThreat.isInWiFi(ssid)) {
                        doc = builder.parse(new URL("http://" + ip.getIP() + ":" + Integer.toString(ipPort) + "/config.xml").openStream());
                    } else {
                        doc = builder.parse(new URL(dnsUrl + ":" + Integer.toString(dnsPort) + "/config.xml").openStream());
                    }
                } catch (SAXException | IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Light Scene Zeugs rausfischen
                NodeList scenes = doc.getElementsByTagName("scene");
                // Scene rows come first in the list because this loop fills myList before any
                // command is read. Every scene element anywhere in the document becomes one row.
                for (int i = 0; i < scenes.getLength(); i++) {
                    Node scene = scenes.item(i);
                    // getElementsByTagName returns only Element nodes, so this cast holds for
                    // every item.
                    Element sceneElement = (Element) scene;
                    // getElementsByTagName searches all descendants, so item(0) is the first param
                    // in document order. When there is none, item(0) is null and getTextNodeValue
                    // turns it into "".
                    NodeList ir_params = sceneElement.getElementsByTagName("param");

                    // sollte nicht oefter als 1x vorkommen, deswegen item(0)
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    String param = getTextNodeValue(ir_params.item(0));
                    item.put("param", param);
                    item.put("line2", getTextNodeValue(sceneElement.getElementsByTagName("name").item(0)));

                    // Builds the first line from the param prefix: "key=3" gives "Scene 3" and
                    // "scene=7" gives "Scene 7". Any other prefix leaves the row without a line1
                    // entry, so the click handler later reads null for it.
                    if (param.startsWith("key=")) {
                        item.put("line1", "Scene " + param.substring(4));
                    } else if (param.startsWith("scene=")) {
                        item.put("line1", "Scene " + param.substring(6));
                    }
                    // Scenes always get the scene icon and an empty third line, and are added
                    // without any filter.
                    item.put("icon", R.drawable.netdevicescene);
                    item.put("line3", "");
                    myList.add(item);
                }

                // Command rows pass through the IR and HTTP filters below, so not every command
                // element becomes a row.
                NodeList commands = doc.getElementsByTagName("command");
                for (int i = 0; i < commands.getLength(); i++) {
                    Node command = commands.item(i);
                    Element commandElement = (Element) command;
                    NodeList ir_params = commandElement.getElementsByTagName("param");

                    // sollte nicht oefter als 1x vorkommen, deswegen item(0)
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    String param = getTextNodeValue(ir_params.item(0));
                    item.put("param", param);

                    // die 4 Parent-Elemente der Zone holen und aus diesem den
                    // Zonennamen rauszerren
                    try {
                        // Takes the first zonename under the great-great-grandparent. A missing
                        // ancestor throws NullPointerException, and reaching the Document node
                        // throws ClassCastException; both fall back to "Zone 1". An ancestor
                        // without zonename gives "" instead.
                        item.put("line1", getTextNodeValue(((Element) commandElement.getParentNode().getParentNode().getParentNode().getParentNode()).getElementsByTagName("zonename").item(0)));
                    } catch (Exception e) {
                        // keine Zone gefunden
                        item.put("line1", "Zone 1");
                    }

                    // die 2 parent-Elemente holen und darin <name>LED</name>
                    // auslesen
                    item.put("line2", getTextNodeValue(((Element) commandElement.getParentNode().getParentNode()).getElementsByTagName("name").item(0)));

                    // name comes from the command's own first name element, type from the first
                    // type element under its grandparent. Both are "" when absent, which falls
                    // through the switch below without an icon.
                    String name = getTextNodeValue(commandElement.getElementsByTagName("name").item(0));
                    String type = getTextNodeValue(((Element) commandElement.getParentNode().getParentNode()).getElementsByTagName("type").item(0));

                    item.put("line3", name);
                    // Picks the icon from the exact command name, so only the listed labels such
                    // as "50%" match; "55%" leaves the row without an icon. An "on" command whose
                    // type is "http" instead gets the network symbol and the third line "HTTP".
                    switch (name) {
                        case "off":
                            item.put("icon", R.drawable.netdevoff);
                            break;
                        case "on":
                            // HTTP-Befehle bekommen ein eigenes Symbol
                            if (type.equals("http")) {
                                item.put("icon", R.drawable.gfx_symbol_device_network);
                                item.put("line3", "HTTP");
                            } else {
                                item.put("icon", R.drawable.netdevon);
                            }
                            break;
                        case "dimup":
                            item.put("icon",
                                    R.drawable.netdevicedimup);
                            break;
                        case "dimdown":
                            item.put("icon",
                                    R.drawable.netdevicedimdown);
                            break;
                        case "0%":
                            item.put("icon",
                                    R.drawable.netdevices0percent);
                            break;
                        case "6%":
                            item.put("icon",
                                    R.drawable.netdevices6percent);
                            break;
                        case "12%":
                            item.put("icon",
                                    R.drawable.netdevices12percent);
                            break;
                        case "18%":
                            item.put("icon",
                                    R.drawable.netdevices18percent);
                            break;
                        case "25%":
                            item.put("icon",
                                    R.drawable.netdevices25percent);
                            break;
                        case "31%":
                            item.put("icon",
                                    R.drawable.netdevices31percent);
                            break;
                        case "37%":
                            item.put("icon",
                                    R.drawable.netdevices37percent);
                            break;
                        case "43%":
                            item.put("icon",
                                    R.drawable.netdevices43percent);
                            break;
                        case "50%":
                            item.put("icon",
                                    R.drawable.netdevices50percent);
                            break;
                        case "56%":
                            item.put("icon",
                                    R.drawable.netdevices56percent);
                            break;
                        case "62%":
                            item.put("icon",
                                    R.drawable.netdevices62percent);
                            break;
                        case "68%":
                            item.put("icon",
                                    R.drawable.netdevices68percent);
                            break;
                        case "75%":
                            item.put("icon",
                                    R.drawable.netdevices75percent);
                            break;
                        case "81%":
                            item.put("icon",
                                    R.drawable.netdevices81percent);
                            break;
                        case "87%":
                            item.put("icon",
                                    R.drawable.netdevices87percent);
                            break;
                        case "93%":
                            item.put("icon",
                                    R.drawable.netdevices93percent);
                            break;
                        case "100%":
                            item.put("icon",
                                    R.drawable.netdevices100percent);
                            break;
                        case "toggle":
                            item.put("icon",
                                    R.drawable.netdevtoggle);
                            break;
                    }

                    // jetzt die 2 parent-Elemente wieder holen und schauen, was
                    // drin steht
                    if (param.contains("&ir=") || param.contains(",ir,")) {
                        // IR-Befehle ausser off und toggle uebernehmen
                        if (!name.equals("off") && !name.equals("toggle")) {
                            // A param containing "&ir=" or ",ir," marks an infrared command. These
                            // rows are relabelled "Infrared" with the IR icon, replacing whatever
                            // the switch set, while IR off and toggle commands are dropped.
                            item.put("line3", "Infrared");
                            item.put("icon", R.drawable.netdeviceir);
                            myList.add(item);
                        }
                    } else {
                        // Non-IR rows are skipped when they are HTTP off or toggle commands, which
                        // are only logged, when type equals "infared", or when param is exactly
                        // "cmd=toggle". An HTTP "on" row with any other param is kept.
                        if (!(type.equals("http") && (name.equals("toggle") || name.equals("off")))) {
                            if (!type.equals("infared") && !param.equals("cmd=toggle")) {
                                myList.add(item);
                            }
                        } else {
                            myApplication.logD("HTTP off und toggle werden ignoriert");
                        }
                    }
                }
                // Maps the four row keys, in order, to the four view IDs of the row layout; icon
                // holds an int drawable ID. myList is not changed after this point, so the UI
                // thread can read it.
                final SimpleAdapter adapter = new SimpleAdapter(context, myList, R.layout.list_item_icon_text, new String[]{"line1", "line2", "line3", "icon"}, new int[]{R.id.line1, R.id.line2, R.id.line3, R.id.icon});

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // Restores the scroll position stored in myApp from the previous pick,
                            // so reopening the dialog shows the same part of the list.
                            listView.setAdapter(adapter);
                            listView.setSelectionFromTop(((MainActivity) context).myApp.lvNetIndex, ((MainActivity) context).myApp.lvNetTop);
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // position indexes myList directly because the adapter rows
                                    // are myList in the same order, with no header rows.
                                    HashMap<String, Object> item = myList.get(position);
                                    // Copies the chosen row into the caller's views; a scene with
                                    // an unknown param prefix passes null as line1.
                                    etNetDevParam.setText((String) item.get("param"));
                                    etNetDevLine1.setText((String) item.get("line1"));
                                    etNetDevLine2.setText((String) item.get("line2"));
                                    etNetDevLine3.setText((String) item.get("line3"));
                                    // Scrollposition merken
                                    ((MainActivity) context).myApp.lvNetIndex = listView.getFirstVisiblePosition();
                                    // The first visible child's top offset in pixels is saved
                                    // together with its index. An empty list has no child, which
                                    // gives 0.
                                    View v = listView.getChildAt(0);
                                    ((MainActivity) context).myApp.lvNetTop = (v == null) ? 0 : v.getTop();
                                    // Dismissed only after the scroll position is stored, since
                                    // the stored values are read from listView.
                                    dlg.dismiss();
                                }
                            });

                            // Hidden only on success; an early return in the worker thread leaves
                            // the bar running.
                            progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();

        // Runs right after the thread is started, so the dialog normally appears before the list
        // is loaded and shows the spinner.
        dlg.show();
    }

    /**
     * There is no OK or Cancel step: each watcher and checkbox writes straight into the device
     * fields and sets file_changed. Edits to name and ip also refresh the device list and re-check
     * the standard-sender button.
     */
    @Override
    public void showEditDeviceDialog(final MainActivity mainActivity, final ListView list_netDevices) {
        final EditText et_ip, et_ipport, et_name, et_SSID, et_url, et_urlPort;
        final Button buttonSetSSID, buttonDefineAsStd;
        final CheckBox checkBoxIsOtherRoute, checkBoxSendIr;
        final RelativeLayout layoutSSID, layoutOtherroute;
        final Dialog dlg = new Dialog(mainActivity);

        dlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dlg.setContentView(R.layout.dlg_edit_net_device_ir);
        dlg.setTitle(R.string.network_devices);

        et_ip = (EditText) dlg.findViewById(R.id.edit_ip);
        et_ipport = (EditText) dlg.findViewById(R.id.edit_ipport);
        et_name = (EditText) dlg.findViewById(R.id.edit_name);
        et_SSID = (EditText) dlg.findViewById(R.id.edit_SSID);
        buttonSetSSID = (Button) dlg.findViewById(R.id.buttonSetSSID);
        et_url = (EditText) dlg.findViewById(R.id.edit_url);
        et_urlPort = (EditText) dlg.findViewById(R.id.edit_urlport);
        checkBoxIsOtherRoute = (CheckBox) dlg.findViewById(R.id.checkBox_otherroute);
        layoutSSID = (RelativeLayout) dlg.findViewById(R.id.layout_ssid);
        layoutOtherroute = (RelativeLayout) dlg.findViewById(R.id.layout_otherroute);
        checkBoxSendIr = (CheckBox) dlg.findViewById(R.id.checkBox_send_ir);
        buttonDefineAsStd = (Button) dlg.findViewById(R.id.button_def_as_std);

        // Fields are filled before any watcher is attached, so pre-filling does not fire the
        // watchers or mark the file as changed.
        et_ip.setText(ip.getIP());
        // %d without a grouping flag prints plain digits, so 8080 shows as "8080".
        et_ipport.setText(String.format(Locale.GERMAN, "%d", ipPort));
        et_name.setText(name);
        // A null ssid is shown as an empty field.
        if (ssid != null) {
            et_SSID.setText(ssid);
        } else {
            et_SSID.setText("");
        }
        et_url.setText(dnsUrl);
        et_urlPort.setText(String.format(Locale.GERMAN, "%d", dnsPort));
        checkBoxIsOtherRoute.setChecked(otherRoute);
        // The SSID and remote URL rows only matter for the alternate route, so they are shown only
        // while otherRoute is set.
        layoutSSID.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
        layoutOtherroute.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
        // The current network name from mainActivity.getSSID labels a shortcut button that copies
        // it into the SSID field; with no name the button is hidden.
        final String actualSsid = mainActivity.getSSID();
        if (actualSsid != null) {
            buttonSetSSID.setText(actualSsid);
            buttonSetSSID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et_SSID.setText(buttonSetSSID.getText().toString());
                    // et_SSID.setText above already fires the SSID watcher, which also sets ssid
                    // and file_changed.
                    ssid = buttonSetSSID.getText().toString();
                }
            });
        } else {
            buttonSetSSID.setVisibility(View.GONE);
        }
        // Refreshes the device list so the new name shows at once, and re-checks the button
        // because enableStdButton compares names.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                name = s.toString();
                mainActivity.fillNetworkDeviceList(list_netDevices);
                enableStdButton(mainActivity, buttonDefineAsStd);
                mainActivity.myApp.file_changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_ipport.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // An empty field falls back to port 80.
                if ((s == null) || s.toString().equals("")) {
                    ipPort = 80;
                } else {
                    ipPort = Integer.parseInt(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_ip.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // An invalid address stores null in ip and shows an error. enableStdButton then
                // finds no IP match, since it requires a non-null global IP equal to this one.
                if (IP.isIP(s.toString())) {
                    ip.setIP(s.toString());
                    et_ip.setError(null);
                } else {
                    ip.setIP(null);
                    et_ip.setError(mainActivity.getString(R.string.noValidIP));
                }

                mainActivity.fillNetworkDeviceList(list_netDevices);
                enableStdButton(mainActivity, buttonDefineAsStd);
                mainActivity.myApp.file_changed = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_SSID.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // Stored as typed, so clearing the field leaves an empty string rather than null.
                ssid = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_url.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                if (URLUtil.isValidUrl(s.toString()) && s.toString().startsWith("http://") && s.toString().length() > 7 && (!s.toString().substring(7).contains("/"))) {
                    dnsUrl = s.toString().toLowerCase();
                    et_url.setError(null);
                } else {
                    et_url.setError(mainActivity.getString(R.string.noValidUrl));
                    dnsUrl = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_urlPort.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mainActivity.myApp.file_changed = true;
                // Same rule as the local port: an empty field means port 80.
                if ((s == null) || s.toString().equals("")) {
                    dnsPort = 80;
                } else {
                    dnsPort = Integer.parseInt(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Set before the listener is attached, so the initial value does not trigger
        // resetSendAllIr or a save.
        checkBoxSendIr.setChecked(sendAllIR);
        checkBoxSendIr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                /*
                 * entweder einen Global Ir Sender löschen oder dieses Dingen
                 * setzen
                 */
                mainActivity.resetSendAllIr();
                // resetSendAllIr is called before this device's flag takes the new value, so
                // whatever it changes happens first.
                sendAllIR = isChecked;
                mainActivity.fillNetworkDeviceList(list_netDevices);
                mainActivity.myApp.file_changed = true;
                // Turning the option off also clears and saves the global IR sender.
                if (!isChecked) {
                    mainActivity.globalIrSenderDevice = null;
                    mainActivity.saveGlobalIrSender();
                }
                enableStdButton(mainActivity, buttonDefineAsStd);
            }
        });

        // Sets the button's initial state from sendAllIR and the current global sender.
        enableStdButton(mainActivity, buttonDefineAsStd);

        buttonDefineAsStd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores a copy of this device as the global IR sender in the subclass matching
                // its type ID. Any other type stores nothing but still disables the button and
                // refreshes the list.
                switch (getDeviceTypeId()) {
                    case NET_DEV_JBMLMPRO:
                        mainActivity.globalIrSenderDevice = new JBMediaLightManagerPro(JBMediaLightManager.this);
                        mainActivity.saveGlobalIrSender();
                        break;
                    case NET_DEV_JBMLMAIR:
                        mainActivity.globalIrSenderDevice = new JBMediaLightManagerAir(JBMediaLightManager.this);
                        mainActivity.saveGlobalIrSender();
                        break;
                }
                // Disabled at once, because the new global sender now matches this device's id, IP
                // and name.
                buttonDefineAsStd.setEnabled(false);
                mainActivity.fillNetworkDeviceList(list_netDevices);
            }
        });

        checkBoxIsOtherRoute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                otherRoute = isChecked;
                layoutSSID.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
                layoutOtherroute.setVisibility(otherRoute ? View.VISIBLE : View.GONE);
                // When the alternate route is switched on and the reported SSID is the literal
                // "<unknown ssid>", getLocalePermission is called with the SSID button.
                if ((otherRoute) && (actualSsid != null) && (actualSsid.equals("<unknown ssid>"))) {
                    myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
                    mainActivity.getLocalePermission(buttonSetSSID);
                }
            }


        });

        dlg.show();
        // Repeats the check after showing the dialog, so it also fires when the dialog opens with
        // the alternate route already on.
        if ((otherRoute) && (actualSsid != null) && (actualSsid.equals("<unknown ssid>"))) {
            myApplication.logD("(actualSsid.equals(\"<unknown ssid>\")");
            mainActivity.getLocalePermission(buttonSetSSID);
        }
    }

    /**
     * The button is enabled only when sendAllIR is set and the global sender is not already this
     * device. It counts as this device when id is equal, its IP is non-null and equal, and name is
     * equal. Renaming this device after defining it as the standard therefore enables the button
     * again.
     */
    @Override
    void enableStdButton(MainActivity mainActivity, Button buttonDefineAsStd) {
        if (sendAllIR) {
            if ((mainActivity.globalIrSenderDevice != null) && (mainActivity.globalIrSenderDevice.id == id) && (mainActivity.globalIrSenderDevice.ip.getIP() != null) && (mainActivity.globalIrSenderDevice.ip.getIP().equals(ip.getIP())) && (mainActivity.globalIrSenderDevice.name.equals(name))) {
                buttonDefineAsStd.setEnabled(false);
            } else {
                buttonDefineAsStd.setEnabled(true);
            }
        } else {
            buttonDefineAsStd.setEnabled(false);
        }
    }

    @Override
    String getHttpRequestURL(String params, boolean isHomeWifi) {
        // The path name is appended after the port, so with ipPort 80 and params "cmd=on" the
        // local URL ends in ":80/control?cmd=on".
        String suffix = "control";
        // The remote address is used only when the phone is not on the home WiFi, the alternate
        // route is on, and dnsUrl passes URLUtil.isValidUrl. isValidUrl returns false for null, so
        // a rejected URL falls back to the local address.
        if ((isHomeWifi) || (!otherRoute) || (!URLUtil.isValidUrl(dnsUrl))) {
            return "http://" + ip.getIP() + ":" + Integer.toString(ipPort) + "/" + suffix + "?" + params;
        } else {
            return dnsUrl + ":" + Integer.toString(dnsPort) + "/" + suffix + "?" + params;
        }
    }

    /**
     * Left to subclasses; this class only builds URLs and tracks the busy window.
     */
    @Override
    public abstract void sendIR(IrdaServiceThreat irdaServiceThreat, String irString);

    @Override
    boolean isAbleToSendIr() {
        // Every instance of this type reports that it can send IR.
        return true;
    }

    @Override
    public boolean isBusy() {
        // Strictly greater, so with 10000 plus 300 the device is busy at 10299 and free at 10300.
        return (lastSendTimeMillis + lastSendZeitbedarf) > System.currentTimeMillis();
    }
}
