package com.obretor.net;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obretor.push.AppRegistry;
import com.obretor.push.CommandSender;
import com.obretor.push.InstallRecord;
import com.obretor.push.request.IpInfo;
import com.obretor.push.request.TagBody;
import com.obretor.util.PushUtil;

public class PushNetwork {
	private SocketChannel channel;
	private Selector selector;
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;
	private volatile boolean failed;
	private int timeout = 10000;
	private String host = "push.obretor.com";
	private int port = 8100;
	private volatile boolean wakeupRequested;

	static String readStreamToString(InputStream instr) {
		StringBuilder sb = new StringBuilder();
		int n;
		byte[] bytes = new byte[4096];
		try {
			while ( (n = instr.read(bytes)) != -1) {
				sb.append(new String(bytes, 0, n));
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return sb.toString();
	}

	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager connMgr =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				return 2;
			} else if (mobiInfo != null && mobiInfo.isConnected()) {
				switch (mobiInfo.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return 3; // 2G

				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return 4; // 3G

				case TelephonyManager.NETWORK_TYPE_LTE:
					return 5; // 4G
				default:
					return 1;
				}
			} else {
				return 1;
			}
		}
		catch (Exception e) {
			return 6;
		}
	}

	public PushNetwork(String host, int port) {
		this.host = host;
		this.port = 8100;
	}

	public synchronized boolean isConnected() {
		try {
			return channel != null && channel.isConnected();
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return false;
	}

	public synchronized boolean connect() {
		try {
			channel = SocketChannel.open();
			try {
				channel.configureBlocking(false);
			}
			catch (AbstractMethodError e) {
				PushUtil.log("obretor_socket", "abstract method error");
			}
			selector = Selector.open();
			channel.connect(new InetSocketAddress(host, port));
			if (channel.isConnected()) {
				return true;
			}

			if (!channel.isConnectionPending()) {
				PushUtil.log("obretor_socket", "Channel connect failed");
				return false;
			}

			channel.register(selector, SelectionKey.OP_CONNECT);
		}
		catch (IOException e) {
			PushUtil.log("obretor_socket", "IO exception, connect failed");
			return false;
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "Exception, connect failed");
			return false;
		}

		selectReady(10000);
		return channel.isConnected();
	}

	private boolean completeConnect() {
		try {
			channel.finishConnect();
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "connect failed");
			failed = true;
			return false;
		}

		return true;
	}

	public synchronized void close() {
		try {
			if (selector != null && selector.isOpen()) {
				selector.close();
			}

			if (channel != null && channel.isOpen()) {
				channel.close();
			}
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "IO exception, close failed");
		}
	}

	private void abortRead() {
		failed = true;
		readBuffer = null;
	}

	private boolean readChannel() {
		try {
			int length = channel.read(readBuffer);
			if (length <= 0) {
				abortRead();
				if (length < 0) {
					// length == -1 when connection is closed by the server
					PushUtil.log("obretor_socket", "read length < 0!");
				}
			}
			return length > 0;
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "Exception, read failed");
			abortRead();
			return false;
		}
	}

	public byte[] readPacket(int length) {

		readBuffer = ByteBuffer.allocate(length);
		failed = false;

		while (readBuffer.hasRemaining()) {
			try {
				channel.register(selector, SelectionKey.OP_READ);
			}
			catch (Exception e) {
			    PushUtil.log("obretor_socket", "register OP_READ failed");
				abortRead();
				break;
			}

			if (!selectReady(timeout)) {
				readBuffer = null;
				break;
			}
		}

		return readBuffer == null ? null : readBuffer.array();
	}

    public boolean hasPendingData() {

        failed = false;

        try {
            channel.register(selector, SelectionKey.OP_READ);

            int keys = selector.selectNow();

            Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }

            return keys != 0;
        }
        catch (IOException e) {
            PushUtil.log("obretor_socket", "IOException, register OP_READ or selectNow failed");
            failed = true;
            return false;
        }
        catch (Exception e) {
            PushUtil.log("obretor_socket", "Exception, register OP_READ or selectNow failed");
            failed = true;
        }

        return false;
    }

	private boolean writeChannel() {
		try {
			int length = channel.write(writeBuffer);
			if (length <= 0) {
				failed = true;
				PushUtil.log("obretor_socket", "write buffer length <= 0!");
			}
			return length > 0;
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "exception, write failed");
			failed = true;
			return false;
		}
	}

	public boolean writePacket(byte[] data) {

		writeBuffer = ByteBuffer.allocate(data.length);
		writeBuffer.put(data);
		((Buffer) writeBuffer).flip();
		failed = false;

		while (writeBuffer.position() != writeBuffer.limit()) {
			try {
				channel.register(selector, SelectionKey.OP_WRITE);
			}
			catch (Exception e) {
				PushUtil.log("obretor_socket", "register OP_WRITE failed");
				failed = true;
				return false;
			}

			if (!selectReady(1000)) {
				return false;
			}
		}

		return true;
	}

	private boolean selectReady(int to) {

		try {
            long startTime = System.currentTimeMillis();
            wakeupRequested = false;
            int keys = selector.select(to);
            if (keys == 0) {
                selector.selectedKeys().clear();
                if (!wakeupRequested || System.currentTimeMillis() - startTime >= to) {
                    PushUtil.log("obretor_socket", "select timeout");
                    return false;
                } else {
                    PushUtil.log("obretor_socket", "select interrupted");
                    return false;
                }
            }
            else if (keys != 1) {
                PushUtil.log("obretor_socket", "selecter.select() return " + keys);
	        }
		}
		catch (IOException e) {
			PushUtil.log("obretor_socket", "select IO exception");
			failed = true;
			return false;
		}
		catch (Exception e) {
			PushUtil.log("obretor_socket", "select exception");
			failed = true;
			return false;
		}

		boolean ret = true;
		try {
			Set<SelectionKey> keys = selector.selectedKeys();
			if (keys.isEmpty()) {
				return false;
			}

			Iterator<SelectionKey> iter = keys.iterator();

			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				int readyOp = key.readyOps();
				// a key ready for none of connect, read or write counts as a failure
				boolean success = false;

				if ( (readyOp & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT) {
					success = completeConnect();
				}
				else if ( (readyOp & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
					success = readChannel();
				}
				else if ( (readyOp & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
					success = writeChannel();
				}

				if (!success) {
					ret = false;
				}
			}

			keys.clear();
		}
		catch (Exception e) {
			PushUtil.logException(e);
			ret = false;
		}

		return ret;
	}

	public boolean hasFailed() {
		return failed;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager connMgr =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return wifiInfo.isConnected() || mobiInfo.isConnected();
		}
		catch (Exception e) {

		}

		return true;
	}

	public static boolean isNetworkDisconnected(Context context) {
		return !isNetworkConnected(context);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	private static boolean hasPushActivity(Context context, String packageName) {
		PackageManager pManager = context.getPackageManager();
		ComponentName compName = new ComponentName(packageName, "com.obretor.push.PushActivity");
		try {
			pManager.getActivityInfo(compName, PackageManager.GET_META_DATA);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	public static boolean hasService(PackageManager packageManager, ComponentName compName) {
		try {
			packageManager.getServiceInfo(compName, PackageManager.GET_META_DATA);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	// true for any state other than default and enabled
	private static boolean isDisabledState(int state) {
		return state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED &&
				state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
	}

	public static void enableComponents(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();

			int enabledSetting = packageManager.getApplicationEnabledSetting(packageName);
			boolean disabled = isDisabledState(enabledSetting);
			PushUtil.log("component_status", "application state is: " + enabledSetting);
			if (disabled) {
				packageManager.setApplicationEnabledSetting(packageName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				PushUtil.log("component_status", "application is enabled");
			}

			ComponentName compName = new ComponentName(packageName, "com.obretor.push.Receiver");
			enabledSetting = packageManager.getComponentEnabledSetting(compName);
			disabled = isDisabledState(enabledSetting);
			PushUtil.log("component_status", "receiver state is: " + enabledSetting);
			if (disabled) {
				packageManager.setComponentEnabledSetting(compName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				PushUtil.log("component_status", "receiver is enabled");
			}

			compName = new ComponentName(packageName, "com.obretor.push.PushService");
			enabledSetting = packageManager.getComponentEnabledSetting(compName);
			disabled = isDisabledState(enabledSetting);
			PushUtil.log("component_status", "service state is: " + enabledSetting);
			if (disabled) {
				packageManager.setComponentEnabledSetting(compName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				PushUtil.log("component_status", "service is enabled");
			}

			compName = new ComponentName(packageName, "com.obretor.push.MediateService");
			enabledSetting = packageManager.getComponentEnabledSetting(compName);
			disabled = isDisabledState(enabledSetting);
			PushUtil.log("component_status", "mediate service state is: " + enabledSetting);
			if (disabled) {
				packageManager.setComponentEnabledSetting(compName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				PushUtil.log("component_status", "service is enabled");
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	public static void sendPickupBroadcast(Context context) {
		try {
			Intent intent = CommandSender.createActionIntent(context, "com.obretor.action.PICKUP");
			context.sendBroadcast(intent);
		}
		catch (Exception e) {

		}
	}

	public static String encodePayload(String json) {
		return PushUtil.aesEncryptBase64(PushUtil.getPluginPackageKey(), json);
	}

	public static String getSubscriberInfo(Context context) {
		try {
			String subscriberId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return subscriberId == null ? "" : subscriberId;
		}
		catch (Exception e) {

		}

		return "";
	}

	// a test device's id, set in obretor/device_id.txt on the external storage
	public static String getSimulatedDeviceId() {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "obretor/device_id.txt");
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				String line = reader.readLine();
				reader.close();
				return line;
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return null;
	}

	public static String getPhoneNumber(Context context) {
		try {
			return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		}
		catch (Exception e) {

		}

		return "";
	}

	@SuppressLint("NewApi")
	public static String getDeviceId(Context context) {
		if (context == null) {
			return null;
		}

		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
	        if (deviceId == null) {
	            deviceId = "";
	        }

			String macAddress = getMacAddress(context);
	        if (macAddress == null) {
	        	macAddress = "";
	        }

			String simSerialId = tm.getSimSerialNumber();
			if (simSerialId == null) {
				simSerialId = "";
			}

			String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			String serialId = "";
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					serialId = Build.SERIAL;
				}
			}
			catch (Exception e) {
				PushUtil.logException(e);
			}

			String info = deviceId + macAddress + "_" + simSerialId + "_" + androidId + "_" + serialId;

			if (info.trim().length() == 0) {
				info = "Unknown deviceId " + Build.MODEL;
			}

			return info;
		}
		catch (Exception e) {

		}

		return "";
	}

	public static Integer getScreenSize(Context context) {

		Integer screenSize = null;

		DisplayMetrics displayMetrics = context == null ? null : context.getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			short screenWidth = (short)displayMetrics.widthPixels;
			short screenHeight = (short)displayMetrics.heightPixels;

			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putShort(screenWidth);
			bb.putShort(screenHeight);
			((Buffer) bb).position(0);

			screenSize = bb.getInt();
		}

		return screenSize;
	}

	public static int getNetworkTypeIndex(Context context) {
        return getNetworkType(context) -1;
    }

	public synchronized void wakeup() {
        if (selector != null) {
            wakeupRequested = true;
            try {
                selector.wakeup();
            } catch (Exception e) {
                PushUtil.logException(e);
            }
        }
	}

	public static String getAppLabel(Context context) {

		try {
			Context appContext = context.getApplicationContext();
			PackageManager pm = appContext.getPackageManager();

			String packageName = context.getPackageName();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			CharSequence label = pm.getApplicationLabel(info);

			return label.toString();
		}
		catch (Exception e) {

		}

		return null;
	}

	public static int getVersionCode(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();

			return packageManager.getPackageInfo(packageName, 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			PushUtil.logException(e);
		}
		catch (Exception e) {
			PushUtil.logCrash(e);
		}

		return 0;
	}

	public static boolean isSameDay(long startTime, long endTime) {

		try {
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(startTime);

			Calendar cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(endTime);

			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
					&& cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);

			return sameDay;
		}
		catch (Exception e) {

		}

		return false;
	}

	public static long getNextRunTime(int startHour, int endHour) {
		try {
			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			if (hour >= startHour && hour <= endHour) {
				return cal.getTimeInMillis();
			}

			// startHour o'clock today or tomorrow, plus a random offset that stays before endHour
			cal.add(Calendar.DAY_OF_MONTH, hour < startHour ? 0 : 1);
			cal.set(Calendar.HOUR_OF_DAY, startHour);
			cal.add(Calendar.SECOND, (int) (Math.abs(new Random().nextLong()) % ((endHour - startHour) * 3600000L) / 1000L));
			return cal.getTimeInMillis();
		}
		catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	public static String getOperatorName(Context context) {
		if (context == null) {
			return null;
		}
		String ret = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tm.getNetworkOperatorName();
			if (ret == null) {
				ret = tm.getSimOperatorName();
			}
		}
		catch (Exception e) {}

		return ret;
	}

	public static String getMacAddress(Context context) {
		String macAddress = "";

		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo == null ? "" : wifiInfo.getMacAddress();
		}
		catch (Exception e) {

		}

		return macAddress;
	}

	public static void startMediateService(Context context, String packageName) {
		Intent proxyService = new Intent("com.obretor.action.PICKUP");
		proxyService.setClassName(packageName, "com.obretor.push.MediateService");
		try {
			context.startService(proxyService);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	@SuppressLint("InlinedApi")
	public static void bringUpApp(Context context, String packageName) {
		if (hasPushActivity(context, packageName)) {
			Intent intent = new Intent("com.obretor.push.PushActivity");
			intent.setClassName(packageName, "com.obretor.push.PushActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PushUtil.log("Misc", "bring up app: " + intent.toUri(0));
			try {
				context.startActivity(intent);
			}
			catch (Exception e) {
				PushUtil.logException(e);
			}
		}
	}

	public static void wakeUpApp(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName) || !isPackageInstalled(context, packageName)) {
			return;
		}

		PackageManager packageManager = context.getPackageManager();
		ComponentName serviceName = new ComponentName(packageName, "com.obretor.push.PushService");
		try {
			int serviceState = packageManager.getComponentEnabledSetting(serviceName);
			PushUtil.log("Misc", "Service state: " + serviceState);
			boolean serviceNotEnabled = isDisabledState(serviceState);

			ComponentName mediateName = new ComponentName(packageName, "com.obretor.push.MediateService");
			boolean started = false;
			if (hasService(packageManager, mediateName)) {
				int mediateState = packageManager.getComponentEnabledSetting(mediateName);
				PushUtil.log("Misc", "Mediate service state: " + mediateState);
				if (!isDisabledState(mediateState)) {
					startMediateService(context, packageName);
					started = true;
				}
			}

			if (!started) {
				if (serviceNotEnabled) {
					bringUpApp(context, packageName);
				}
				else {
					CommandSender.startPushService(context, packageName);
				}
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	public static void copyFile(File src, File dest) {
		if (src == null || dest == null) {
			return;
		}

		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(src));
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
			byte[] bytes = new byte[8192];
			int ret;
			while( (ret = is.read(bytes)) > 0) {
				os.write(bytes, 0, ret);
			}

			os.flush();
			os.close();
			is.close();
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	public static String copyAsset(Context context, String filename, File file) {

		try {
			InputStream is = context.getAssets().open(filename);
			BufferedInputStream bs = new BufferedInputStream(is);
			BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file));

			byte[] bytes = new byte[8192];
			int ret;
			while( (ret = bs.read(bytes)) > 0) {
				bo.write(bytes, 0, ret);
			}

			bo.flush();
			bo.close();
			bs.close();

			return file.getAbsolutePath();
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		
		return null;
	}

	private static long getOldestModifiedTime(File file) {
		long time = 0;
		if (file.exists()) {
			time = file.lastModified();
			// timestamps before 2010 (UTC+8) are treated as unset
			if (time < 1262275200000L) {
				time = 0;
			}

			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						long childTime = getOldestModifiedTime(child);
						if (childTime == 0 || childTime >= time) {
							childTime = time;
						}
						time = childTime;
					}
				}
			}
		}

		return time;
	}

	static String buildStatusJson(Context context, int flags, int uploadLimit) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", getDeviceId(context));
			String proxyVersion = "1.9.1.0|6294";
			json.put("sv", proxyVersion);
			String model = Build.MODEL;
			json.put("pm", model);
			String osVersion = Build.VERSION.RELEASE;
			json.put("os", osVersion);
			json.put("fl", flags);
			json.put("ul", uploadLimit);

			return json.toString();
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
		return "";
	}

	public static void scheduleAlarm(long duration, long period, String action) {
		Context context = AppRegistry.getContext();
		try {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pintent = PendingIntent.getBroadcast(context, 0,
					CommandSender.createActionIntent(context, action), PendingIntent.FLAG_UPDATE_CURRENT);
			long first = System.currentTimeMillis() + duration;
			am.cancel(pintent);
			if (period > 0) {
				am.setRepeating(AlarmManager.RTC_WAKEUP, first, period, pintent);
			}
			else {
				am.set(AlarmManager.RTC_WAKEUP, first, pintent);
			}

		}
		catch (Exception e) {
			PushUtil.logCrash(e);
		}
	}

	public static void reportFirstLaunch(Context context) {
		long firstInstallTime = InstallRecord.getFirstInstallTime(context);
		if (firstInstallTime == 0) {
			SdkInit.execute(new InstallReportTask(context));
		}
	}

	public static void lookupIpAsync(String ip, final ResultCallback callback) {
		SdkInit.execute(new IpLookupTask(ip, callback));
	}

	public static void fetchIpIfStale(String ip) {
		long lastTime = AppRegistry.getLastIpQueryTime();
		if(System.currentTimeMillis() - 6 * 60 * 60 * 1000 <= lastTime) {
			return;
		}

		SdkInit.execute(new IpFetchTask(ip));
	}

	static String queryIpInfo(String ip) {
		if (TextUtils.isEmpty(ip)) {
			return "";
		}

		String reply = "";
		try {
			URL url = new URL("http://ip.taobao.com/service/getIpInfo.php?ip=" + ip);
			URLConnection conn = url.openConnection();

			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ( (line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			reply = sb.toString();
		}
		catch (Exception e) {
		}

		return reply;
	}

	static IpInfo parseIpInfo(String reply) {
		IpInfo ipInfo = null;
		if (reply != null) {
			try {
				JSONObject json = new JSONObject(reply);
				if (json.getInt("code") == 0) {
					JSONObject data = json.getJSONObject("data");
					if (data != null) {
						IpInfo info = new IpInfo();
						info.country = data.getString("country");
						info.region = data.getString("region");
						info.city = data.getString("city");
						ipInfo = info;
					}
				}
			}
			catch (JSONException e) {
				PushUtil.logException(e);
			}
		}

		return ipInfo;
	}

	public static boolean startLocating(Context context, LocationCallback locationCallback) {

		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers;
		try {
			providers = lm.getProviders(true);

			if (providers == null || providers.isEmpty()) {
				providers = lm.getProviders(false);

				if (providers == null || providers.isEmpty()) {

					return false;
				}
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
			return false;
		}

		ProviderListener providerListener = new ProviderListener(locationCallback, lm, providers);

		try {
			String provider = pickAvailableProvider(providers, lm);
			return requestLocation(provider, lm, providerListener, locationCallback);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return false;
	}

	static boolean requestLocation(String provider, LocationManager lm,
				LocationListener listener, LocationCallback locationCallback) {
		if (TextUtils.isEmpty(provider) || lm == null || listener == null || locationCallback == null) {
			return false;
		}

		PushUtil.log("LocationUtil", "get location from provider: " + provider);
		lm.requestLocationUpdates(provider, 2000, 0, listener);

		return true;
	}

	private static String pickAvailableProvider(List<String> providers, LocationManager lm) {
		if (providers == null || providers.isEmpty() || lm == null) {
			return null;
		}

		Iterator<String> iter = providers.iterator();
		while (iter.hasNext()) {
			String provider = iter.next();
			if (!TextUtils.isEmpty(provider) && lm.getProvider(provider) != null) {
				return provider;
			}

			iter.remove();
		}

		return null;
	}

	public static String postForm(String path, Map<String, String> params) {

		if (TextUtils.isEmpty(path) || params.size() == 0) {
			return "";
		}

		String result = "";

		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

			StringBuilder builder = new StringBuilder();
			for (String key : params.keySet()) {
				builder.append(key).append("=").append(params.get(key)).append("&");
			}
			String strParams = (String)builder.subSequence(0, builder.lastIndexOf("&"));
			conn.setRequestProperty("Content-Length", strParams.length() + "");

			OutputStream os = conn.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(strParams);
			osw.flush();
			osw.close();

			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				result = readResponse(conn);
			}
			else {
				PushUtil.log("HttpUtil", "post response code: " +  statusCode);
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return result;
	}

	private static String readResponse(URLConnection conn) {
		String res = "";
		try {
			res = readStreamToString(conn.getInputStream());
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return res;
	}

	public static byte[] readAllBytes(URLConnection conn) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int bufferSize = 1024 * 20;
		byte[] bytes = new byte[bufferSize];

		int ret = -1;
		while( (ret = bis.read(bytes)) > 0) {
			baos.write(bytes, 0, ret);
		}

		bis.close();
		baos.flush();

		return baos.toByteArray();
	}

	public static void reportAsync(Context context, String referrer) {

		SdkInit.execute(new ReferrerReportTask(context, referrer));
	}

	public static void mergeTags(Map<String, Set<Short>> groups, TagBody tagBody) {
		String key = tagBody.groupId + "";
		Set<Short> tags = groups.get(key);
		if (tags == null) {
			tags = new HashSet<Short>();
			groups.put(key, tags);
		}

		tags.addAll(tagBody.tags);
	}

	public static String serializeShortSet(Set<Short> shorts) {
		if (shorts == null) {
			return "";
		}

		JSONArray jsonArray = new JSONArray();
		for (Short value : shorts) {
			jsonArray.put(value.shortValue());
		}

		return jsonArray.toString();
	}

	public static Set<Short> parseShortSet(String strShorts) {
		Set<Short> shorts = new HashSet<Short>();
		try {
			JSONArray jsonArray = new JSONArray(strShorts);
			for (int j = 0; j < jsonArray.length(); j++) {
				int value = jsonArray.getInt(j);
				shorts.add((short)value);
			}
		}
		catch (JSONException e) {
			PushUtil.logException(e);
			shorts = null;
		}

		return shorts;
	}

	public static String encryptId(String deviceId) {
		if (TextUtils.isEmpty(deviceId)) {
			return "";
		}

		byte[] encryptedBytes = CryptoHelper.getInstance().encrypt(deviceId.getBytes());
		return new BigInteger(encryptedBytes).toString(36);
	}

	public static String decryptId(String encryptedId) {
		if (TextUtils.isEmpty(encryptedId)) {
			return "";
		}

		try {
			byte[] encryptedBytes = new BigInteger(encryptedId, 36).toByteArray();
			byte[] decryptedBytes = CryptoHelper.getInstance().decrypt(encryptedBytes);
			return new String(decryptedBytes);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return "";
	}

	@SuppressLint("GetInstance")
	public static String decryptRsa(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}

		String content = null;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
		    byte[] enBytes = cipher.doFinal(bytes);
		    content = new String(enBytes, "UTF-8");
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return content;
	}

	protected static PublicKey getPublicKey() {

		PublicKey publicKey = null;
		try {
			String publicKeyTxt = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbMQJogEyynCkiQJ2EOH7v8mPL\nskclL0XonCy0rwdi+B5OuNTBO6vO4xaHMw2bmTET+lVvZ21BZB4DlCd7scVMRQQ4\n2CfE8BjqmSrBj9uV5q3jJbyAiLJdCcEmNtbfCbVgbXTl+nJvuZBP7Z6yPFKc7/RJ\nYEZ4/mpqJBduUHjkWQIDAQAB\n";
			byte[] publicKeyBytes = Base64.decode(publicKeyTxt, Base64.DEFAULT);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(x509KeySpec);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return publicKey;
	}

	private static String signWithPrivateKeyImpl(String content, String privateKeyTxt) {
		if (privateKeyTxt == null || "".equals(privateKeyTxt)) {
			return "";
		}

		try {
			byte[] bytesToSign = PushUtil.md5Hex(content).getBytes();
			byte[] privateKeyBytes = Base64.decode(privateKeyTxt, Base64.NO_WRAP);

			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
			PrivateKey privateKey = kf.generatePrivate(keySpec);

			java.security.Signature signature = java.security.Signature.getInstance("MD5withRSA");
			signature.initSign(privateKey);
			signature.update(bytesToSign);

			byte[] bytesSigned = signature.sign();
			return Base64.encodeToString(bytesSigned, Base64.URL_SAFE);
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return "";
	}

	public static String readToken() {
		String token = null;

		try {
			boolean isSdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			if (isSdCardExist) {
				File file = new File(Environment.getExternalStorageDirectory(), "com.obretor.push.tk");
				FileInputStream fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String decoded = PushUtil.aesDecryptBase64(PushUtil.getPluginPackageKey(), br.readLine());
				br.close();
				token = decoded;
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}

		return token;
	}

	public static void saveToken(String token) {
		try {
			boolean isSdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			if (isSdCardExist) {
				File file = new File(Environment.getExternalStorageDirectory(), "com.obretor.push.tk");
				FileOutputStream fos = new FileOutputStream(file, false);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
				token = PushUtil.aesEncryptBase64(PushUtil.getPluginPackageKey(), token);
				bw.write(token);
				bw.flush();
				bw.close();
			}
		}
		catch (Exception e) {
			PushUtil.logException(e);
		}
	}
}
