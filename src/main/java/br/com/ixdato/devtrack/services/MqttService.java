/*
 * Runs a bound service around an asynchronous Paho MQTT client that talks to scanner devices.
 * Callers bind, get a ServiceBinder, and call connect with broker URL, credentials and topics; on
 * success the client subscribes to each topic, and each successful subscription restarts a
 * repeating ten-second timer. Incoming messages are routed by topic segment: "$online" messages
 * update an in-memory list of scanner statuses that the timer rebroadcasts, and the other kinds
 * are forwarded at once. Results, state changes and errors reach the app only as
 * LocalBroadcastManager intents. The state field is written from the client's callback threads as
 * well as from binder calls.
 */
package br.com.ixdato.devtrack.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.ixdato.devtrack.models.ScannerStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service implements MqttCallback {

    public static final String ACTION_MQTT_STATE_CHANGED =
            "br.com.ixdato.devtrack.ACTION_MQTT_STATE_CHANGED";
    public static final String ACTION_SCANNER_STATUS =
            "br.com.ixdato.devtrack.ACTION_SCANNER_STATUS";
    public static final String ACTION_SCANNER_OPERATION =
            "br.com.ixdato.devtrack.ACTION_SCANNER_OPERATION";
    public static final String ACTION_SEEN_TAG =
            "br.com.ixdato.devtrack.ACTION_SEEN_TAG";
    public static final String ACTION_SEEN_WIFI =
            "br.com.ixdato.devtrack.ACTION_SEEN_WIFI";
    public static final String ACTION_ERROR =
            "br.com.ixdato.devtrack.ACTION_ERROR";

    /**
     * Every broadcast uses this one extra key, but the value type depends on the action: an int
     * state, a ScannerStatus list, an error String, a "topic/payload" String, or a raw payload
     * byte array.
     */
    public static final String SCANNER_STATUS_EXTRA =
            "br.com.ixdato.devtrack.SCANNER_STATUS_EXTRA";

    /**
     * The state field moves through these codes: DISCONNECT marks a disconnect under way, and
     * ERROR follows any failed connect, subscribe, unsubscribe or disconnect.
     */
    public final static int DISCONNECTED = 0;
    public final static int CONNECTED = 1;
    public final static int SUBSCRIBED = 2;
    public final static int DISCONNECT = 3;
    public final static int ERROR = 4;

    /**
     * QoS 0 is MQTT's at-most-once delivery.
     */
    private final static int DEFAULT_QOS = 0;

    /**
     * These are matched against the fourth topic segment in messageArrived and appended to
     * per-scanner topics in the binder.
     */
    private final static String ENABLE = "enable";
    private final static String REPORT_DATA = "report_data";
    private final static String DATA = "data";

    /**
     * The same value is used as the countdown length and the tick interval, so onFinish fires once
     * every ten seconds.
     */
    private final static Long BROADCAST_INTERVAL = 10000L;
    private CountDownTimer timer;

    /**
     * Package-visible and written from Paho callback threads.
     */
    int state;
    /**
     * With a clean session the broker keeps no subscriptions from earlier sessions.
     */
    boolean cleanSession = true;
    private boolean quietMode = false;
    private int qos = DEFAULT_QOS;
    private String brokerUrl;
    private String clientId;
    private String password;
    private String userName;
    private MqttAsyncClient client;
    private MqttConnectOptions conOpt;
    /**
     * Each action listener calls notifyAll on this lock when its action completes.
     */
    private final Object waiter = new Object();
    private List<String> subscriptions;
    /**
     * One entry per scanner ID; it is replaced with an empty list when a disconnect succeeds.
     */
    private ArrayList<ScannerStatus> scannerStatuses;

    {
        state = DISCONNECTED;
        brokerUrl = null;
        password = null;
        userName = null;
        scannerStatuses = new ArrayList<>();
    }

    public class ServiceBinder extends Binder {
        /**
         * A true result means only that the connect was issued or a client was already connected;
         * the outcome arrives later as ACTION_MQTT_STATE_CHANGED or ACTION_ERROR. When a connected
         * client exists, the new URL, credentials and topics are ignored.
         */
        public boolean connect(String url, String pwd, String usr, List<String> subs) {
            boolean result = true;

            // Only a client still connected skips setup, whatever the state field says; otherwise a
            // new client ID, options and client are built.
            if (client == null || !client.isConnected()) {
                brokerUrl = url;
                password = pwd;
                userName = usr;
                subscriptions = subs;
                clientId = MqttClient.generateClientId();

                if (!createClient()) {
                    result = false;
                } else {
                    try {
                        connectToMqtt();
                    } catch (Throwable t) {
                        // Like every error path here, it broadcasts the cause's message when it is
                        // non-empty and otherwise the exception's toString.
                        if (t.getCause() != null && t.getCause().getMessage() != null && !t.getCause().getMessage().isEmpty()) {
                            broadcastError(t.getCause().getMessage());
                        } else {
                            broadcastError(t.toString());
                        }
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Goes by the state field, not the client, so any state other than DISCONNECTED, including
         * ERROR or a disconnect already under way, starts a disconnect.
         */
        public void disconnect() {
            if (state != DISCONNECTED) {
                disconnectFromMqtt();
            }
        }

        public int getState() {
            // Reads the live client rather than the state field, so SUBSCRIBED, DISCONNECT and
            // ERROR are never returned from here.
            return client != null && client.isConnected() ? CONNECTED : DISCONNECTED;
        }

        public void unsubscribeScannerMessages(String macAddress) {
            // The MAC is lowercased into the topic; for example, "AA:BB" gives
            // "d/aa:bb/7004/enable". These four topics mirror those in
            // subscribeForScannerMessages.
            unsubscribe("d/" + macAddress.toLowerCase() + "/7004/" + ENABLE);
            unsubscribe("d/" + macAddress.toLowerCase() + "/7005/" + ENABLE);
            unsubscribe("d/" + macAddress.toLowerCase() + "/7004/" + DATA);
            unsubscribe("d/" + macAddress.toLowerCase() + "/7005/" + REPORT_DATA);
        }

        public void subscribeForScannerMessages(String macAddress) {
            subscribe("d/" + macAddress.toLowerCase() + "/7004/" + ENABLE);
            subscribe("d/" + macAddress.toLowerCase() + "/7005/" + ENABLE);
            subscribe("d/" + macAddress.toLowerCase() + "/7004/" + DATA);
            subscribe("d/" + macAddress.toLowerCase() + "/7005/" + REPORT_DATA);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The timer is created here but first started only by a successful subscription.
        timer = new CountDownTimer(BROADCAST_INTERVAL, BROADCAST_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Nothing is sent until at least one "$online" message has been stored.
                if (scannerStatuses != null && scannerStatuses.size() > 0) {
                    broadcastScannerStatus(scannerStatuses);
                }

                // Restarting from onFinish makes the countdown repeat until onDestroy cancels it.
                timer.start();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Disconnects only a client that is still connected.
        if (client != null && client.isConnected()) {
            disconnectFromMqtt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; the work is done through
        // binding.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns once the connect is issued; Paho calls conListener later on its own thread.
     */
    private void connectToMqtt() throws Throwable {
        log("Connecting to " + brokerUrl + " with client ID " + client.getClientId());

        IMqttActionListener conListener = new IMqttActionListener() {
            public void onSuccess(IMqttToken asyncActionToken) {
                state = CONNECTED;
                broadcastStateChanged(state);

                // Each subscribe is asynchronous too, so the state moves on to SUBSCRIBED as
                // subscriptions complete.
                for (String subscription : subscriptions) {
                    subscribe(subscription);
                }

                carryOn();
            }

            // The state becomes ERROR without a state-change broadcast; only ACTION_ERROR goes
            // out.
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                state = ERROR;
                log("connect failed" + exception);
                if (exception.getCause() != null && exception.getCause().getMessage() != null && !exception.getCause().getMessage().isEmpty()) {
                    broadcastError(exception.getCause().getMessage());
                } else {
                    broadcastError(exception.toString());
                }
            }

            private void carryOn() {
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }
        };

        try {
            client.connect(conOpt, "Connect and listen for scanners", conListener);
        } catch (MqttException e) {
            state = ERROR;
            if (e.getCause() != null && e.getCause().getMessage() != null && !e.getCause().getMessage().isEmpty()) {
                broadcastError(e.getCause().getMessage());
            } else {
                broadcastError(e.toString());
            }
        }
    }

    /**
     * Needs createClient to have run, since it uses the client field directly.
     */
    public void subscribe(String subscription) {
        IMqttActionListener subListener = new IMqttActionListener() {
            public void onSuccess(IMqttToken asyncActionToken) {
                log("Subscribe Completed");
                // A single successful subscription sets SUBSCRIBED, even if others fail.
                state = SUBSCRIBED;
                carryOn();

                // Restarts the countdown on every successful subscription; start alone would add
                // a second countdown beside the running one.
                timer.cancel();
                timer.start();
            }

            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                state = ERROR;
                log("Subscribe failed" + exception);
                if (exception.getCause() != null && exception.getCause().getMessage() != null && !exception.getCause().getMessage().isEmpty()) {
                    broadcastError(exception.getCause().getMessage());
                } else {
                    broadcastError(exception.toString());
                }
            }

            private void carryOn() {
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }
        };

        try {
            client.subscribe(subscription, qos, "Subscribe context", subListener);
        } catch (MqttException e) {
            state = ERROR;
            if (e.getCause() != null && e.getCause().getMessage() != null && !e.getCause().getMessage().isEmpty()) {
                broadcastError(e.getCause().getMessage());
            } else {
                broadcastError(e.toString());
            }
        }
    }

    /**
     * A successful unsubscribe leaves the state field unchanged.
     */
    private void unsubscribe(String subscription) {
        IMqttActionListener unsubListener = new IMqttActionListener() {
            public void onSuccess(IMqttToken asyncActionToken) {
                log("Removed Subscription");
                carryOn();
            }

            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                state = ERROR;
                log("Unsubscribe failed" + exception);
                if (exception.getCause() != null && exception.getCause().getMessage() != null && !exception.getCause().getMessage().isEmpty()) {
                    broadcastError(exception.getCause().getMessage());
                } else {
                    broadcastError(exception.toString());
                }
            }

            private void carryOn() {
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }
        };

        try {
            client.unsubscribe(subscription, "Unsubscribe context", unsubListener);
        } catch (MqttException e) {
            state = ERROR;
            if (e.getCause() != null && e.getCause().getMessage() != null && !e.getCause().getMessage().isEmpty()) {
                broadcastError(e.getCause().getMessage());
            } else {
                broadcastError(e.toString());
            }
        }
    }

    void log(String message) {
        if (!quietMode) {
            Log.d("MQTT", message);
        }
    }

    /**
     * Rebuilds both the options and the client on every call. The null persistence argument makes
     * Paho keep no message store.
     */
    private boolean createClient() {
        boolean result = true;

        try {
            conOpt = new MqttConnectOptions();
            conOpt.setCleanSession(cleanSession);
            // Credentials are set only when given, so a null password or user name sends none to
            // the broker.
            if (password != null) {
                conOpt.setPassword(this.password.toCharArray());
            }
            if (userName != null) {
                conOpt.setUserName(this.userName);
            }

            client = new MqttAsyncClient(brokerUrl, clientId, null);
            // Routes connectionLost, messageArrived and deliveryComplete to this service.
            client.setCallback(this);

        } catch (MqttException e) {
            result = false;
            log("Unable to set up client: " + e.toString());
            if (e.getCause() != null && e.getCause().getMessage() != null && !e.getCause().getMessage().isEmpty()) {
                broadcastError(e.getCause().getMessage());
            } else {
                broadcastError(e.toString());
            }
        }

        return result;
    }

    private void disconnectFromMqtt() {
        // DISCONNECT is set before the request so that a second disconnect call still goes through
        // the state check.
        state = DISCONNECT;

        IMqttActionListener discListener = new IMqttActionListener() {
            public void onSuccess(IMqttToken asyncActionToken) {
                log("Disconnect Completed");
                // A fresh empty list means the next timer cycle broadcasts nothing.
                scannerStatuses = new ArrayList<>();
                state = DISCONNECTED;
                broadcastStateChanged(state);
                carryOn();
            }

            // On failure the state becomes ERROR and nothing is broadcast.
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                state = ERROR;
                log("Disconnect failed" + exception);
                carryOn();
            }

            private void carryOn() {
                synchronized (waiter) {
                    waiter.notifyAll();
                }
            }
        };

        try {
            client.disconnect("Disconnect context", discListener);
        } catch (MqttException ex) {
            state = ERROR;
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        log("Connection to " + brokerUrl + " lost!" + cause);
        // The status list is kept and the timer is not stopped, so the last known statuses keep
        // being rebroadcast.
        state = DISCONNECTED;
        broadcastStateChanged(state);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        log("Delivery complete callback: Publish Completed " + Arrays.toString(token.getTopics()));
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        // Expects at least three segments, and four unless the third is "$online". For example,
        // "d/aa:bb/$online" gives scanner ID "aa:bb", and "d/aa:bb/7004/enable" has "enable" at
        // index 3.
        String[] topicArray = topic.split("/");
        String scannerId = topicArray[1];

        if (topicArray[2].equals("$online")) { //For online command
            // Only the exact payload "true" means online; any other payload marks the scanner
            // offline.
            boolean statusBoolean = message.toString().equals("true");
            boolean alreadyInList = false;

            // A new entry is added only when no existing ID matches, which keeps the list to one
            // entry per scanner.
            for (ScannerStatus status : scannerStatuses) {
                if (status.getId().equals(scannerId)) {
                    alreadyInList = true;
                    status.setOnline(statusBoolean);
                }
            }

            if (!alreadyInList) {
                ScannerStatus newScannerStatus = new ScannerStatus();
                newScannerStatus.setId(scannerId);
                newScannerStatus.setOnline(statusBoolean);
                scannerStatuses.add(newScannerStatus);
            }
        } else if (topicArray[3].equals(ENABLE)) {
            // Sends the topic and payload joined by a slash, for example
            // "d/aa:bb/7004/enable/true".
            broadcastScannerOperation(topic, message.toString());
        } else if (topicArray[3].equals(REPORT_DATA)) {
            // The raw payload bytes are forwarded without parsing, as for DATA below.
            broadcastSeenTags(message);
        } else if (topicArray[3].equals(DATA)) {
            broadcastSeenWifi(message);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder works on this one service's fields.
        return new ServiceBinder();
    }

    private void broadcastStateChanged(int state) {
        Intent intent = new Intent(ACTION_MQTT_STATE_CHANGED);
        intent.putExtra(SCANNER_STATUS_EXTRA, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastScannerStatus(ArrayList<ScannerStatus> scannerStatusList) {
        Intent intent = new Intent(ACTION_SCANNER_STATUS);
        intent.putParcelableArrayListExtra(SCANNER_STATUS_EXTRA, scannerStatusList);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(SCANNER_STATUS_EXTRA, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastScannerOperation(String topic, String message) {
        Intent intent = new Intent(ACTION_SCANNER_OPERATION);
        intent.putExtra(SCANNER_STATUS_EXTRA, topic + "/" + message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSeenTags(MqttMessage message) {
        Intent intent = new Intent(ACTION_SEEN_TAG);
        intent.putExtra(SCANNER_STATUS_EXTRA, message.getPayload());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSeenWifi(MqttMessage message) {
        Intent intent = new Intent(ACTION_SEEN_WIFI);
        intent.putExtra(SCANNER_STATUS_EXTRA, message.getPayload());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
