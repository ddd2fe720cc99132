/*
 * Static helpers for an Android app that fetch text over HTTP and HTTPS, build themed dialogs, and
 * render battery icons from digit bitmaps. The address and region lookups go through
 * httpGetWithHeaders and pick fields out of the JSON replies. Server file fetches go through
 * requestUrl, which keeps one OkHttpClient per host in clientCache; each client trusts a single
 * bundled certificate chosen by the host's last character. createDialogBuilder puts an ad layout
 * with view id 1 into the dialog, and showDialog finds that view again to reset its controller on
 * dismiss. The battery icon paths share the cached baseBitmap and borderBitmap and the shared
 * decodeOptions, and the network paths record failures in lastError.
 */
package my.valvoto;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValvoToUtils {
	/**
	 * Both bitmaps are decoded lazily by createBatteryIcon and createChargingBatteryIcon and are
	 * reused until recycled. overlayBitmaps draws into its first argument, so on the untinted
	 * paths the digits land on baseBitmap itself.
	 */
	static Bitmap baseBitmap, borderBitmap;
	static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * Holds the last non-2xx status as text, an exception message from requestUrl, or "-2" from
	 * fetchUrlText.
	 */
	static String lastError = "";
	/**
	 * The key is the host with any port stripped, so every port on one host shares the same client
	 * and pinned certificate.
	 */
	private static HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();

	/**
	 * Reads at most 4096 bytes in one read and requires response.status to be "OK" and a non-empty
	 * result array. Returns null on a network failure, a non-OK status, no results or any JSON
	 * error. For example, level1 "A", level2 "B" and, with detail, level3 "C" give "A B C".
	 */
	static String fetchAddress(String lonlat, boolean detail) {
		String json = httpGetWithHeaders(FineDust.ipPathPrefix + lonlat, 4096, null);
		if (json == null)
			return null;
		try {
			JSONObject receiveObj = new JSONObject(json)
					.getJSONObject("response");
			if (receiveObj.getString("status").equals("OK")) {
				JSONArray jResult = receiveObj.getJSONArray("result");
				if (jResult.length() > 0) {
					JSONObject jRegion = jResult.getJSONObject(0).getJSONObject("structure");
					StringBuilder tmp = new StringBuilder();
					// level1 is mandatory: getString throws when it is missing, the catch swallows
					// the exception, and the method returns null. The space after it is added
					// unconditionally.
					tmp.append(jRegion.getString("level1").trim()).append(' ');
					if (jRegion.has("level2"))
						tmp.append(jRegion.getString("level2").trim());
					if (detail) {
						if (jRegion.has("level3")) {
							if (tmp.length() > 0)
								tmp.append(' ');
							tmp.append(jRegion.getString("level3").trim());
						}
						if (jRegion.has("level4L")) {
							if (tmp.length() > 0)
								tmp.append(' ');
							tmp.append(jRegion.getString("level4L").trim());
						}
					}
					return tmp.toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Works like fetchAddress, but it sends an Authorization header and reads meta.total_count and
	 * the first entry of documents. With detail it adds region_3depth_name.
	 */
	static String fetchRegion(String lonlat, boolean detail) {
		// The header value rotates with uptime. For example, three entries and an uptime of 1000
		// ms select index 1000 % 3 = 1.
		String json = httpGetWithHeaders(FineDust.pollPathPrefix + lonlat, 4096, Collections.singletonMap("Authorization",
				FineDust.urlSplitParts[(int) (SystemClock.uptimeMillis() % FineDust.urlSplitParts.length)]));
		if (json == null)
			return null;
		try {
			JSONObject receiveObj = new JSONObject(json);
			if (receiveObj.getJSONObject("meta").getInt("total_count") > 0) {
				JSONArray jDocuments = receiveObj.getJSONArray("documents");
				if (jDocuments.length() > 0) {
					JSONObject jDocument = jDocuments.getJSONObject(0);
					StringBuilder tmp = new StringBuilder();
					if (jDocument.has("region_1depth_name"))
						tmp.append(jDocument.getString("region_1depth_name").trim()).append(' ');
					if (jDocument.has("region_2depth_name"))
						tmp.append(jDocument.getString("region_2depth_name").trim());
					if (detail) {
						if (jDocument.has("region_3depth_name")) {
							if (tmp.length() > 0)
								tmp.append(' ');
							tmp.append(jDocument.getString("region_3depth_name").trim());
						}
					}
					return tmp.toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * errorCode[0] is both input and output: it carries the server index in, is reset to 0, and
	 * then requestUrl stores the HTTP status there, or 404 after any exception.
	 */
	static String fetchFromServer(Context ctx, String sitekey, String filename, int[] errorCode) {
		int serverIndex = errorCode[0];
		errorCode[0] = 0;
		String api;
		// A first entry of "-" means the server list is unused and sourceKey is the host. The
		// index must not be negative: for example, serverIndex 5 with three servers picks index 2.
		if (FineDust.servers != null && !FineDust.servers[0].equals("-"))
			api = requestUrl(ctx, FineDust.servers[serverIndex % FineDust.servers.length], sitekey + "/" + filename, errorCode);
		else
			api = requestUrl(ctx, FineDust.sourceKey, sitekey + "/" + filename, errorCode);
		return api;
	}

	private static String requestUrl(Context ctx, String server, String file, int[] errorCode) {
		String host = server.split(":")[0];
		int certResId;
		// For example, "host9:8443" gives the host "host9" and certificate c9. A host ending in
		// anything other than 7, 9 or 1 uses c3.
		if (host.endsWith("7"))
			certResId = R.raw.c7;
		else if (host.endsWith("9"))
			certResId = R.raw.c9;
		else if (host.endsWith("1"))
			certResId  = R.raw.c1;
		else
			certResId = R.raw.c3;
		String url = "https://" + server + "/" + file;
		Response response = null;
		try {
			OkHttpClient okHttpClient = clientCache.get(host);
			if (okHttpClient == null) {
				// createHttpClientBuilder returns null when the resource holds no certificate.
				// build() then throws, and the catch below handles it like any other failure, so
				// nothing is cached for that host.
				OkHttpClient.Builder httpClientBuilder = createHttpClientBuilder(ctx, host, certResId);
				okHttpClient = httpClientBuilder.build();
				clientCache.put(host, okHttpClient);
			}
			Request.Builder request = new Request.Builder().url(new URL(url));
			response = okHttpClient.newCall(request.build()).execute();
			ResponseBody body = response.body();
			int code = response.code();
			// Integer division accepts every status from 200 to 299.
			if (code / 100 == 2) {
				// The body must be read here, before the finally block closes the response.
				return body.string();
			} else {
				if (errorCode != null)
					errorCode[0] = code;
				lastError = String.valueOf(code);
			}
		} catch (Exception e) {
			if (errorCode != null) {
				// Every exception is reported as 404, whatever its cause: a timeout, a TLS failure
				// or a rejected hostname.
				errorCode[0] = 404;
			}
			lastError = e.getMessage();
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return null;
	}

	/**
	 * Uses the same server choice as fetchFromServer, with the same non-negative serverIndex rule.
	 * Passing a null errorCode means failures show up only in lastError.
	 */
	static String fetchIp(Context ctx, int serverIndex) {
		String api;
		if (FineDust.servers != null && !FineDust.servers[0].equals("-"))
			api = requestUrl(ctx, FineDust.servers[serverIndex % FineDust.servers.length], "ip.html", null);
		else
			api = requestUrl(ctx, FineDust.sourceKey, "ip.html", null);
		return api;
	}

	/**
	 * Same as fetchIp, but fetches "p.dat".
	 */
	static String fetchDataFile(Context ctx, int serverIndex) {
		String api;
		if (FineDust.servers != null && !FineDust.servers[0].equals("-"))
			api = requestUrl(ctx, FineDust.servers[serverIndex % FineDust.servers.length], "p.dat", null);
		else
			api = requestUrl(ctx, FineDust.sourceKey, "p.dat", null);
		return api;
	}

	/**
	 * messageId is the dialog's visible text. The collected device details go only into the shared
	 * message body.
	 */
	static void showErrorReportDialog(final Context ctx, String msg, int messageId) {
		final String recipient[] = { "support@developer.example" };
		PackageManager pm = ctx.getPackageManager();
		// getInstallerPackageName returns null for sideloaded installs, which is why a placeholder
		// is used.
		String installer = pm.getInstallerPackageName(ctx.getPackageName());
		if (installer == null)
			installer = "(unknown)";
		ActivityManager am = (ActivityManager) ctx.getSystemService(Activity.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		final int memoryClass = am.getMemoryClass();
		// Memory values are shown in kilobytes. For example, availMem 2147483648 bytes shows as
		// "2097152k", and memoryClass is in megabytes, so 256 shows as "262144k".
		String deviceInfo = "\nBuild.MANUFACTURER: " + Build.MANUFACTURER + "\n\nBuild.MODEL: "
				+ Build.MODEL + "\n\nBuild.VERSION.RELEASE: "
				+ Build.VERSION.RELEASE + "\n\nMarket: " + installer
				+ "\n\nRun Count: " + MainActivity.runCount + "\n\n"
				+ mi.availMem / 1024 + "k," + mi.lowMemory + ","
				+ mi.threshold / 1024 + "k," + memoryClass * 1024 + "k"
				+ "\nLocale:" + getDefaultLocale();
		try {
			msg = deviceInfo + "\n\nApp Version: "
					+ pm.getPackageInfo(ctx.getPackageName(), 0).versionName + "\n\n" + msg;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package still produces a report, with version 0.0.0.
			msg = deviceInfo + "\n\nApp Version:0.0.0\n\n" + msg;
		}
		final String reportText = msg;
		// The dialog shows only messageId and sends reportText only when the user presses Send.
		new AlertDialog.Builder(ctx).setTitle(R.string.senderror).setMessage(messageId)
				.setPositiveButton(R.string.send,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								Intent in = new Intent(Intent.ACTION_SEND);
								in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								in.setType("plain/text");
								in.putExtra(Intent.EXTRA_EMAIL, recipient);
								in.putExtra(
										Intent.EXTRA_SUBJECT,
										ctx.getString(R.string.app_name) + " "
												+ ctx.getString(R.string.err));
								in.putExtra(Intent.EXTRA_TEXT, reportText);
								ctx.startActivity(Intent.createChooser(in,
										ctx.getText(R.string.errormail_title2)));
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Shows the builder's dialog and sets its width: 640 dp (320 × 2) when MainActivity.screenSize
	 * is at least 10, otherwise 360 dp, with content height. The view and window lookups come
	 * after show(), because the content view and window are set up by then.
	 */
	static void showDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.show();
		// Id 1 is the container from createAdLayout. Its tag holds the AdBoxController, which is
		// reset when the dialog is dismissed.
		View adBoxLayout = dialog.findViewById(1);
		if (adBoxLayout != null) {
			final AdBoxController abc = (AdBoxController) adBoxLayout.getTag();
			if (abc != null) {
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						abc.resetStep();
					}
				});
			}
		}
		if (MainActivity.screenSize >= 10)
			dialog.getWindow().setLayout(dpToPx(dialog.getContext(), 320) * 2,
					LayoutParams.WRAP_CONTENT);
		else
			dialog.getWindow().setLayout(dpToPx(dialog.getContext(), 360),
					LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Maps the low byte of MainActivity.orientFlags to a list position: 1→1, 0→2, 9→3, 8→4, and
	 * any other value to 0. For example, 0x0305 preselects position 0, and choosing position 3
	 * then stores 0x0309.
	 */
	static void showOrientationDialog(final Activity activity, final Runnable r) {
		Resources res = activity.getResources();
		String[] arr_orient = res.getStringArray(R.array.orient);
		int idx;
		if ((MainActivity.orientFlags & 0xff) == 1)
			idx = 1;
		else if ((MainActivity.orientFlags & 0xff) == 0)
			idx = 2;
		else if ((MainActivity.orientFlags & 0xff) == 9)
			idx = 3;
		else if ((MainActivity.orientFlags & 0xff) == 8)
			idx = 4;
		else
			idx = 0;
		ValvoToUtils.showDialog(createDialogBuilder(activity).setTitle(R.string.orientation)
				.setSingleChoiceItems(arr_orient, idx,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the low byte is replaced; the upper 24 bits are kept.
								// Position 0 writes 4. The new value is saved before the callback
								// runs.
								dialog.dismiss();
								if (which == 1)
									MainActivity.orientFlags = (MainActivity.orientFlags & 0xffffff00) | 1;
								else if (which == 2)
									MainActivity.orientFlags = (MainActivity.orientFlags & 0xffffff00);
								else if (which == 3)
									MainActivity.orientFlags = (MainActivity.orientFlags & 0xffffff00) | 9;
								else if (which == 4)
									MainActivity.orientFlags = (MainActivity.orientFlags & 0xffffff00) | 8;
								else
									MainActivity.orientFlags = (MainActivity.orientFlags & 0xffffff00) | 4;
								MainActivity.savePreferences(activity);
								if (r != null)
									r.run();
							}
						})
				.setNeutralButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}));
	}

	/**
	 * An interruption ends the sleep early and is swallowed. Thread.sleep clears the interrupt
	 * status when it throws, and the status is not set again.
	 */
	static void sleepQuietly(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the text "head\ndata" in which only data is colored, sized to 0.8 and optionally
	 * bold. It is also squeezed horizontally when it contains '/' after its first character or has
	 * no '.'.
	 */
	static CharSequence buildTitledText(String head, String data, int color, boolean bold) {
		boolean alone = data.indexOf('/') > 0 || data.indexOf('.') < 0;
		int len = head.length();
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(head + '\n' + data);
		stringBuilder.setSpan(new ForegroundColorSpan(color), len + 1, len + 1 + data.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		stringBuilder.setSpan(new RelativeSizeSpan(0.8f), len + 1, len + 1 + data.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		if (alone) {
			float scale;
			// Longer text is squeezed more. For example, "12345" has no '.', has length 5 and gets
			// 0.7; "3.5" contains a '.' and no '/', so it is not squeezed.
			if (data.length() > 6)
				scale = 0.5f;
			else if (data.length() > 5)
				scale = 0.6f;
			else if (data.length() > 4)
				scale = 0.7f;
			else if (data.length() > 3)
				scale = 0.8f;
			else
				scale = 0.9f;
			stringBuilder.setSpan(new ScaleXSpan(scale), len + 1, len + 1 + data.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		if (bold)
			stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), len + 1, len + 1 + data.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return stringBuilder;
	}

	/**
	 * Text before the first "\n\n" (which must not start at index 0) stays plain. The rest is
	 * indented two spaces per line and shown at 0.9 size. A tail starting at colonPos is kept
	 * unindented and colored endColor when that is nonzero. Without "\n\n" the input comes back as
	 * a plain String.
	 */
	public static CharSequence buildStyledMessage(String str, int colonPos, int endColor) {
		CharSequence result = str;
		String prefix;
		String suffix = "";
		boolean hasSuffix = false;
		int pos = str.indexOf("\n\n");
		if (pos > 0) {
			prefix = str.substring(0, pos + 2);
			if (colonPos > 0) {
				suffix = str.substring(colonPos);
				// colonPos must lie after the "\n\n"; otherwise substring throws.
				str = str.substring(pos + 2, colonPos).replace("\n", "\n  ");
				hasSuffix = true;
			} else
				str = str.substring(pos + 2).replace("\n", "\n  ");
			pos = str.length();
			String rebuilt = prefix + "  " + str;
			if (suffix.length() > 0) {
				rebuilt += suffix;
			}
			str = rebuilt;
			SpannableStringBuilder styled = new SpannableStringBuilder(str);
			// Example: "T\n\nab\ncd: x" with colonPos 8 becomes "T\n\n  ab\n  cd: x". The 0.9 span
			// starts at 5, and the color span starts at 3 + 2 + 7 = 12, which is the ':'.
			styled.setSpan(new RelativeSizeSpan(0.9f), prefix.length() + 2, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			if (hasSuffix && endColor != 0) {
				styled.setSpan(new ForegroundColorSpan(endColor), prefix.length()
						+ 2 + pos, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			result = styled;
		}
		return result;
	}

	static String stackTraceToString(Throwable t) {
		final Writer writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		t.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Compares up to three dot-separated integer parts and treats missing parts as 0. Any part
	 * beyond the third is ignored. The sign of the result gives the order. For example, "1.2.10"
	 * against "1.3" gives 2 − 3 = −1, and "1.2" against "1.2.0" gives 0.
	 */
	static int compareVersions(String ver1, String ver2) {
		int ret = 0;
		String[] v1 = ver1.split("\\.");
		String[] v2 = ver2.split("\\.");
		try {
			if (v1.length > 0 && v2.length > 0) {
				ret = Integer.parseInt(v1[0]) - Integer.parseInt(v2[0]);
				if (ret == 0) {
					ret = (v1.length > 1 ? Integer.parseInt(v1[1]) : 0)
							- (v2.length > 1 ? Integer.parseInt(v2[1]) : 0);
					if (ret == 0) {
						ret = (v1.length > 2 ? Integer.parseInt(v1[2]) : 0)
								- (v2.length > 2 ? Integer.parseInt(v2[2]) : 0);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return ret;
	}

	static GradientDrawable createSolidDrawable(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		return shape;
	}

	/**
	 * Expects the URL-safe alphabet without line wrapping. Returns null when the input is not
	 * valid Base64.
	 */
	static String decodeBase64(String str) {
		try {
			return new String(Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Set from the display metrics on the first dpToPx call and kept for the life of the process.
	 */
	static float density;

	static int dpToPx(Context ctx, float n) {
		if (density == 0.0f)
			density = ctx.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel. For example, 7 dp at a density of 1.5 gives 10.5 + 0.5 =
		// 11.
		return (int) (n * density + 0.5f);
	}

	/**
	 * Haversine ground distance with a 6371 km radius, combined with the altitude difference by
	 * Pythagoras and truncated to whole meters. Note the argument order: both latitudes come
	 * first, then both longitudes. For example, one degree of latitude is about 111195 m.
	 */
	public static long distanceMeters(double lat1, double lat2, double lon1, double lon2, double altitude1, double altitude2) {
		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// 6371 km: mean earth radius
		double distance = c * 6371 * 1000;
		double height = altitude1 - altitude2;
		distance = Math.pow(distance, 2) + Math.pow(height, 2);
		return (long) Math.sqrt(distance);
	}

	/**
	 * Dark colors (value below 0.5) are lightened by 0.3 and the others darkened by 0.4, so the
	 * value stays within 0.1–0.8. Saturation drops by 0.4 with a floor of 0. For example, value
	 * 0.8 and saturation 0.5 become 0.4 and 0.1. HSVToColor returns an opaque color.
	 */
	static int adjustColor(int color) {
		final float lighten = 0.3f;
		final float darken = 0.4f;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if (hsv[2] < 0.5f)
			hsv[2] += lighten;
		else
			hsv[2] -= darken;
		hsv[1] = Math.max(0, hsv[1] - darken);
		return Color.HSVToColor(hsv);
	}

	/**
	 * Builds a black vertical strip with view id 1: a 7 dp spacer, a RelativeLayout whose height
	 * comes from R.dimen.maru_adbox_height, and another 7 dp spacer. showDialog relies on the id
	 * and on the AdBoxController stored as the tag. runStep is called before the layout is
	 * attached to any dialog.
	 */
	static LinearLayout createAdLayout(Activity ctx) {
		LinearLayout linearLayout = new LinearLayout(ctx, null);
		linearLayout.setId(1);
		linearLayout.setBackgroundColor(Color.BLACK);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		View sep = new View(ctx, null);
		sep.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(ctx, 7)));
		linearLayout.addView(sep);
		final RelativeLayout adLayout = new RelativeLayout(ctx, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ctx.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height));
		params.gravity = Gravity.CENTER_HORIZONTAL;
		adLayout.setLayoutParams(params);
		adLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.addView(adLayout);
		View sep2 = new View(ctx, null);
		sep2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(ctx, 7)));
		linearLayout.addView(sep2);
		AdBoxController abc = AdBoxController.getInstance(ctx, adLayout, 49, false);
		linearLayout.setTag(abc);
		abc.runStep();
		return linearLayout;
	}

	/**
	 * Level must be between 0 and 100, because other values index past the digit arrays. Levels
	 * 26–99 use a tens and a ones digit and 100 uses three digits. These are only tinted when
	 * valColorRGB is nonzero; otherwise they are stacked onto baseBitmap. Levels 25 and below are
	 * always tinted by drawBatteryLevel.
	 */
	static Bitmap createBatteryIcon(Context context, int color,
									int valColorRGB, int level) {
		Resources res = context.getResources();
		Bitmap batteryVal;
		// Decoding as mutable is what lets overlayBitmaps wrap baseBitmap in a Canvas and draw on
		// it.
		decodeOptions.inMutable = true;
		if (baseBitmap == null || baseBitmap.isRecycled())
			baseBitmap = BitmapFactory.decodeResource(res,
					R.drawable.battery_base, decodeOptions);
		if (borderBitmap == null || borderBitmap.isRecycled())
			borderBitmap = BitmapFactory.decodeResource(res,
					R.drawable.battery_border, decodeOptions);
		Bitmap bmpInner;
		if (level == 100) {
			if (valColorRGB != 0)
				return drawBatteryLevel(baseBitmap, color, valColorRGB, level, borderBitmap,
						BitmapFactory.decodeResource(res, R.drawable.battery_n100,
								decodeOptions),
						BitmapFactory.decodeResource(res, R.drawable.battery_n00,
								decodeOptions),
						BitmapFactory.decodeResource(res, R.drawable.battery_n0,
								decodeOptions));
			else
				batteryVal = overlayBitmaps(baseBitmap, borderBitmap,
					BitmapFactory.decodeResource(res, R.drawable.battery_n100,
							decodeOptions),
					BitmapFactory.decodeResource(res, R.drawable.battery_n00,
							decodeOptions),
					BitmapFactory.decodeResource(res, R.drawable.battery_n0,
							decodeOptions));
		} else if (level > 25) {
			// For example, level 47 picks tensIcons[4] and onesIcons[7].
			if (valColorRGB != 0)
				return drawBatteryLevel(baseBitmap, color, valColorRGB, level, borderBitmap,
						BitmapFactory.decodeResource(res, tensIcons[level / 10],
								decodeOptions),
						BitmapFactory.decodeResource(res, onesIcons[level % 10],
								decodeOptions));
			else
				batteryVal = overlayBitmaps(baseBitmap, borderBitmap,
					BitmapFactory.decodeResource(res, tensIcons[level / 10],
							decodeOptions),
					BitmapFactory.decodeResource(res, onesIcons[level % 10],
							decodeOptions));
		} else if (level > 19) {
			// Levels 20–25 and 10–19 use a fixed tens digit. For example, 23 draws n20 and
			// onesIcons[3].
			batteryVal = drawBatteryLevel(baseBitmap, color, valColorRGB, level, borderBitmap,
					BitmapFactory.decodeResource(res,
							R.drawable.battery_n20, decodeOptions),
					BitmapFactory.decodeResource(res, onesIcons[level % 10],
							decodeOptions));
		} else if (level > 9) {
			batteryVal = drawBatteryLevel(baseBitmap, color, valColorRGB, level, borderBitmap,
					BitmapFactory.decodeResource(res,
							R.drawable.battery_n10, decodeOptions),
					BitmapFactory.decodeResource(res, onesIcons[level % 10],
							decodeOptions));
		} else {
			bmpInner = BitmapFactory.decodeResource(res, onesIcons[level],
					decodeOptions);
			batteryVal = drawBatteryLevel(baseBitmap, color, valColorRGB, level,
				borderBitmap, bmpInner);
		}
		return batteryVal;
	}

	/**
	 * Returns the trimmed value of the first comma-separated part whose key is exactly "CN",
	 * ignoring case. For example, "CN=a.example,O=x" gives "a.example". Keys are not trimmed, so "
	 * CN=..." after a comma does not match. If no part matches, it returns the first part's value,
	 * or the first part itself when it has no '='.
	 */
	static String getCommonName(Principal principal) {
		String name = principal.getName();
		String[] parts = name.split(",");
		for (String s : parts) {
			String[] keyValue = s.split("=");
			if (keyValue.length > 1) {
				if (keyValue[0].equalsIgnoreCase("CN")) {
					return keyValue[1].trim();
				}
			}
		}
		String first = parts[0];
		String[] firstKeyValue = first.split("=");
		return (firstKeyValue.length > 1) ? firstKeyValue[1].trim() : first;
	}

	/**
	 * Uses the same cached base and border as createBatteryIcon, but draws the charge symbol in
	 * place of digits.
	 */
	static Bitmap createChargingBatteryIcon(Context context, int color, int valColorRGB, int level) {
		Resources res = context.getResources();
		decodeOptions.inMutable = true;
		if (baseBitmap == null || baseBitmap.isRecycled())
			baseBitmap = BitmapFactory.decodeResource(res, R.drawable.battery_base,
					decodeOptions);
		if (borderBitmap == null || borderBitmap.isRecycled())
			borderBitmap = BitmapFactory.decodeResource(res,
					R.drawable.battery_border, decodeOptions);
		return drawBatteryLevel(baseBitmap, color, valColorRGB, level, borderBitmap,
				BitmapFactory.decodeResource(res, R.drawable.battery_charge,
						decodeOptions));
	}

	@SuppressWarnings("deprecation")
	static String getAppVersion(Context context) {
		String strVersion = "0.0.0";
		try {
			PackageManager pmanager = context.getPackageManager();
			if (pmanager != null) {
				PackageInfo pinfo = pmanager.getPackageInfo(
						context.getPackageName(), 0);
				if (pinfo != null)
					strVersion = pinfo.versionName;
			}
		} catch (Exception e) {
		}
		return strVersion;
	}

	/**
	 * createBatteryIcon indexes this by level / 10 for levels 26–99; n00 also serves as the middle
	 * digit of 100.
	 */
	static final int tensIcons[] = { R.drawable.battery_n00,
			R.drawable.battery_n10, R.drawable.battery_n20,
			R.drawable.battery_n30, R.drawable.battery_n40,
			R.drawable.battery_n50, R.drawable.battery_n60,
			R.drawable.battery_n70, R.drawable.battery_n80,
			R.drawable.battery_n90 };

	static final int onesIcons[] = { R.drawable.battery_n0,
			R.drawable.battery_n1, R.drawable.battery_n2, R.drawable.battery_n3,
			R.drawable.battery_n4, R.drawable.battery_n5, R.drawable.battery_n6,
			R.drawable.battery_n7, R.drawable.battery_n8, R.drawable.battery_n9 };

	/**
	 * Tries the market: scheme first, then the store's web page, and finally shows a toast when
	 * neither can be opened.
	 */
	static void openMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.valvoto"));
		final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION;
		intent.setFlags(INTENT_FLAGS);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Not exist Google-android market.
			Intent webIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=my.valvoto"));
			webIntent.setFlags(INTENT_FLAGS);
			try {
				context.startActivity(webIntent);
			} catch (ActivityNotFoundException ae) {
				Toast.makeText(context, R.string.est_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressWarnings("deprecation")
	static Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	/**
	 * Returns the station closest to myloc, skipping any station equal to last, so passing the
	 * previous result yields the next candidate. Returns null when the list is empty or every
	 * station equals last. On a tie the earlier station wins because the comparison is strict.
	 * Unparsable coordinates throw NumberFormatException.
	 */
	static FineDust.Station findNearestStation(List<FineDust.Station> stations, FineDust.Station myloc, FineDust.Station last) {
		FineDust.Station found = null;
		long dist = Long.MAX_VALUE;
		long newDist;
		for (FineDust.Station station : stations) {
			newDist = distanceMeters(Float.parseFloat(myloc.latitude),
					Float.parseFloat(station.latitude),
					Float.parseFloat(myloc.longitude),
					Float.parseFloat(station.longitude), 0, 0);
			if (newDist < dist && (last == null || !last.equals(station))) {
				dist = newDist;
				found = station;
			}
		}
		return found;
	}

	@SuppressWarnings("deprecation")
	static float getScreenRatio(Display disp) {
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);
		return Math.round(dm.heightPixels * 100 / dm.ydpi) / Math.round(dm.widthPixels / dm.xdpi) / 100.0f;
	}

	@SuppressWarnings("deprecation")
	static int getScreenDiagonalInches(Display disp) {
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);
		float w_inch = dm.widthPixels / dm.xdpi;
		float h_inch = dm.heightPixels / dm.ydpi;
		return (int) Math.sqrt(w_inch * w_inch + h_inch * h_inch);
	}

	/**
	 * The pressed state must be added first, because StateListDrawable uses the first matching
	 * entry and WILD_CARD matches every state.
	 */
	static StateListDrawable createPressedStateDrawable(int defColor, int highColor) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed},
				createSolidDrawable(highColor));
		drawable.addState(StateSet.WILD_CARD, createSolidDrawable(defColor));
		return drawable;
	}

	@SuppressWarnings("deprecation")
	static int getDisplayYdpi(Display disp) {
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);
		return (int) dm.ydpi;
	}

	/**
	 * Builds a client that trusts only the first certificate in the raw resource, held in an
	 * in-memory key store. It uses a 3 s connect timeout and a 30 s read timeout. Returns null
	 * when the resource holds no certificate.
	 */
	static OkHttpClient.Builder createHttpClientBuilder(Context ctx, final String host,
											   int certResId) throws IOException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		InputStream certInStream = ctx.getResources().openRawResource(certResId);
		Collection<? extends Certificate> certs = parseCertificates(certInStream);
		if (certs == null || certs.size() == 0)
			return null;
		Certificate svrcert = certs.iterator().next();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls creates the empty key store, which has to exist before
		// setCertificateEntry.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("cert", svrcert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		// Accepts the connection when any peer certificate has a subject alternative name equal to
		// host. For certificates without such names, the common name is compared instead. Any
		// exception rejects the host.
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				try {
					Certificate[] peerCerts = session.getPeerCertificates();
					X509Certificate[] certs = new X509Certificate[peerCerts.length];
					int i = 0;
					for (Certificate s : peerCerts) {
						certs[i] = (X509Certificate) s;
						Collection<List<?>> subjAltNames = certs[i]
								.getSubjectAlternativeNames();
						if (subjAltNames != null) {
							for (List<?> subjectAltEntry : subjAltNames) {
								// Each entry is a [type, value] list, so the last element is the
								// name itself.
								if (subjectAltEntry.get(subjectAltEntry.size() - 1).equals(host))
									return true;
							}
						} else if (getCommonName(certs[i].getSubjectDN()).equals(host)) {
							return true;
						}
						i++;
					}
				} catch (Exception ignored) {
				}
				return false;
			}
		};
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// The trust manager handed to OkHttp is the first one from the same factory that
		// initialized the SSLContext.
		builder.sslSocketFactory(context.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
		builder.hostnameVerifier(hostnameVerifier);
		builder.connectTimeout(3, TimeUnit.SECONDS);
		builder.readTimeout(30, TimeUnit.SECONDS);
		return builder;
	}

	/**
	 * Returns null when the stream cannot be parsed. The stream is closed in both cases.
	 */
	static Collection<? extends Certificate> parseCertificates(InputStream stream) {
		Collection<? extends Certificate> ret = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ret = cf.generateCertificates(stream);
		} catch (Exception ignored) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignored) {
				}
			}
		}
		return ret;
	}

	/**
	 * Draws mBmps from startPos onward onto a new w × h bitmap. The SRC_IN filter recolors every
	 * pixel to color while keeping each pixel's alpha, and null entries are skipped. The caller's
	 * paint keeps the color and filter set here.
	 */
	static Bitmap createTintedBitmap(int w, int h, int color, int startPos,
			Paint paint, Bitmap... mBmps) {
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		paint.setColor(color);
		paint.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.SRC_IN));
		int i = startPos;
		while (i < mBmps.length) {
			if (mBmps[i] != null) {
				canvas.drawBitmap(mBmps[i], 0, 0, paint);
			}
			i++;
		}
		return newBitmap;
	}

	/**
	 * The first bitmap must be mutable. The others are drawn onto it at the origin, and the same
	 * first bitmap is returned.
	 */
	static Bitmap overlayBitmaps(Bitmap... mBmps) {
		Canvas canvas = new Canvas(mBmps[0]);
		for (int i = 1; i < mBmps.length; i++) {
			if (mBmps[i] != null)
				canvas.drawBitmap(mBmps[i], 0, 0, null);
		}
		return mBmps[0];
	}

	static Bitmap drawBatteryLevel(Bitmap bg, int colorRGB, int fillColor,
			int level, Bitmap... mBmps) {
		int width = bg.getWidth(), height = bg.getHeight();
		// The art is laid out on a grid 72 units wide. The fill runs from fillEdge to 68 units, so
		// it grows leftward as the level rises. With a width of 72, level 0 gives an edge of 68,
		// level 50 gives 38.5, rounded to 39, and level 100 gives 9.
		float unit = (float) width * 1 / 72;
		int fillEdge = (int) Math.round(width - 4 * unit - (59 * unit * level / 100));
		Bitmap newBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(fillColor,
				PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bg, 0, 0, paint);
		// Called with no extra bitmaps, the icon is just the background tinted with fillColor.
		if (mBmps.length == 0)
			return newBitmap;
		paint.setColor(colorRGB);
		paint.setColorFilter(new PorterDuffColorFilter(colorRGB,
				PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(mBmps[0], 0, 0, paint);
		// The fill bar uses colorRGB at alpha 0xb0 and no filter.
		paint.setColor((colorRGB & 0x00ffffff) | 0xb0000000);
		paint.setColorFilter(null);
		canvas.drawRect(new RectF(fillEdge, 11 * unit, 68 * unit, 37 * unit), paint);
		// Starting from index 1 skips the border. Between 1 and 99, digit parts left of the edge
		// are tinted colorRGB and parts over the bar are tinted fillColor. At 100 only the part
		// over the bar is drawn; at 0 or below only the left part is drawn.
		if (level > 0 && level < 100) {
			canvas.drawBitmap(createTintedBitmap(width, height, colorRGB, 1, paint, mBmps), new Rect(0, 0, fillEdge, height),
					new RectF(0, 0, fillEdge, height), paint);
			paint.setColor(fillColor);
			canvas.drawBitmap(createTintedBitmap(width, height, fillColor, 1, paint, mBmps), new Rect(fillEdge, 0, width,
					height), new RectF(fillEdge, 0, width, height), paint);
		} else if (level == 100) {
			paint.setColor(fillColor);
			canvas.drawBitmap(createTintedBitmap(width, height, fillColor, 1, paint, mBmps), new Rect(fillEdge, 0, width,
					height), new RectF(fillEdge, 0, width, height), paint);
		} else {
			canvas.drawBitmap(createTintedBitmap(width, height, colorRGB, 1, paint, mBmps), new Rect(0, 0, fillEdge, height),
					new RectF(0, 0, fillEdge, height), paint);
			paint.setColor(fillColor);
		}
		return newBitmap;
	}

	/**
	 * Applies the Holo Light theme and embeds createAdLayout. Show the result with showDialog so
	 * the ad controller is reset on dismiss.
	 */
	static AlertDialog.Builder createDialogBuilder(Activity activity) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light);
		return new AlertDialog.Builder(ctw).setView(createAdLayout(activity));
	}

	/**
	 * Uses a 500 ms connect timeout and no read timeout. With length > 0 it makes a single read
	 * into a buffer of that size, so it can return fewer bytes than the server sent; otherwise it
	 * reads to the end. Bytes are decoded with the default charset. An empty body makes read
	 * return −1, which throws in the String constructor and leads to "-2".
	 */
	static String fetchUrlText(String uri, int length) {
		InputStream in;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(500);
			int code = conn.getResponseCode();
			if (code / 100 == 2) {
				in = (InputStream) conn.getContent();
				int nRead;
				if (length > 0) {
					byte[] data = new byte[length];
					nRead = in.read(data);
					in.close();
					return new String(data, 0, nRead);

				} else {
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] data = new byte[8192];
					while ((nRead = in.read(data)) > 0)
						outStream.write(data, 0, nRead);
					in.close();
					return new String(outStream.toByteArray());
				}
			}
			lastError = String.valueOf(conn.getResponseCode());
		} catch (Exception e) {
			lastError = "-2";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	/**
	 * Same reading rules as fetchUrlText. Headers must be added before getResponseCode, because
	 * that call opens the connection. Unlike fetchUrlText, exceptions leave lastError unchanged.
	 */
	static String httpGetWithHeaders(String url, int length, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (headers != null) {
				for (String key : headers.keySet())
					conn.addRequestProperty(key, headers.get(key));
			}
			conn.setConnectTimeout(500);
			int code = conn.getResponseCode();
			if (code / 100 == 2) {
				InputStream in = (InputStream) conn.getContent();
				int nRead;
				if (length > 0) {
					byte[] data = new byte[length];
					nRead = in.read(data);
					in.close();
					return new String(data, 0, nRead);

				} else {
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] data = new byte[8192];
					while ((nRead = in.read(data)) > 0)
						outStream.write(data, 0, nRead);
					in.close();
					return new String(outStream.toByteArray());
				}
			}
			lastError = String.valueOf(conn.getResponseCode());
		} catch (Exception ignored) {
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

}
