// Stands in for com.obretor.stat.api.StatInternalApi of the obretor statistics plugin
// (stat_plugin.jar), which PushUtil loads and calls by reflection. It counts the messages it is
// told of per app and day and keeps what it is given in public static fields a test can read.
package com.obretor.stat.api;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class StatInternalApi {
    /** Received-message counts per package, and the message ids, of one day. */
    static class DayRecord {
        final Map<String, Integer> counts = new TreeMap<String, Integer>();
        final List<Long> whiteList = new ArrayList<Long>();
    }

    /** Days ("yyyyMMdd", oldest first) -> what was counted on that day. */
    static final TreeMap<String, DayRecord> days = new TreeMap<String, DayRecord>();

    public static boolean hostCreated;
    public static List<String> clients = new ArrayList<String>();
    public static String sdkVersion;
    public static String location;
    public static double longitude;
    public static double latitude;
    public static String privateKey;
    public static long token;

    /** Forgets everything (for tests). */
    public static synchronized void reset() {
        days.clear();
        hostCreated = false;
        clients = new ArrayList<String>();
        sdkVersion = null;
        location = null;
        longitude = 0;
        latitude = 0;
        privateKey = null;
        token = 0;
    }

    public void onHostCreate(Context context) {
        synchronized (StatInternalApi.class) {
            hostCreated = true;
        }
    }

    public void onHostDestroy(Context context) {
        synchronized (StatInternalApi.class) {
            hostCreated = false;
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String pkg = intent.getPackage();
        if (pkg == null) {
            pkg = context.getPackageName();
        }
        long msgId = 0;
        boolean hasId = false;
        String message = intent.getStringExtra("com.obretor.MESSAGE");
        if (message != null) {
            try {
                JSONObject json = new JSONObject(message);
                if (json.has("msgId")) {
                    msgId = json.getLong("msgId");
                    hasId = true;
                }
            } catch (Exception e) {
                // not JSON: counted without its id
            }
        }
        synchronized (StatInternalApi.class) {
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            DayRecord record = days.get(today);
            if (record == null) {
                record = new DayRecord();
                days.put(today, record);
            }
            Integer count = record.counts.get(pkg);
            int newCount = count == null ? 1 : count + 1;
            record.counts.put(pkg, newCount);
            record.whiteList.add(hasId ? msgId : newCount);
        }
    }

    public void setClientList(Context context, List<?> list) {
        synchronized (StatInternalApi.class) {
            clients = new ArrayList<String>();
            if (list != null) {
                for (Object o : list) {
                    clients.add(String.valueOf(o));
                }
            }
        }
    }

    public void addClient(Context context, String client) {
        synchronized (StatInternalApi.class) {
            if (client != null && !clients.contains(client)) {
                clients.add(client);
            }
        }
    }

    public void deleteClient(Context context, String client) {
        synchronized (StatInternalApi.class) {
            clients.remove(client);
        }
    }

    public void setSdkVersion(Context context, String version) {
        synchronized (StatInternalApi.class) {
            sdkVersion = version;
        }
    }

    public void setLocation(Context context, String value) {
        synchronized (StatInternalApi.class) {
            location = value;
        }
    }

    public void setGpsLocation(Context context, double lon, double lat) {
        synchronized (StatInternalApi.class) {
            longitude = lon;
            latitude = lat;
        }
    }

    public void setPrivateKey(Context context, String key) {
        synchronized (StatInternalApi.class) {
            privateKey = key;
        }
    }

    public void setToken(Context context, long value) {
        synchronized (StatInternalApi.class) {
            token = value;
        }
    }

    /** The oldest day as {"data": "<JSON text of {pkg: count}>", "wl": [msgIds]}, or null when none. */
    public String getHeadDailyAppStat(Context context) {
        synchronized (StatInternalApi.class) {
            if (days.isEmpty()) {
                return null;
            }
            DayRecord record = days.firstEntry().getValue();
            try {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, Integer> entry : record.counts.entrySet()) {
                    data.put(entry.getKey(), entry.getValue().intValue());
                }
                JSONArray wl = new JSONArray();
                for (Long id : record.whiteList) {
                    wl.put(id.longValue());
                }
                JSONObject head = new JSONObject();
                head.put("data", data.toString());
                head.put("wl", wl);
                return head.toString();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public void deleteHeadDailyAppStat(Context context) {
        synchronized (StatInternalApi.class) {
            if (!days.isEmpty()) {
                days.pollFirstEntry();
            }
        }
    }

    public int getVersion(Context context) {
        return 19100;
    }
}
