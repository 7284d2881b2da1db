/*
 * Static helpers for the push client, covering several areas. Logging writes to files under
 * external storage, gated by a flag file. Result, message and click broadcasts go to target
 * packages. Reflective calls reach a statistics plugin and a push API class, both loaded at run
 * time and cached in static fields. The class also builds notifications, sets badges, hashes,
 * encrypts and compresses, and stores rich-push messages through a content provider. Stat calls go
 * through callStatApi or callStatApiWithArg, then isStatAvailable, getStatApi and
 * getPluginClassLoader; a null from either cache is not kept, so loading is retried on the next
 * call. Display goes from showNotification by message type to showPushNotification, then
 * buildNotification, applyMiBadge and postNotification.
 */
package com.obretor.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.widget.RemoteViews;

import com.obretor.core.state.AppeaseState;
import com.obretor.net.ErrorResponse;
import com.obretor.net.PushMessage;
import com.obretor.net.PushNetwork;
import com.obretor.net.PushNotifier;
import com.obretor.net.PushRequest;
import com.obretor.net.RichPushIntents;
import com.obretor.plugin.PluginLoader;
import com.obretor.push.AppList;
import com.obretor.push.AppRegistry;
import com.obretor.push.ControlCommand;
import com.obretor.push.InstallRecord;
import com.obretor.push.PushServiceImpl;
import com.obretor.push.badge.BrandSupport;
import com.obretor.push.request.MessageBody;
import com.obretor.push.request.PushMessageData;
import com.obretor.push.request.PushPayload;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushUtil {
    public String packageName = null;

    public String title = null;

    public String content = null;

    public String extra = null;

    public String imageUrl = null;
    
	/**
	 * The pid and thread id are prefixed before the flag check; the line reaches obretor/log.txt
	 * only while isLogEnabled holds. Like every synchronized static here, it locks PushUtil.class,
	 * so it shares that lock with getStatApi, getPluginClassLoader and the rich-push provider
	 * methods.
	 */
	public static synchronized void log(String className, String msg) {
		msg = "Process id: " + android.os.Process.myPid() + " Thread id: " + Thread.currentThread().getId() + " " + msg;
		if (isLogEnabled()) {
			writeLog("obretor/log.txt", className, msg);
		}
	}

	/**
	 * Gated by the same flag file as log; the stack trace goes to the same log.txt.
	 */
	public static synchronized void logException(Exception e) {
		if (isLogEnabled()) {
			writeExceptionToFile(e, "obretor/log.txt");
		}
	}

	/**
	 * Not gated by the log flag: crashes are always appended to crash.txt, which readCrash and
	 * clearCrash read and delete.
	 */
	public static synchronized void logCrash(Throwable throwable) {
		writeExceptionToFile(throwable, "obretor/crash.txt");
	}

	/**
	 * Always written, with an empty type column between the timestamp and the text.
	 */
	public static synchronized void logFatalError(String fatalError) {
		writeLog("obretor/fatal_error.txt", "", fatalError);
	}
    
	/**
	 * The broadcast is scoped to the target package with setPackage, so only that app receives it.
	 * Command and code are always set, while error and extra are added only when non-null, so the
	 * receiver can tell an absent value from an empty one. A null target is recorded in
	 * fatal_error.txt and nothing is sent.
	 */
	public static void sendResultBroadcast(Context context, ErrorResponse errorResponse) {
		log("ClientIntentUtil", "Target: " + errorResponse.target + " Command: " + errorResponse.command + " code: "
				+ errorResponse.code + " extra: " + errorResponse.extra);
		if (errorResponse.target == null) {
			logFatalError("no target to send result!");
			return;
		}
		try {
			Intent intent = new Intent("com.obretor.action.RESULT");
			intent.setPackage(errorResponse.target);
			intent.putExtra("com.obretor.COMMAND", errorResponse.command);
			intent.putExtra("com.obretor.CODE", errorResponse.code);
			if (errorResponse.error != null) {
				intent.putExtra("com.obretor.ERROR", errorResponse.error);
			}
			if (errorResponse.extra != null) {
				intent.putExtra("com.obretor.ADDITION", errorResponse.extra);
			}
			context.sendBroadcast(intent);
		} catch (Exception e) {
			logCrash(e);
		}
	}

    /**
     * Same pattern as sendResultBroadcast with the MESSAGE action: the message and extra extras
     * are optional, and a null target only writes to the fatal error file.
     */
    public static void sendMessageBroadcast(Context context, PushMessage msg) {
		if (msg.target == null) {
			logFatalError("no target to send");
			return;
		}
		try {
			Intent intent = new Intent("com.obretor.action.MESSAGE");
			intent.setPackage(msg.target);
			if (msg.message != null) {
				intent.putExtra("com.obretor.MESSAGE", msg.message);
			}
			if (msg.extra != null) {
				intent.putExtra("com.obretor.ADDITION", msg.extra);
			}
			context.sendBroadcast(intent);
		} catch (Exception e) {
			logCrash(e);
		}
	}

    /**
     * The raw text is wrapped in a PushEventLog, and its JSON form, not msg itself, travels in the
     * MESSAGE extra.
     */
    public static void sendClickBroadcast(Context context, String target, String msg) {
		if (target == null) {
			logFatalError("no target to send");
			return;
		}
		try {
			Intent intent = new Intent("com.obretor.action.notification.CLICK");
			PushEventLog pushEventLog = new PushEventLog();
			pushEventLog.setContent(msg);
			intent.setPackage(target);
			intent.putExtra("com.obretor.MESSAGE", pushEventLog.toJson());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			logCrash(e);
		}
	}

	/**
	 * Each stat wrapper from here down passes the Context as the first argument to the same-named
	 * plugin method. None of them does anything, or they return null, when isStatAvailable is
	 * false.
	 */
	public static void onHostCreate(Context context) {
		callStatApi(context, "onHostCreate");
	}

	public static void onHostDestroy(Context context) {
		callStatApi(context, "onHostDestroy");
	}

	public static void onReceive(Context context, Intent intent) {
		// The declared parameter class is passed explicitly, because getMethod needs the exact
		// signature (Intent, List, String, long) rather than the runtime class of the argument.
		callStatApiWithArg(context, "onReceive", intent, Intent.class);
	}

	public static void setClientList(Context context, List<String> list) {
		callStatApiWithArg(context, "setClientList", list, List.class);
	}

	public static void addClient(Context context, String clientId) {
		callStatApiWithArg(context, "addClient", clientId, String.class);
	}

	public static void deleteClient(Context context, String clientId) {
		callStatApiWithArg(context, "deleteClient", clientId, String.class);
	}

	public static void setSdkVersion(Context context, String version) {
		callStatApiWithArg(context, "setSdkVersion", version, String.class);
	}

	public static void setLocation(Context context, String location) {
		callStatApiWithArg(context, "setLocation", location, String.class);
	}

	/**
	 * Built by hand because the plugin signature takes two primitive doubles; the boxed Double
	 * values are unboxed again by Method.invoke.
	 */
	public static void setGpsLocation(Context context, double longitude, double latitude) {
		if (!isStatAvailable(context)) {
			return;
		}
		Class<?>[] params = new Class[] { Context.class, double.class, double.class };
		Object[] values = new Object[] { context, longitude, latitude };
		invokeMethod(getStatApi(context), "setGpsLocation", params, values);
	}

	public static void setPrivateKey(Context context, String key) {
		callStatApiWithArg(context, "setPrivateKey", key, String.class);
	}

	/**
	 * long.class must match the plugin's primitive parameter; the boxed Long in the values array
	 * is unwrapped by invoke.
	 */
	public static void setToken(Context context, long token) {
		callStatApiWithArg(context, "setToken", token, long.class);
	}

	public static String getHeadDailyAppStat(Context context) {
		// Null when the plugin is unavailable or the call fails, since invokeMethod returns null
		// on any exception.
		return (String) callStatApi(context, "getHeadDailyAppStat");
	}

	public static void clearHeadDailyAppStat(Context context) {
		// The wrapper name differs from the plugin method it calls, deleteHeadDailyAppStat.
		callStatApi(context, "deleteHeadDailyAppStat");
	}

	/**
	 * An offset in milliseconds, 0 when never stored, that saveRichpushMessage and
	 * isRichpushEffective add to System.currentTimeMillis to get an adjusted current time.
	 */
	public static long getTimeAdjusting(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.obretor.stat.setting", Context.MODE_PRIVATE);
		return sp.getLong("time_adjusting", 0);
	}

	public static int getVersion(Context context) {
		// Yields 0 without touching the plugin when stats are disabled or the plugin cannot be
		// created.
		return !isStatAvailable(context) ? 0 : (Integer) callStatApi(context, "getVersion");
	}

	/**
	 * Creation happens once under the class lock. A null instance is not cached, so while loading
	 * keeps failing, every stat call repeats the attempt, including the class loader search.
	 */
	private static synchronized Object getStatApi(Context context) {
		if (_statApi == null) {
			_statApi = createStatInstance(context, "com.obretor.stat.api.StatInternalApi");
		}
		return _statApi;
	}

	/**
	 * Uses the loader from getPluginClassLoader, so the instance comes from the plugin jar and not
	 * the app's own classes.
	 */
	public static Object createStatInstance(Context context, String className) {
		return loadInstance(getPluginClassLoader(context), className);
	}

	/**
	 * Requires a public no-argument constructor; a null loader, a missing class or a constructor
	 * failure all give null, and the failure is logged.
	 */
	public static Object loadInstance(ClassLoader loader, String className) {
		Object instance = null;
		if (loader != null) {
			try {
				Class<?> classInstance = loader.loadClass(className);
				if (classInstance != null) {
					instance = classInstance.newInstance();
				}
			} catch (Exception e) {
				logException(e);
			}
		}
		return instance;
	}

	/**
	 * The AppList flag is checked first, so a disabled flag short-circuits before any plugin
	 * loading is attempted.
	 */
	private static boolean isStatAvailable(Context context) {
		return AppList.isStatEnabled(context) && getStatApi(context) != null;
	}

	/**
	 * Takes the text after the last slash and splits it on dots, keeping only the last two parts
	 * when there are more. For example, "x/b.c.tar.gz" gives [b, c, tar, gz] and then [tar, gz]. A
	 * name with no dot leaves a one-element array, so reading names[1] throws and the catch
	 * returns null.
	 */
	public static String[] splitFileName(String downloadUrl) {
		try {
			int start = downloadUrl.lastIndexOf("/") + 1;
			String nameString = downloadUrl.substring(start);
			String[] names = nameString.split("\\.");
			if (names == null || names.length == 0) {
				return null;
			}
			if (names.length > 2) {
				String[] fileNameSuffixes = new String[2];
				fileNameSuffixes[0] = names[names.length - 2];
				fileNameSuffixes[1] = names[names.length - 1];
				names = fileNameSuffixes;
			}
			log("getFilenameFromUrl", "filename: " + names[0] + ",suffix: " + names[1]);
			return names;
		} catch (Exception e) {
			logException(e);
		}
		return null;
	}

	/**
	 * Every line read is followed by "\n", so CRLF files come back with LF endings plus a trailing
	 * newline. A path that is not a regular file yields null. An exception during reading returns
	 * whatever text was collected up to that point.
	 */
	public static String readFileText(String file) {
		InputStreamReader fileReader = null;
		BufferedReader reader = null;
		String text = null;
		try {
			File readfile = new File(file);
			if (!readfile.isFile())
				return null;
			if (!readfile.exists())
				return null;
			String line = "";
			fileReader = new InputStreamReader(new FileInputStream(readfile));
			reader = new BufferedReader(fileReader);
			text = "";
			while ((line = reader.readLine()) != null) {
				text += line;
				text += "\n";
			}
			return text;
		} catch (IOException e) {
			logException(e);
		} catch (Exception e) {
			logException(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException e) {
				logException(e);
			}
		}
		return text;
	}

	/**
	 * Only regular files are deleted; a missing path or a directory returns false.
	 */
	public static boolean deleteFile(String file) {
		File readfile = new File(file);
		boolean isDeleted = false;
		if (readfile.exists()) {
			if (readfile.isFile()) {
				isDeleted = readfile.delete();
			}
		}
		return isDeleted;
	}

	/**
	 * Overwrites any existing file using the platform charset. An IOException returns false, and
	 * its trace goes to stderr, not to the log file.
	 */
	public static boolean writeFile(String filename, String writestr) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(filename);
			fw.write(writestr);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					logException(e);
				}
			}
		}
		return true;
	}

	/**
	 * Drains the whole stream through the digest and then closes it, so the caller's stream is
	 * closed afterwards. BigInteger hex drops leading zero digits: a digest starting with byte
	 * 0x0a gives a string starting "a", which can be shorter than 32 characters. Returns null on
	 * failure.
	 */
	public static String md5OfStream(InputStream input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[BUFFER_SIZE];
			DigestInputStream digestInputStream = new DigestInputStream(input, digest);
			while (digestInputStream.read(buffer, 0, BUFFER_SIZE) != -1) {
			}
			digestInputStream.close();
			byte[] hash = digest.digest();
			BigInteger bi = new BigInteger(1, hash);
			return bi.toString(16);
		} catch (Exception e) {
			logException(e);
		}
		return null;
	}

	/**
	 * The flag file is checked on every call, so creating or deleting obretor/log_flag.txt turns
	 * logging on or off without a restart. Unmounted storage or any throwable counts as disabled.
	 */
	public static synchronized boolean isLogEnabled() {
		try {
            if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
                return false ;
            }
			return new File(Environment.getExternalStorageDirectory(), "obretor/log_flag.txt").exists();
		} catch (Throwable throwable) {
            return false;
        }
	}

	/**
	 * Each record is "timestamp type<TAB>message" ending in CRLF. Every throwable is swallowed, so
	 * logging never propagates an error to its caller.
	 */
	private static void writeLog(String filename, String type, String logStr) {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				FileOutputStream outputStream = openLogStream(filename);
				if (outputStream != null) {
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
					String dateTime = currentTimeString();
					bw.write(dateTime + " " + type + " \t" + logStr + "\r\n");
					bw.close();
				}
			}
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Parent directories are created as needed and the file is opened for appending. The caller
	 * owns the returned stream and must close it; null means it could not be opened.
	 */
	private static FileOutputStream openLogStream(String filename) {
		FileOutputStream out = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file, true);
		} catch (Throwable throwable) {
			throwable.getMessage();
		}
		return out;
	}

	/**
	 * A timestamp line comes first, then the stack trace. There is no mounted-storage check, so an
	 * unusable storage shows up only as a null stream from openLogStream.
	 */
	private static void writeExceptionToFile(Throwable throwable, String filename) {
		FileOutputStream out = openLogStream(filename);
		if (out != null) {
			PrintStream print = new PrintStream(out);
			try {
				String dateTime = currentTimeString();
				print.write((dateTime + "\n").getBytes());
				throwable.printStackTrace(print);
				print.close();
			} catch (Throwable t) {
				t.getMessage();
			}
		}
	}

	/**
	 * Calendar months count from zero, hence the +1, so January prints as 01. Fields are
	 * zero-padded to a fixed yyyy-MM-dd HH:mm:ss.SSS layout.
	 */
	private static String currentTimeString() {
		Calendar t = Calendar.getInstance();
		return String.format(Locale.getDefault(), "%d-%02d-%02d %02d:%02d:%02d.%03d", t.get(Calendar.YEAR),
				t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.HOUR_OF_DAY),
				t.get(Calendar.MINUTE), t.get(Calendar.SECOND), t.get(Calendar.MILLISECOND));
	}

	/**
	 * The class from PluginLoader is cached without locking. A null result is not stored, so each
	 * push call retries the load until it succeeds.
	 */
	private static boolean initPushApi(Context context) {
		if (_pushApiClass == null) {
			_pushApiClass = PluginLoader.loadPluginClass(context);
		}
		return _pushApiClass != null;
	}

	/**
	 * Calls the static registerPush(Context, String, String) on the loaded push API class; nothing
	 * happens if that class could not be loaded.
	 */
	public static void registerPush(Context context, String appId, String appKey) {
		if (initPushApi(context)) {
			log("tag_other", "check registerPush ok");
			invokeStatic(_pushApiClass, "registerPush", new Class<?>[] { Context.class, String.class, String.class },
					new Object[] { context, appId, appKey });
		}
	}

	/**
	 * The String argument handed to the plugin is null; the packageName parameter is not
	 * forwarded.
	 */
	public static void pausePush(Context context, String packageName) {
		if (initPushApi(context)) {
			log("tag_other", "check pausePush ok");
			invokeStatic(_pushApiClass, "pausePush", new Class<?>[] { Context.class, String.class }, new Object[] { context, null});
		}
	}

	/**
	 * Same as pausePush: the plugin receives null, not packageName.
	 */
	public static void resumePush(Context context, String packageName) {
		if (initPushApi(context)) {
			log("tag_other", "check resumePush ok");
			invokeStatic(_pushApiClass, "resumePush", new Class<?>[] { Context.class, String.class }, new Object[] { context, null});
		}
	}

	/**
	 * Asks for at most 50 tasks. An empty list is turned into null, so callers need only a null
	 * check; any exception from the system service also ends as null.
	 */
	public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
		List<ActivityManager.RunningTaskInfo> list = null;
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			list = activityManager.getRunningTasks(50);
			if (list == null || list.isEmpty()) {
				list = null;
			}
		} catch (Exception e) {
			logException(e);
		}
		return list;
	}

	/**
	 * An empty or null tag posts by id alone. A later post with the same id and tag replaces the
	 * notification already shown.
	 */
	public static void postNotification(Context context, Notification notification, String tag, int notificationId) {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean needTag = !TextUtils.isEmpty(tag);
			if (needTag) {
				notificationManager.notify(tag, notificationId, notification);
			} else {
				notificationManager.notify(notificationId, notification);
			}
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * Every task's top activity is logged, but only the first entry of the list is compared with
	 * the name given. An empty name or an unavailable task list yields false.
	 */
	public static boolean isTopActivity(Context context, String activityName) {
		if (TextUtils.isEmpty(activityName)) {
			return false;
		}
		List<ActivityManager.RunningTaskInfo> list = getRunningTasks(context);
		if (list != null) {
			for (ActivityManager.RunningTaskInfo info : list) {
				log("Richpush", "info.topActivity : " + info.topActivity.getClassName());
			}
		}
		if (list != null && (activityName.equals(list.get(0).topActivity.getClassName()))) {
			return true;
		}
		return false;
	}

	/**
	 * The icon falls back to the application icon when it is 0 or cannot be resolved. The ticker
	 * takes the first non-empty of status, title and content. style replaces defaults outright
	 * rather than being OR-ed in. The custom view is applied after setLatestEventInfo so it
	 * replaces the content view that call set. Callers must pass isCustomNotification only when
	 * the custom layout exists, because a missing layout leaves contentView null.
	 */
	public static Notification buildNotification(Context context, Bitmap bmpIcon, int icon,
			String statusText, String titleText, String contentText,
			boolean autoCancel, int style, boolean alwaysShow, PendingIntent contentIntent,
			boolean isCustomNotification) {
		Notification notification = new Notification();
		if (icon == 0 || !hasDrawable(context, icon)) {
			notification.icon = context.getApplicationInfo().icon;
		} else {
			notification.icon = icon;
		}
		if (!TextUtils.isEmpty(statusText)) {
			notification.tickerText = statusText;
		} else if (!TextUtils.isEmpty(titleText)) {
			notification.tickerText = titleText;
		} else {
			notification.tickerText = contentText;
		}
		long time = System.currentTimeMillis();
		notification.when = time;
		// Null texts are turned into "" before setLatestEventInfo, while the ticker above may
		// still be null if all three texts were empty.
		if (titleText == null) {
			titleText = "";
		}
		if (contentText == null) {
			contentText = "";
		}
		notification.setLatestEventInfo(context, titleText, contentText, contentIntent);
		if (autoCancel) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		if (alwaysShow) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		notification.defaults = style;
		if (isCustomNotification) {
			applyCustomNotification(context, notification, bmpIcon, titleText, contentText, time);
		}
		return notification;
	}

	/**
	 * getDrawable throws for an unknown id; that case is logged and reported as false.
	 */
	private static boolean hasDrawable(Context context, int icon) {
		if (icon == 0) {
			return false;
		}
		Drawable drawable = null;
		try {
			drawable = context.getResources().getDrawable(icon);
			return drawable != null;
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}
    
    /**
     * Resources are looked up by name in the app's own package, so an app opts in by shipping
     * these ids. Each view is filled only when its id exists, and the icon only when a bitmap is
     * given. The time view shows the post time as %H:%M, for example 09:05.
     */
    private static void applyCustomNotification(Context context, Notification notification, Bitmap bitmap,
			String titleText, String contentText, long when) {
		String packageName = context.getPackageName();
		int layoutId = context.getResources().getIdentifier("obretor_custom_notification", "layout", packageName);
		notification.contentView = (layoutId == 0 ? null : new RemoteViews(packageName, layoutId));
		if (notification.contentView == null) {
			return;
		}
		RemoteViews customView = notification.contentView;
		int resourceId = context.getResources().getIdentifier("obretor_custom_notif_icon", "id", packageName);
		if (resourceId != 0 && bitmap != null) {
			customView.setImageViewBitmap(resourceId, bitmap);
		}
		resourceId = context.getResources().getIdentifier("obretor_custom_notif_title", "id", packageName);
		if (resourceId != 0 && !TextUtils.isEmpty(titleText)) {
			customView.setTextViewText(resourceId, titleText);
		}
		resourceId = context.getResources().getIdentifier("obretor_custom_notif_content", "id", packageName);
		if (resourceId != 0 && !TextUtils.isEmpty(contentText)) {
			customView.setTextViewText(resourceId, contentText);
		}
		resourceId = context.getResources().getIdentifier("obretor_custom_notif_time", "id", packageName);
		if (resourceId != 0) {
			Time time = new Time();
			time.set(when);
			customView.setTextViewText(resourceId, time.format("%H:%M"));
		}
	}

	/**
	 * Runs the getprop command and returns the first line of its output, or null on an
	 * IOException. The reader is closed in both the try and the finally.
	 */
	public static String getSystemProperty(String propName) {
		BufferedReader input = null;
		try {
			Process process = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			String line = input.readLine();
			input.close();
			return line;
		} catch (IOException e) {
			logException(e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logException(e);
				}
			}
		}
	}

	/**
	 * Defaults to 6 when the property is missing, empty or not an integer after removing "V". "V8"
	 * gives 8, while "V12.5" becomes "12.5", fails to parse and leaves 6.
	 */
	public static int getMiuiVersion() {
		String miuiVersion = null;
		int result = 6;
		try {
			miuiVersion = PushUtil.getSystemProperty("ro.miui.ui.version.name");
			if (null != miuiVersion && !"".equals(miuiVersion)) {
				result = Integer.parseInt(miuiVersion.replace("V", ""));
			}
		} catch (java.lang.NumberFormatException ex) {
			PushUtil.logException(ex);
		} catch (Exception e) {
			PushUtil.logCrash(e);
		}
		return result;
	}

	/**
	 * Negative counts are ignored and 0 goes to clearPushState. A positive count is shown through
	 * BrandSupport and recorded with badge state 0; clearPushState records state 1 with a zero
	 * count.
	 */
	public static void setBadgeCount(Context context, int badgeCount) {
		if (badgeCount < 0)
			return;
		if (0 == badgeCount)
			PushUtil.clearPushState(context);
		else {
			try {
				// num of RP message.
				BrandSupport.getInstance(context).setBadge(badgeCount);
				AppRegistry.setBadgeCount(context.getPackageName(), badgeCount);
				AppRegistry.setBadgeState(context.getPackageName(), 0);
			} catch (Exception e) {
				PushUtil.logException(e);
			}
		}
	}

	/**
	 * Uses the platform charset. If md5Digest returned null, the BigInteger constructor throws and
	 * "" is returned. Leading zero hex digits are dropped, as in md5OfStream.
	 */
	public static String md5Hex(String message) {
		String md5 = "";
		try {
			byte[] md5Bytes = md5Digest(message.getBytes());
			BigInteger bi = new BigInteger(1, md5Bytes);
			md5 = bi.toString(16);
		} catch (Exception e) {
			logException(e);
		}
		return md5;
	}

	/**
	 * Public form for text; it hashes the platform-charset bytes.
	 */
	public static byte[] md5Digest(String message) {
		return md5Digest(message.getBytes());
	}

	/**
	 * Returns null when the MD5 algorithm is unavailable; callers that wrap the result in
	 * BigInteger turn that into an exception.
	 */
	private static byte[] md5Digest(byte[] raw) {
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance(MD5);
			md5.update(raw);
			digest = md5.digest();
		} catch (Exception e) {
			logException(e);
		}
		return digest;
	}

	/**
	 * raw is replaced only after the whole stream inflates. On an IOException the input comes back
	 * unchanged, so callers cannot tell a failure from a pass-through.
	 */
	public static byte[] gzipDecompress(byte[] raw) {
		try {
			GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(raw));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = gzipInputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, n);
			}
			raw = outputStream.toByteArray();
		} catch (IOException e) {
			logException(e);
		}
		return raw;
	}

	/**
	 * close() must run before toByteArray because it writes the gzip trailer; reading the buffer
	 * earlier would give a truncated stream. On an IOException the input is returned unchanged.
	 */
	public static byte[] gzipCompress(byte[] raw) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
			gzipOutputStream.write(raw);
			gzipOutputStream.close();
			raw = outputStream.toByteArray();
		} catch (IOException e) {
			logException(e);
		}
		return raw;
	}

	/**
	 * Empty content or any failure returns "". The output is Base64 without padding or line wraps,
	 * which matches the flags aesDecryptBase64 decodes with.
	 */
	public static String aesEncryptBase64(byte[] aesKey, String content) {
		String resultString = "";
		if (TextUtils.isEmpty(content)) {
			return resultString;
		}
		try {
			byte[] result = PushUtil.aesEncrypt(aesKey, content.getBytes());
			if (result == null || result.length == 0) {
				return resultString;
			}
			byte[] msgEncodeBase64 = Base64.encode(result, Base64.NO_PADDING | Base64.NO_WRAP);
			if (msgEncodeBase64 == null || msgEncodeBase64.length == 0) {
				return resultString;
			}
			resultString = new String(msgEncodeBase64, "UTF-8");
		} catch (Exception e) {
			PushUtil.logException(e);
		}
		return resultString;
	}

	/**
	 * Null or empty input returns null. The key is forced to 16 bytes by padAesKey. Cipher "AES"
	 * uses the provider's default mode and padding, the same as aesEncrypt, so the two round-trip.
	 * Failures go to the crash file, which is written whether or not logging is enabled.
	 */
	@SuppressLint("GetInstance")
	public static byte[] aesDecrypt(byte[] aesKey, byte[] rawData) {
		byte[] result = null;
		if (aesKey == null || rawData == null || aesKey.length == 0 || rawData.length == 0) {
			return result;
		}
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(padAesKey(aesKey), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			result = cipher.doFinal(rawData);
		} catch (Exception e) {
			PushUtil.logCrash(e);
		}
		return result;
	}

	/**
	 * Read chunk size for md5OfStream.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Number of whitelist entries carried by each payload that splitWhiteList submits.
	 */
	private static final int PARAM_PACK_SIZE = 50;

	/**
	 * Checked twice: against the plugin version recorded in AppList, and against what the loaded
	 * StatInternalApi reports from getVersion.
	 */
	private static final int STAT_PLUGIN_MIN_VERSION = 19100;

	/**
	 * Cache filled by initPushApi; it is read and written without a lock.
	 */
	private static Class<?> _pushApiClass;

	/**
	 * Cache filled by getStatApi under the class lock.
	 */
	private static Object _statApi;

	/**
	 * Cache filled by getPluginClassLoader under the class lock; it stays null until some load
	 * succeeds.
	 */
	private static ClassLoader _pluginCL;

	private static final String MD5 = "MD5";

	/**
	 * Shorter keys are zero-filled and longer ones truncated. A 5-byte key becomes those 5 bytes
	 * followed by 11 zero bytes, and a 20-byte key keeps its first 16.
	 */
	private static byte[] padAesKey(byte[] key) {
		byte[] paddedKey = new byte[16];

		int len = Math.min(key.length, 16);
		System.arraycopy(key, 0, paddedKey, 0, len);

		return paddedKey;
	}

	/**
	 * Malformed Base64 throws inside the try and gives "". Decryption failure or empty output also
	 * returns "", and the plaintext is read as UTF-8.
	 */
	public static String aesDecryptBase64(byte[] aesKey, String msg) {
		String retMsg = "";
		if (TextUtils.isEmpty(msg)) {
			return retMsg;
		}
		try {
			byte[] encrypted = android.util.Base64.decode(msg, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
			if (encrypted == null || encrypted.length == 0) {
				return retMsg;
			}
			byte[] result = PushUtil.aesDecrypt(aesKey, encrypted);
			if (result == null || result.length == 0) {
				return retMsg;
			}
			retMsg = new String(result, "UTF-8");
		} catch (Exception e) {
			PushUtil.logException(e);
		}
		return retMsg;
	}

	/**
	 * An MD5 digest is exactly 16 bytes, so padAesKey leaves this key unchanged.
	 */
	public static byte[] getPluginPackageKey() {
		return PushUtil.md5Digest("com.obretor.push.plugin".getBytes());
	}

	@SuppressLint({ "GetInstance", "TrulyRandom" })
	public static byte[] aesEncrypt(byte[] aesKey, byte[] rawData) {
		byte[] result = null;
		if (aesKey == null || rawData == null || aesKey.length == 0 || rawData.length == 0) {
			return result;
		}
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(padAesKey(aesKey), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			result = cipher.doFinal(rawData);
		} catch (Exception e) {
			logCrash(e);
		}
		return result;
	}

	/**
	 * getMethod finds only public methods, including inherited ones. The call uses a null
	 * receiver, so the method must be static. The result is null both when the method returns null
	 * or void and when any failure is logged.
	 */
	public static Object invokeStaticMethod(Class<?> clazz, Object defValue, String methodName,
			Class<?>[] methodParams, Object[] methodValues) {
		Object result = null;
		try {
			if (clazz != null && !TextUtils.isEmpty(methodName)) {
				Method method = clazz.getMethod(methodName, methodParams);
				if (!method.isAccessible()) {
					method.setAccessible(true);
				}
				result = method.invoke(null, methodValues);
			}
		} catch (IllegalAccessException e) {
			logException(e);
		} catch (InvocationTargetException e) {
			logException(e);
		} catch (NoSuchMethodException e) {
			logException(e);
		} catch (Exception e) {
			logException(e);
		}
		return result;
	}

	/**
	 * Same hex form as md5Hex, but for raw bytes with no charset step.
	 */
	public static String md5HexBytes(byte[] message) {
		String md5 = "";
		try {
			byte[] md5Bytes = md5Digest(message);
			BigInteger bi = new BigInteger(1, md5Bytes);
			md5 = bi.toString(16);
		} catch (Exception e) {
			logException(e);
		}
		return md5;
	}

	/**
	 * The downloaded plugin is tried first, and only when its recorded version is at least the
	 * minimum. Its file MD5 must match the recorded value decrypted by checkFileMd5, and a fresh
	 * StatInternalApi must report a high enough version. If any of these fails, the recorded
	 * plugin state is cleared. The fallback is a private copy of the bundled asset. The result is
	 * cached only when non-null.
	 */
	private static synchronized ClassLoader getPluginClassLoader(Context context) {
		if (null == _pluginCL) {
			ClassLoader cl = null;
			if (AppList.getPluginVersion(context) >= STAT_PLUGIN_MIN_VERSION) {
				String path = AppList.getPluginPath(context);
				String md5 = AppList.getPluginMd5(context);
				if (checkFileMd5(path, md5)) {
					cl = loadPluginClassLoader(context, path);
				}
				if (null != cl) {
					// 检查返回的实例版本是否正确
					try {
						Class<?> clazz = cl.loadClass("com.obretor.stat.api.StatInternalApi");
						// When the reflective call fails, invokeMethod returns null and the
						// Integer unboxing throws; the catch below then discards the loader.
						int version = (Integer) invokeMethod(clazz.newInstance(), "getVersion",
								new Class<?>[] { Context.class }, new Object[] { context });
						if (version < STAT_PLUGIN_MIN_VERSION) {
							cl = null;
						}
					} catch (Exception e) {
						logException(e);
						cl = null;
					}
				}
				// Clearing the AppList record stops a bad or outdated download from being tried
				// again on later calls.
				if (cl == null) {
					AppList.clearPluginState(context);
				}
			}
			if (cl == null) {
				File localFile = context.getFileStreamPath("stat_plugin.jar");
				String plugPath;
				// The private copy is reused only when its MD5 equals the bundled asset's, so a
				// newer asset in an app update overwrites a stale copy. Both files are hashed on
				// every fallback.
				if (localFile.exists() && isPluginFileValid(context, localFile)) {
					plugPath = localFile.getAbsolutePath();
				} else {
					// If the copy fails and yields an empty or null path, loadPluginClassLoader
					// returns null and no loader is cached.
					plugPath = PushNetwork.copyAsset(context, "stat_plugin/stat_plugin.jar", localFile);
				}
				cl = loadPluginClassLoader(context, plugPath);
			}
			_pluginCL = cl;
		}

		return _pluginCL;
	}

	/**
	 * A null asset hash counts as a mismatch. Both streams are closed by md5OfStream, and an
	 * exception leaves the result false.
	 */
	private static boolean isPluginFileValid(Context context, File file) {
		boolean isValid = false;
		try {
			String fileMd5 = md5OfStream(new FileInputStream(file));
			String assetMd5 = md5OfStream(context.getAssets().open("stat_plugin/stat_plugin.jar"));
			if (assetMd5 != null && assetMd5.equalsIgnoreCase(fileMd5)) {
				isValid = true;
			}
		} catch (Exception e) {
			logException(e);
		}
		return isValid;
	}

	/**
	 * Reads in 8192-character chunks and stops once the text reaches 65536 characters or the file
	 * ends. At most 65536 + 8191 characters are returned; a large file stops after exactly eight
	 * full chunks. Any throwable gives null, because content is assigned only after the loop.
	 */
	private static String readExternalFile(String filename) {
		String content = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			if (!file.exists()) {
				return content;
			}

			BufferedReader reader = new BufferedReader(new FileReader(file));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];

			while (true) {
				int n = reader.read(buffer);
				if (n > 0) {
					sb.append(buffer, 0, n);
				}
				if (n > 0 && sb.length() < 65536) {
					continue;
				}
				break;
			}

			reader.close();

			content = sb.toString();
		} catch (Throwable throwable) {
		}
		return content;
	}

	/**
	 * The result of delete is ignored; a missing file is not an error.
	 */
	private static void deleteExternalFile(String filename) {
		try {
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			file.delete();
		} catch (Throwable throwable) {
			throwable.getMessage();
		}
	}

	/**
	 * Readers and deleters of the report files share the class lock with the writers, so a read
	 * does not interleave with a write in this process.
	 */
	public static synchronized void clearFatalError() {
		deleteExternalFile("obretor/fatal_error.txt");
	}

	public static synchronized String readFatalError() {
		return readExternalFile("obretor/fatal_error.txt");
	}

	public static synchronized void clearCrash() {
		deleteExternalFile("obretor/crash.txt");
	}

	public static synchronized String readCrash() {
		return readExternalFile("obretor/crash.txt");
	}

	/**
	 * Optimized dex goes to the app cache directory, and the app's own class loader is the parent.
	 * The loader is returned only when isValidPlugin finds both expected classes; otherwise the
	 * result is null.
	 */
	private static ClassLoader loadPluginClassLoader(Context context, String path) {
		ClassLoader cl = null;
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			try {
				ClassLoader c = new DexClassLoader(path, context.getCacheDir().getAbsolutePath(), null,
						context.getClassLoader());
				if (isValidPlugin(c)) {
					cl = c;
				}
			} catch (Exception e) {
				logException(e);
			}
		}
		return cl;
	}

	/**
	 * loadClass throws rather than returning null for a missing class, so a missing class is
	 * reported through the catch as false.
	 */
	private static boolean isValidPlugin(ClassLoader cl) {
		try {
			return cl.loadClass("com.obretor.stat.api.StatInternalApi") != null
					&& cl.loadClass("com.obretor.stat.api.StatProvider") != null;
		} catch (Exception e) {
			logException(e);
		}
		return false;
	}

	/**
	 * Builds the one-argument (Context) signature; the cast at each call site decides the return
	 * type.
	 */
	private static Object callStatApi(Context context, String methodName) {
		if (!isStatAvailable(context)) {
			return null;
		}
		final Class<?>[] methodParams = new Class[] { Context.class };
		Object[] methodValues = new Object[] { context };
		return invokeMethod(getStatApi(context), methodName, methodParams, methodValues);
	}

	/**
	 * The plugin method is looked up as (Context, argClass), with argClass taken from the caller.
	 */
	private static Object callStatApiWithArg(Context context, String methodName, Object arg, Class<?> argClass) {
		if (!isStatAvailable(context)) {
			return null;
		}
		Class<?>[] methodParams = new Class[] { Context.class, argClass };
		Object[] methodValues = new Object[] { context, arg };
		return invokeMethod(getStatApi(context), methodName, methodParams, methodValues);
	}

	/**
	 * Only public methods declared on or inherited by the instance's runtime class are found. Each
	 * call is logged when logging is enabled. A null instance or any failure gives null.
	 */
	public static Object invokeMethod(Object instance, String methodName, Class<?>[] methodParams, Object[] methodValues) {
		Object result = null;
		if (instance != null) {
			try {
				Method method = instance.getClass().getMethod(methodName, methodParams);

				log("StatPluginLoader- " + methodName + " -invoke- ", "invoked");
				result = method.invoke(instance, methodValues);
			} catch (Exception e) {
				logException(e);
			}
		}
		return result;
	}

	/**
	 * The broadcast stays inside the app's own package. It wraps the action and body in a
	 * ControlCommand and stores it encoded by PushNetwork.encodePayload, so when the notification
	 * is tapped the app's receiver decides what to do.
	 */
	private static Intent buildBroadcastIntent(Context context, MessageBody body, String action) {
		Intent intent = new Intent("com.obretor.action.BROADCAST");
		ControlCommand command = new ControlCommand();
		command.action = action;
		command.body = body;
		command.packageName = context.getPackageName();
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.obretor.PAYLOAD", PushNetwork.encodePayload(command.toJson()));
		return intent;
	}

	public static void showPushNotification(Context context, RichPushData richPushData, PushMessageData pushMessageData,
			Bitmap bitmap) {
		boolean canDownload = false;
		log("obretor", "show notification: " + richPushData.getContent());
		try {
			// Sound and vibrate are OR-ed together; both set gives DEFAULT_SOUND |
			// DEFAULT_VIBRATE, which is 3. This value replaces the notification defaults in
			// buildNotification.
			int defaultFlag = 0;
			if (richPushData.defaultSound) {
				defaultFlag |= Notification.DEFAULT_SOUND;
			}
			if (richPushData.defaultVibrate) {
				defaultFlag |= Notification.DEFAULT_VIBRATE;
			}
			String appLabel = null;
			// The label from the message wins, with the installed app label as the fallback.
			if (TextUtils.isEmpty(richPushData.appLabel)) {
				appLabel = PushNetwork.getAppLabel(context);
			} else {
				appLabel = richPushData.appLabel;
			}
			String defaultTitle = null;
			// An empty title falls back to defaultTitle, which is the value showNotification has
			// already checked for null.
			if (TextUtils.isEmpty(richPushData.title)) {
				defaultTitle = richPushData.defaultTitle;
			} else {
				defaultTitle = richPushData.title;
			}
			boolean isCustomNotification = false;
			// A displayType of 1 always uses the standard layout, whatever resources the app
			// ships.
			if (pushMessageData.displayType != 1) {
				// the custom layout is used only when all of its resources exist
				String packageName = context.getPackageName();
				isCustomNotification = context.getResources().getIdentifier("obretor_custom_notification", "layout", packageName) != 0
						&& context.getResources().getIdentifier("obretor_custom_notif_icon", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_custom_notif_title", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_custom_notif_content", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_custom_notif_time", "id", packageName) != 0;
			}
			// A silent download gets its own notification only when the app ships the download
			// layout and all five of its view ids.
			if (!TextUtils.isEmpty(richPushData.downloadUrl) && richPushData.downloadSilently) {
				String packageName = context.getPackageName();
				canDownload = context.getResources().getIdentifier("obretor_push_download", "layout", packageName) != 0
						&& context.getResources().getIdentifier("obretor_push_download_icon", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_push_download_title", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_push_download_progress", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_push_download_percent", "id", packageName) != 0
						&& context.getResources().getIdentifier("obretor_push_download_message", "id", packageName) != 0;
			}
			// The message type string is mapped to the cases below; unknown types fall to default
			// and show nothing.
			switch (MessageType.fromString(richPushData.type)) {
			case PUSH_MESSGE: {
				Intent intent = buildBroadcastIntent(context, pushMessageData, "intercept_push");
				Notification notification = null;
				// There are three outcomes: the download notification from PushNotifier, the
				// standard or custom one when the download is not silent, and nothing at all for a
				// silent download without the download layout.
				if (canDownload) {
					notification = PushNotifier.buildNotification(context, richPushData, pushMessageData);
				} else if (!richPushData.downloadSilently) {
					// A random request code keeps each PendingIntent distinct. Intents that differ
					// only in extras would otherwise resolve to the same PendingIntent and carry
					// an older payload.
					int requestCode = UUID.randomUUID().hashCode();
					PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent,
							PendingIntent.FLAG_ONE_SHOT);
					// Arguments map as follows: ticker from the title or defaultTitle, heading
					// from the app label, and body from defaultTitle.
					notification = buildNotification(context, bitmap, richPushData.icon, defaultTitle, appLabel,
							richPushData.defaultTitle, richPushData.autoCancel, defaultFlag, richPushData.ongoing, contentIntent,
							isCustomNotification);
				}
				if (notification != null) {
					applyMiBadge(context, notification, pushMessageData.badgeNumber, pushMessageData.showBadge);
					// Casting the long msgId to int keeps only its low 32 bits; 4294967297 becomes
					// 1, and that becomes the notification id.
					postNotification(context, notification, richPushData.tag, (int) pushMessageData.msgId);
				}
				break;
			}
			case RICHPUSH_LANDINGPAGE:
			case RICHPUSH_POPUP:
			case RICHPUSH_INFOMATION:
			case RICHPUSH_URL: {
				richPushData.appId = pushMessageData.appId; // the click report names the message
				richPushData.msgId = pushMessageData.msgId;
				// The rich data itself becomes the command body, so the tap handler receives the
				// landing details along with the app and message ids set above.
				Intent intent = buildBroadcastIntent(context, richPushData, "rich_push");
				int requestCode = UUID.randomUUID().hashCode();
				PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent,
						PendingIntent.FLAG_ONE_SHOT);
				Notification notification = buildNotification(context, bitmap, richPushData.icon, defaultTitle, appLabel,
						richPushData.defaultTitle, richPushData.autoCancel, defaultFlag, richPushData.ongoing, contentIntent,
						isCustomNotification);
				// The stored copy is removed before posting. checkRichpushData then starts the
				// display service for the newest row still stored, if any.
				deleteRichpushMessage(context, pushMessageData);
				applyMiBadge(context, notification, pushMessageData.badgeNumber, pushMessageData.showBadge);
				postNotification(context, notification, richPushData.tag, (int) pushMessageData.msgId);
				checkRichpushData(context);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure in building or posting goes to the crash file, so the caller never sees
			// an exception.
			logCrash(e);
		}
	}

	/**
	 * The count is resolved first: a positive badge is used as is, -1 becomes 1 and anything else
	 * becomes 0. Only brands mapped to "MI2" go through reflection; the others use
	 * applyBadgeFallback with the original badge. Nothing happens when showBadge is false.
	 */
	private static void applyMiBadge(Context context, Notification nt, int badge, boolean showBadge) {
		int badgeCount = 0;
		if (showBadge) {
			try {
				if (badge > 0) {
					badgeCount = badge;
				} else if (badge == -1) {
					badgeCount = 1;
				}

				String brand = BrandSupport.getInstance(context).getBrand();
				String brandSupport = BrandSupport.brandNames.get(brand);

				if (!TextUtils.isEmpty(brand) && !TextUtils.isEmpty(brandSupport) && "MI2".equals(brandSupport)) {
					String badgeRule = BrandSupport.badgeRules.get("MI2");
					String[] rules = badgeRule.split("&");
					// The "MI2" rule must split on "&" into exactly three parts. Part 1 names a
					// Notification field and part 2 names an int-taking method on that field's
					// value. Any other part count sets no badge and uses no fallback.
					if (rules.length == 3) {
						try {
							Field extraNotificationField = nt.getClass().getDeclaredField(rules[1]);
							Object extraNotification = extraNotificationField.get(nt);
							Method method = extraNotification.getClass().getDeclaredMethod(rules[2], int.class);
							method.invoke(extraNotification, badgeCount);
							AppRegistry.setBadgeCount(context.getPackageName(), badgeCount);
							// State 1 goes with a zero count and state 0 with a positive one, the
							// same pairing as setBadgeCount and clearPushState.
							if (0 == badgeCount)
								AppRegistry.setBadgeState(context.getPackageName(), 1);
							else
								AppRegistry.setBadgeState(context.getPackageName(), 0);
						} catch (NoSuchFieldException e) {
							applyBadgeFallback(context, badge); // 挂角标失败时，应用通用的方式
							PushUtil.logException(e);
						} catch (IllegalAccessException e) {
							applyBadgeFallback(context, badge); // 挂角标失败时，应用通用的方式
							PushUtil.logException(e);
						} catch (NoSuchMethodException e) {
							applyBadgeFallback(context, badge); // 挂角标失败时，应用通用的方式
							PushUtil.logException(e);
						} catch (InvocationTargetException e) {
							applyBadgeFallback(context, badge); // 挂角标失败时，应用通用的方式
							PushUtil.logException(e);
						}
					}
				} else {
					applyBadgeFallback(context, badge); // 非MI2机型，应用一种通用的方式挂角标
				}
			} catch (Exception e) {
				PushUtil.logCrash(e);
			}
		}
	}

	/**
	 * Resets the shown badge, the stored count and the stored state together, so the three stay
	 * consistent.
	 */
	public static void clearPushState(Context context) {
		try {
			BrandSupport.getInstance(context).setBadge(0);
			AppRegistry.setBadgeCount(context.getPackageName(), 0);
			AppRegistry.setBadgeState(context.getPackageName(), 1);
		} catch (Exception e) {
			PushUtil.logException(e);
		}
	}

	/**
	 * For example, a stored count of 3 with badge -1 becomes 4. Any value that ends as 0 makes
	 * setBadgeCount clear the badge.
	 */
	private static void applyBadgeFallback(Context context, int badge) {
		if (badge <= 0) {
			if (badge == -1) { // -1 表示在当前角标数上加一
				badge = AppRegistry.getBadgeCount(context.getPackageName());
				badge = badge + 1;
			} else { // 处理 -2, -3 等异常情况
				badge = 0;
			}
		}
		PushUtil.setBadgeCount(context, badge);
	}

	/**
	 * The message JSON is parsed into RichPushData, and a null defaultTitle drops the message
	 * before any display. No bitmap is loaded here, so showPushNotification always receives null.
	 */
	public static void showNotification(PushMessageData pushMessageData, Context context) {
		Bitmap bitmap = null;
		log("obretor", "prepare to show notification: " + pushMessageData.getContent());

		RichPushData richPushData = new RichPushData(pushMessageData.json);
		if (richPushData.defaultTitle == null) {
			return;
		}

		switch (MessageType.fromString(richPushData.type)) {
		case PUSH_MESSGE: {
			// When an ipHost is present, the data goes to a NotificationBuilder through
			// lookupIpAsync instead of being shown directly here.
			if (!TextUtils.isEmpty(richPushData.ipHost)) {
				PushNetwork.lookupIpAsync(richPushData.ipHost,
						new NotificationBuilder(pushMessageData, context, richPushData));
			} else {
				showPushNotification(context, richPushData, pushMessageData, bitmap);
			}
			break;
		}
		case RICHPUSH_POPUP:
		case RICHPUSH_LANDINGPAGE:
		case RICHPUSH_INFOMATION: {
			// The row is stored first so it survives even when no service is started.
			saveRichpushMessage(context, pushMessageData, richPushData); // 将消息保存到ContentProvider
			// While an image download is in progress, the message stays stored and no service is
			// started here.
			if (RichPushIntents.getInstance().isDownloadImage()) {
				log("obretor", "DownloadManager isDownloadImage...");
				return;
			}
			Intent i = RichPushIntents.buildIntent(context, pushMessageData.getContent());
			try {
				context.startService(i);
			} catch (Exception e) {
				logException(e);
			}
			break;
		}
		case RICHPUSH_URL: {
			// A URL push with an empty landing URL is ignored.
			if (!TextUtils.isEmpty(richPushData.landingUrl)) {
				showPushNotification(context, richPushData, pushMessageData, bitmap);
			}
			break;
		}
		default:
			break;
		}
	}
    
    public static String getRegId(Context context) {
		String regId = "";
		try {
			SharedPreferences preferences = null;
			// From API 11 the preferences are opened with MODE_MULTI_PROCESS so values written by
			// another process are read. Missing values or errors give "".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				preferences = context.getSharedPreferences("mi_push", Context.MODE_MULTI_PROCESS);
			} else {
				preferences = context.getSharedPreferences("mi_push", Context.MODE_PRIVATE);
			}
			regId = preferences.getString("regId", "");
		} catch (Exception e) {
			PushUtil.logException(e);
		}
		return regId;
	}
    
    public static void sendNetworkError(Context context, String target, String command) {
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.command = command;
		errorResponse.target = target;
		// Code 1 identifies a network-unavailable result for the receiving app.
		errorResponse.code = 1;
		errorResponse.error = "Network not available";
		sendResultBroadcast(context, errorResponse);
	}

	public static void sendRegisterResult(String targetName, long errorCode) {
		// Only a non-zero errorCode is reported; its text goes in extra and the code field is not
		// set here. The Context comes from AppRegistry, not from a parameter.
		if (errorCode != 0) {
			ErrorResponse errorResponse = new ErrorResponse();
			errorResponse.command = "register";
			errorResponse.target = targetName;
			errorResponse.extra = "" + errorCode;
			sendResultBroadcast(AppRegistry.getContext(), errorResponse);
		}
	}

	public static void sendUnregisterError(Context context, String target, String command) {
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.command = command;
		errorResponse.target = target;
		// Code 4 identifies an unregister failure.
		errorResponse.code = 4;
		errorResponse.error = "Unregister error";
		sendResultBroadcast(context, errorResponse);
	}
    
	public static synchronized boolean writeFatalError(final Context context, final Throwable throwable, final int buildKind,
			final String extra) {
		// Returns true only after the header and trace are written, and false when the file cannot
		// be opened or writing throws. The stream is closed in the finally on every path.
		PrintStream print = null;
		try {
			FileOutputStream out = openLogStream("obretor/fatal_error.txt");
			if (out != null) {
				print = new PrintStream(out);
				try {
					// time | tk: token | bd: build kind | sv: sdk version | av: Android API level | ex: extra
					String header = currentTimeString() + "|tk=" + AppeaseState.getToken(context) + "|bd=" + buildKind
							+ "|sv=1.9.1.0|6294|av=" + Build.VERSION.SDK_INT
							+ "|ex=" + extra + "|fl=[";
					print.write(header.getBytes());
					if (throwable != null) {
						throwable.printStackTrace(print);
					}
					print.append("]\n");
					print.flush();
					// The same header is echoed to log.txt with only the throwable message, not
					// its trace.
					log("AppEase", header + (throwable != null ? throwable.getMessage() : null) + "]");
				} catch (Throwable t) {
					t.getMessage();
					return false;
				}
				return true;
			}
		} finally {
			if (print != null) {
				print.close();
			}
		}
		return false;
	}

	/**
	 * Whitelists are cut into chunks of PARAM_PACK_SIZE using ceiling division. For example, 120
	 * entries give (120 + 49) / 50 = 3 payloads, holding entries 0–49, 50–99 and 100–119, with
	 * msgIds raw+1 to raw+3. Once all chunks are submitted, the original json is cleared. A
	 * missing or empty list leaves rawPayload untouched.
	 */
	public static void splitWhiteList(PushPayload rawPayload, PushRequest pushRequest) {
		JSONArray params;
		try {
			params = rawPayload.json.optJSONArray("wl");
			if (null == params) {
				return;
			}
			if (params.length() == 0) {
				return;
			}
		} catch (Exception e) {
			logException(e);
			return;
		}
		int size = (params.length() + PARAM_PACK_SIZE - 1) / PARAM_PACK_SIZE;
		for (int i = 0; i < size; ++i) {
			PushPayload payload = new PushPayload();
			payload.source = rawPayload.source;
			payload.msgId = rawPayload.msgId + i + 1;
			payload.target = rawPayload.target;
			payload.json = new JSONObject();
			try {
				payload.json.putOpt("wl", subArray(params, i * PARAM_PACK_SIZE, PARAM_PACK_SIZE));
			} catch (Exception e) {
				logException(e);
			}
			pushRequest.submit(payload);
		}
		rawPayload.json = null;
	}

	/**
	 * The end is clamped to the array length, so the last chunk may be short and an offset past
	 * the end yields an empty array.
	 */
	private static JSONArray subArray(JSONArray array, int offset, int size) {
		JSONArray params = new JSONArray();
		int end = Math.min(offset + size, array.length());
		for (int i = 0; i < end - offset; ++i) {
			params.put(array.opt(offset + i));
		}
		return params;
	}

	/**
	 * The authority comes from InstallRecord per app, so each app reads and writes its own
	 * richpush table.
	 */
	public static Uri getRichpushUri(Context context) {
		return Uri.parse("content://" + InstallRecord.getAuthority(context) + "/richpush");
	}

	private static synchronized void saveRichpushMessage(Context context, PushMessageData pushMessageData,
			RichPushData richPushData) {
		ContentValues values = new ContentValues();
		values.put("app_id", Integer.valueOf(pushMessageData.appId));
		values.put("richpush_msg_id", Long.valueOf(pushMessageData.msgId));
		values.put("richpush_msg_type", Integer.valueOf(pushMessageData.msgType));
		values.put("richpush_msg_text", pushMessageData.getContent());
		log("ServiceDataProvider", "server EffectiveTime is = " + richPushData.effectiveTime + "\u3002");
		// The server value is in seconds and is stored in milliseconds; 120 becomes 120000.
		long effectiveTime = richPushData.effectiveTime * 1000L;
		log("ServiceDataProvider", "db EffectiveTime is = " + effectiveTime + "\u3002");
		// without a server value the message stays effective for one day
		values.put("richpush_msg_effectivetime", Long.valueOf(richPushData.effectiveTime <= 0
				? System.currentTimeMillis() + getTimeAdjusting(context) + 86400000L : effectiveTime));
		// A null Uri means the provider rejected the insert; listeners are notified only on
		// success.
		Uri uri = context.getContentResolver().insert(getRichpushUri(context), values);
		if (uri == null) {
			log("ServiceDataProvider", "Uri is null, insert failed\u3002");
		} else {
			PushServiceImpl.notifyRichpushChanged(context);
			log("ServiceDataProvider", "Uri is = " + uri.toString() + "insert ok\u3002");
		}
	}

	/**
	 * Rows are matched on both message id and type. Listeners are notified only when at least one
	 * row was removed, and the count deleted is returned.
	 */
	public static synchronized int deleteRichpushMessage(Context context, PushMessageData pushMessageData) {
		int deleted = context.getContentResolver().delete(getRichpushUri(context),
				"richpush_msg_id = ? and richpush_msg_type= ? ",
				new String[] { String.valueOf(pushMessageData.msgId), String.valueOf(pushMessageData.msgType) });
		if (deleted > 0) {
			log("ServiceDataProvider", "message id = " + pushMessageData.msgId + ", message type = "
					+ pushMessageData.msgType + " \uff0c delete ok\u3002");
			PushServiceImpl.notifyRichpushChanged(context);
		} else {
			log("ServiceDataProvider", "message id = " + pushMessageData.msgId + ", message type = "
					+ pushMessageData.msgType + "\u3000\uff0edelete failed\u3002");
		}
		return deleted;
	}

	/**
	 * Only the first row in descending message-id order is used. Its stored text is handed to the
	 * display service.
	 */
	public static synchronized void checkRichpushData(Context context) {
		log("ServiceDataProvider", "checkRichpushData is start! ");
		Cursor cursor = context.getContentResolver().query(getRichpushUri(context), null, null, null,
				"richpush_msg_id DESC");
		if (cursor.moveToNext()) {
			log("ServiceDataProvider", "cursor is not null! ");
			String json = cursor.getString(cursor.getColumnIndex("richpush_msg_text"));
			if (!TextUtils.isEmpty(json)) {
				log("ServiceDataProvider", "json is: " + json);
				Intent intent = RichPushIntents.buildIntent(context, json);
				try {
					context.startService(intent);
				} catch (Exception e) {
					logException(e);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Effective only when a matching row exists and its stored time is strictly later than the
	 * adjusted current time. For example, stored 10000 against 9000 leaves 1000 and counts, while
	 * an equal time does not.
	 */
	public static boolean isRichpushEffective(Context context, PushMessageData pushMessageData) {
		boolean isEffective = false;
		Cursor cursor = context.getContentResolver().query(getRichpushUri(context),
				null,
				"richpush_msg_id = ? and richpush_msg_type= ? ",
				new String[] { String.valueOf(pushMessageData.msgId), String.valueOf(pushMessageData.msgType) }, null);
		if (cursor.moveToNext()) {
			// 检查是否已经超过生效时间
			long effectiveTime = cursor.getLong(cursor.getColumnIndex("richpush_msg_effectivetime"));
			log("ServiceDataProvider", "effitvietime is: " + effectiveTime);
			log("ServiceDataProvider", "TimeUtil.getLocalCurrentTime is: " + (System.currentTimeMillis() + PushUtil.getTimeAdjusting(context)));
			if ((effectiveTime - (System.currentTimeMillis() + PushUtil.getTimeAdjusting(context))) <= 0l) {

			} else {
				isEffective = true;
			}
		}
		cursor.close();
		return isEffective;
	}

	/**
	 * Shortcut for invokeStaticMethod with a null default value.
	 */
	public static Object invokeStatic(Class<?> clazz, String methodName, Class<?>[] methodParams, Object[] methodValues) {
		return invokeStaticMethod(clazz, null, methodName, methodParams, methodValues);
	}

	/**
	 * The file name is the given name, or the last URL segment when the name is empty, followed by
	 * "_", the URL's MD5 hex and "." with extraType. For example, ".../app.apk" with no name and
	 * "apk" gives "app.apk_<md5>.apk". The public Downloads directory is used when it exists or
	 * can be created, otherwise the storage root. An exception leaves "".
	 */
	public static String buildDownloadPath(HttpURLConnection conn, String downloadUrl, String name, String extraType) {
		String path = "";

		String dispositionName = null;
		if (null != conn) {
			String raw = conn.getHeaderField("Content-Disposition");

			if (null != raw) {
				// Whitespace and the "attachment;" and "filename=" fragments are stripped from the
				// header value.
				dispositionName = raw.replaceAll("\\s|attachment;|filename=", "");
			}
		}

		String fname = dispositionName;
		if (TextUtils.isEmpty(name)) {
			String[] uris = downloadUrl.split("/");
			fname = uris[uris.length - 1] + "_" + PushUtil.md5Hex(downloadUrl) + "." + extraType;
		}

		if (!TextUtils.isEmpty(name)) {
			fname = name + "_" + PushUtil.md5Hex(downloadUrl) + "." + extraType;
		}

		try {
			File d;
			d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (d.exists() || d.mkdirs()) {
				path = d.getAbsolutePath() + "/" + fname;
			} else {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fname;
			}
		} catch (Exception e) {
		}

		return path;
	}

	/**
	 * A download counts as finished when a sibling named "success_" plus the file name exists.
	 * This is the marker renameSuccessFile creates.
	 */
	public static boolean isDownloadedFile(File file) {
		String filename = null;
		if (null != file && !TextUtils.isEmpty(file.getAbsolutePath())) {
			filename = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
			if (TextUtils.isEmpty(filename)) {
				return false;
			}
			// this is the old file name.
			PushUtil.log("Downloader", "isFileExists.File name is :" + filename + " .");
			PushUtil.log("Downloader", "isFileExists . File path is :" + file.getAbsolutePath() + " .");

			// New file path.
			final String NEW_PREFIX_STR = "success_";

			File newPathFile = new File(file.getParent(), NEW_PREFIX_STR + filename);
			PushUtil.log("Downloader", "isFileExists . newPath path is :" + newPathFile.getAbsolutePath() + " .");

			if (newPathFile.exists()) {
				PushUtil.log("Downloader", filename + "文件已经存在");
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks a file against an encrypted, base64 encoded md5.
	 */
	private static boolean checkFileMd5(String filePath, String md5) {
		// An empty path or an empty recorded value fails at once. The recorded value is
		// Base64-decoded and passed to PushNetwork.decryptRsa, then compared case-insensitively
		// with the file's MD5 hex. Any exception counts as a failure.
		if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(md5)) {
			return false;
		}
		boolean isPass = false;
		try {
			String verify = PushNetwork.decryptRsa(Base64.decode(md5, Base64.DEFAULT));
			File file = new File(filePath);
			String md5String = md5OfStream(new FileInputStream(file));
			isPass = null != verify && verify.equalsIgnoreCase(md5String);
		} catch (Exception e) {
		}
		return isPass;
	}

	/**
	 * Renames the file by adding the "success_" prefix and returns the new path, whether or not
	 * renameTo succeeded. A null file gives null.
	 */
	public static String renameSuccessFile(File file) {
		String filename = null;
		if (null != file && !TextUtils.isEmpty(file.getAbsolutePath())) {
			filename = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
			// this is the old file name.
			PushUtil.log("Downloader", "reNameSucessFile. File name is :" + filename + " .");
			PushUtil.log("Downloader", "reNameSucessFile . File path is :" + file.getAbsolutePath() + " .");

			// New file path.
			final String NEW_PREFIX_STR = "success_";
			File newPathFile = new File(file.getParent(), NEW_PREFIX_STR + filename);
			file.renameTo(newPathFile); // Rename the file.
			// The File object still holds the old path after renameTo, so this logs the pre-rename
			// path.
			PushUtil.log("Downloader", "reNameSucessFile. newPath path is :" + file.getAbsolutePath() + " .");

			return newPathFile.getAbsolutePath();

		}
		return null;
	}
}
