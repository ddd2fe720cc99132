/*
 * Fetches fine-dust readings (PM10 and PM2.5, plus SO2, CO, O3 and NO2 where the data has them)
 * and shows them in a panel of MainActivity. It grades the readings into a background colour,
 * icons and labels. The constructor binds the views, and startLookup then runs refreshData on a
 * new thread. When MainActivity.isKoreaLocale is set, refreshData calls fetchAndRender. That path
 * resolves a position (stored coordinates, a device fix, or an IP or city-feed lookup), looks up
 * an address, loads a station list and fetches the nearest station's hourly record, with server
 * rotation and a previous-hour fallback. It then loops, refreshing every 20 minutes or after a
 * move of more than 100 m. Other locales use runPolling and fetchCityFeed, which read a single
 * city JSON feed. Readings, the hour key, the cached record and the chosen station live in static
 * fields, so the static helpers and any instance see the same values, and every view change is
 * posted to the UI thread with runOnUiThread.
 */
package my.valvoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network work runs on the thread started by startLookup and never touches views directly.
 * Readings are written to static fields first, and then a Runnable that reads them is posted to
 * the UI thread. resolveDustData and the other static helpers take a Context, so a FloatingWindow
 * can use them as well as MainActivity.
 */
public class FineDust {

    /**
     * Used only by runPolling. It returns true when the feed parses and its status is "ok"; the
     * view update is then queued on the UI thread. It returns false when both URLs fail, the JSON
     * is rejected, or a required key is missing.
     */
    private boolean fetchCityFeed(boolean firstFetch, String hourKey) {
        // uptimeMillis() % 2 picks one of the two city URLs. If it fails, the other is tried after
        // 500 ms. E.g. urlIndex 1 uses index 1 first, then (1+1)%2 = 0.
        long urlIndex = SystemClock.uptimeMillis() % 2;
        String urlText = ValvoToUtils.fetchUrlText(FineDust.cityBaseUrl + FineDust.cityUrlParts[(int) urlIndex], -1);
        if (urlText == null) {
            ValvoToUtils.sleepQuietly(500);
            urlText = ValvoToUtils.fetchUrlText(FineDust.cityBaseUrl + FineDust.cityUrlParts[(int) (urlIndex + 1) % 2], -1);
        }
        // When both fetches return null, the JSON parsing is skipped and only the staleness check
        // below runs.
        if (urlText != null) {
            // timeKey is set as soon as any text arrives, before the JSON is checked. runPolling
            // therefore does not fetch this hour again even if the parse below fails.
            timeKey = hourKey;
            try {
                JSONObject json = new JSONObject(urlText);
                // A missing "data", "iaqi", "pm10" or "pm25" object throws a JSONException. The
                // empty catch below swallows it, and the code falls through to the staleness
                // check, as a non-"ok" status does.
                if (json.getString("status").equalsIgnoreCase("ok")) {
                    JSONObject data = json.getJSONObject("data");
                    JSONObject iaqi = data.getJSONObject("iaqi");
                    JSONObject city = data.getJSONObject("city");
                    JSONObject pm10 = iaqi.getJSONObject("pm10");
                    JSONObject pm25 = iaqi.getJSONObject("pm25");
                    // Both levels are stored before the UI Runnable is posted, so the grade,
                    // colour and icon getters it calls read the new values.
                    pm10Level = pm10.getInt("v");
                    pm25Level = pm25.getInt("v");
                    // When the city object has no "name", the address line shows "..." instead.
                    final String cityName = city.has("name") ? city.getString("name") : "...";
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FineDust fineDust = FineDust.this;
                            // A null root means the panel has been torn down, so there are no
                            // views to update.
                            if (fineDust.root == null) {
                                return;
                            }
                            fineDust.showReadings();
                            FineDust.this.addressText.setText(cityName);
                            FineDust.this.root.setBackgroundColor(FineDust.getBackgroundColor());
                            FineDust.this.pm10Icon.setImageResource(FineDust.this.getPm10Icon());
                            FineDust.this.pm25Icon.setImageResource(FineDust.this.getPm25Icon());
                            FineDust.this.pm10Text.setText(FineDust.this.activity.getString(FineDust.this.getPm10GradeLabel()) + "\n" + FineDust.pm10Level + " ㎍/㎥");
                            FineDust.this.pm25Text.setText(FineDust.this.activity.getString(FineDust.this.getPm25GradeLabel()) + "\n" + FineDust.pm25Level + " ㎍/㎥");

                            try {
                                // Characters 11–12 hold the hour when "s" has the form "yyyy-MM-dd
                                // HH:mm:ss". If the field is missing or shorter, the exception
                                // blanks the info line. Example: hour 14 gives prev 13, so the
                                // text covers 13 to 14.
                                int hour = Integer.parseInt(data.getJSONObject("time").getString("s").substring(11, 13));
                                int prev = hour - 1;
                                // Hour 0 would give prev -1. It is shown as 23 to 24 instead.
                                if (prev < 0) {
                                    prev = 23;
                                    hour = 24;
                                }
                                // The city feed has no station name, so {0} becomes empty while
                                // {1} and {2} take the hour range.
                                FineDust.this.infoText.setText(FineDust.this.activity.getString(R.string.measure).replace("{0}", "").replace("{1}", String.valueOf(prev)).replace("{2}", String.valueOf(hour)));
                            } catch (Exception e) {
                                FineDust.this.infoText.setText("");
                            }
                        }
                    });
                    return true;
                }
            } catch (Exception e) {
            }
        }
        // The plain view replaces the old readings on the first fetch, or when the last
        // success is more than 10800000 ms (3 hours) old. Otherwise the previous readings stay on
        // screen.
        if (firstFetch || System.currentTimeMillis() - lastFetchTime > 10800000) {
            // updateView must run on the UI thread because it changes views. Passing true makes it
            // show either the error text or the last readings marked as delayed.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.updateView(true);
                }
            });
        }
        return false;
    }

    /**
     * Switches the panel from the loading state to the readings state and must run on the UI
     * thread. Resetting retryCount lets startLookup run again after a success.
     */
    private void showReadings() {
        retryCount = 0;
        // These colours are the fixed readings-state palette. updateView uses a time-of-day
        // palette instead, so a later failure switches the colours back.
        int cyan = resources.getColor(R.color.color_myad);
        titleText.setTextColor(cyan);
        pm10Title.setTextColor(cyan);
        pm25Title.setTextColor(cyan);
        loadingView.setVisibility(View.GONE);
        dustLayout.setVisibility(View.VISIBLE);
        addressText.setTextColor(-1056964609);
        pm10Text.setTextColor(-1);
        pm25Text.setTextColor(-1);
        detailText.setTextColor(-1056964609);
        infoText.setTextColor(-1291845633);
        iconButton.setImageResource(R.drawable.iconx);
        // The click listeners are re-bound on every success so that they follow the current state
        // of orientFlags bit 0x400.
        bindClickListeners();
    }

    /**
     * The format must be "yyyyMMddHHmm", so characters 10–11 are the minutes. From minute 20 on it
     * returns the current time; before that it returns the time one hour earlier. Callers keep the
     * first 10 characters as the hour key. Example: 13:05 gives an hour-12 key and 13:25 gives an
     * hour-13 key, so an hour's data is only requested once 20 minutes of it have passed.
     */
    static String formatTimeKey(SimpleDateFormat simpleDateFormat) {
        String currentTime = simpleDateFormat.format(new Date());
        if (Integer.parseInt(currentTime.substring(10, 12)) >= 20) {
            return currentTime;
        }
        return simpleDateFormat.format(new Date(System.currentTimeMillis() - 3600000));
    }

    /**
     * Returns an ARGB colour int for the panel background. A band is chosen only when both levels
     * are below its limits, so the worse pollutant decides. Example (Korea): pm10 35 and pm25 12
     * fail the first test (35 ≥ 31) and pass the second (35 < 41, 12 < 21). The Korea steps match
     * getGradeLabel from its second step on, so "best" and "verygood" share the first colour. The
     * initial -1 levels fall in the first band.
     */
    static int getBackgroundColor() {
        if (MainActivity.isKoreaLocale) {
            if (pm10Level < 31 && pm25Level < 16) {
                return -15173677;
            }
            if (pm10Level < 41 && pm25Level < 21) {
                return -16738138;
            }
            if (pm10Level < 51 && pm25Level < 26) {
                return -11432135;
            }
            if (pm10Level < 76 && pm25Level < 38) {
                return -3372288;
            }
            if (pm10Level < 101 && pm25Level < 51) {
                return -1683200;
            }
            if (pm10Level < 151 && pm25Level < 76) {
                return -3725529;
            }
            return -13619152;
        }
        // Outside Korea there are six bands. Both pollutants are measured against the same limits:
        // 51, 101, 151, 201 and 301.
        if (pm10Level < 51 && pm25Level < 51) {
            return -8867011;
        }
        if (pm10Level < 101 && pm25Level < 101) {
            return -5002430;
        }
        if (pm10Level < 151 && pm25Level < 151) {
            return -5020382;
        }
        if (pm10Level < 201 && pm25Level < 201) {
            return -5036519;
        }
        if (pm10Level < 301 && pm25Level < 301) {
            return -7977578;
        }
        return -13619152;
    }

    /**
     * Builds a four-line gas summary with the station name on top, separated by blank lines. The
     * values are the strings stored by fetchAndRender or updateAirQuality, which are "-" when the
     * record had no gas fields.
     */
    private CharSequence buildDetailText() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.activity.getString(R.string.microdust3));
        sb.append(": ");
        sb.append(stationName);
        sb.append("\n\nSO");
        // sb.length() is read before the digit is appended, so the index points at the "2" of SO2,
        // not at the letters before it.
        int so2Digit = sb.length();
        sb.append("2: ");
        sb.append(so2Value);
        sb.append(" ppm\n\nCO: ");
        sb.append(coValue);
        sb.append(" ppm\n\nO");
        int o3Digit = sb.length();
        sb.append("3: ");
        sb.append(o3Value);
        sb.append(" ppm\n\nNO");
        int no2Digit = sb.length();
        sb.append("2: ");
        sb.append(no2Value);
        sb.append(" ppm");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sb);
        // so2Digit, o3Digit and no2Digit are taken right after "SO", "O" and "NO", so each 0.8 span
        // covers only the digit that follows them.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), so2Digit, so2Digit + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), o3Digit, o3Digit + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), no2Digit, no2Digit + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Waits for the lookup started by requestLocation, polling the locating flag every 10 ms up to
     * 300 times, which is about 3 seconds. It then turns lastLocation into a Station. The null
     * name and null source mark a device fix, which callers treat as precise.
     */
    private static Station getLastLocation() {
        int i = 0;
        while (locating && i < 300) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            i++;
        }
        Location location = lastLocation;
        if (location != null) {
            return new Station(String.valueOf(location.getLatitude()), String.valueOf(lastLocation.getLongitude()), null, null);
        }
        return null;
    }

    /**
     * Tries the position sources in order: MainActivity.latLon, then the device fix, then an IP
     * lookup, then the city feed's geo array. The last two set source to "ip", which makes the
     * address lookups less precise. It returns null if no IP can be obtained or every source
     * fails.
     */
    static Station resolveStation(Context context, int serverIndex) {
        Station station = null;
        String latLon = MainActivity.latLon;
        if (latLon != null) {
            // latLon must hold "latitude\tlongitude". Example: "37.5\t127.0" gives latitude "37.5"
            // and longitude "127.0". A value without a tab throws ArrayIndexOutOfBoundsException
            // here, because this split is not inside a try.
            String[] parts = latLon.split("\t");
            station = new Station(parts[0], parts[1], null, null);
        } else {
            Station lastFix = getLastLocation();
            if (lastFix != null) {
                station = lastFix;
            }
        }
        if (station != null) {
            return station;
        }
        String ip = ValvoToUtils.fetchIp(context, serverIndex);
        if (ip == null) {
            return null;
        }
        // One of the two ipUrlParts entries is picked by uptime parity, and the IP is appended as
        // the "ip" query parameter. A response without both "latitude" and "longitude" keys falls
        // through to the city feed.
        String urlText = ValvoToUtils.fetchUrlText(FineDust.ipBaseUrl + FineDust.ipUrlParts[(int) (SystemClock.uptimeMillis() % 2)] + "&ip=" + ip, -1);
        if (urlText != null) {
            try {
                JSONObject json = new JSONObject(urlText);
                if (json.has("latitude") && json.has("longitude")) {
                    return new Station(json.getString("latitude"), json.getString("longitude"), null, "ip");
                }
            } catch (Exception e) {
            }
        }
        String urlText2 = ValvoToUtils.fetchUrlText(FineDust.cityBaseUrl + FineDust.cityUrlParts[(int) (SystemClock.uptimeMillis() % 2)], -1);
        if (urlText2 != null) {
            try {
                JSONObject json = new JSONObject(urlText2);
                if (json.getString("status").equalsIgnoreCase("ok")) {
                    JSONArray geo = json.getJSONObject("data").getJSONObject("city").getJSONArray("geo");
                    // The geo array needs at least two entries. Index 0 is used as latitude and
                    // index 1 as longitude, both turned into strings with String.valueOf.
                    if (geo.length() > 1) {
                        return new Station(String.valueOf(geo.getDouble(0)), String.valueOf(geo.getDouble(1)), null, "ip");
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The client is created on first use and kept in a static field. The context from that first
     * call is the one it is built with.
     */
    static FusedLocationProviderClient getLocationClient(Context context) {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return locationClient;
    }

    /**
     * Three icon sets are chosen by bits of MainActivity.orientFlags. Bit 0x200 is tested first,
     * so it wins when 0x400 is also set; otherwise the cat set is used. Korea uses all eight icons
     * (0–7). Elsewhere icons 0 and 2 are never returned. Example: pm10 120 gives icon 6 in Korea
     * (below 151) but icon 4 elsewhere (below 151 after failing 101).
     */
    private int getPm10Icon() {
        if ((MainActivity.orientFlags & 0x200) != 0) {
            if (MainActivity.isKoreaLocale) {
                if (pm10Level < 16) {
                    return R.drawable.emoji2_0;
                }
                if (pm10Level < 31) {
                    return R.drawable.emoji2_1;
                }
                if (pm10Level < 41) {
                    return R.drawable.emoji2_2;
                }
                if (pm10Level < 51) {
                    return R.drawable.emoji2_3;
                }
                if (pm10Level < 76) {
                    return R.drawable.emoji2_4;
                }
                if (pm10Level < 101) {
                    return R.drawable.emoji2_5;
                }
                if (pm10Level < 151) {
                    return R.drawable.emoji2_6;
                }
                return R.drawable.emoji2_7;
            } else if (pm10Level < 51) {
                return R.drawable.emoji2_1;
            } else {
                if (pm10Level < 101) {
                    return R.drawable.emoji2_3;
                }
                if (pm10Level < 151) {
                    return R.drawable.emoji2_4;
                }
                if (pm10Level < 201) {
                    return R.drawable.emoji2_5;
                }
                if (pm10Level < 301) {
                    return R.drawable.emoji2_6;
                }
                return R.drawable.emoji2_7;
            }
        } else if ((MainActivity.orientFlags & 0x400) != 0) {
            if (MainActivity.isKoreaLocale) {
                if (pm10Level < 16) {
                    return R.drawable.han0;
                }
                if (pm10Level < 31) {
                    return R.drawable.han1;
                }
                if (pm10Level < 41) {
                    return R.drawable.han2;
                }
                if (pm10Level < 51) {
                    return R.drawable.han3;
                }
                if (pm10Level < 76) {
                    return R.drawable.han4;
                }
                if (pm10Level < 101) {
                    return R.drawable.han5;
                }
                if (pm10Level < 151) {
                    return R.drawable.han6;
                }
                return R.drawable.han7;
            } else if (pm10Level < 51) {
                return R.drawable.han1;
            } else {
                if (pm10Level < 101) {
                    return R.drawable.han3;
                }
                if (pm10Level < 151) {
                    return R.drawable.han4;
                }
                if (pm10Level < 201) {
                    return R.drawable.han5;
                }
                if (pm10Level < 301) {
                    return R.drawable.han6;
                }
                return R.drawable.han7;
            }
        } else if (MainActivity.isKoreaLocale) {
            if (pm10Level < 16) {
                return R.drawable.cat0;
            }
            if (pm10Level < 31) {
                return R.drawable.cat1;
            }
            if (pm10Level < 41) {
                return R.drawable.cat2;
            }
            if (pm10Level < 51) {
                return R.drawable.cat3;
            }
            if (pm10Level < 76) {
                return R.drawable.cat4;
            }
            if (pm10Level < 101) {
                return R.drawable.cat5;
            }
            if (pm10Level < 151) {
                return R.drawable.cat6;
            }
            return R.drawable.cat7;
        } else if (pm10Level < 51) {
            return R.drawable.cat1;
        } else {
            if (pm10Level < 101) {
                return R.drawable.cat3;
            }
            if (pm10Level < 151) {
                return R.drawable.cat4;
            }
            if (pm10Level < 201) {
                return R.drawable.cat5;
            }
            if (pm10Level < 301) {
                return R.drawable.cat6;
            }
            return R.drawable.cat7;
        }
    }

    /**
     * A combined grade: a step is returned only when both pm10Level and pm25Level are under its
     * limits. Example (Korea): pm10 20, pm25 18 fails best (20 ≥ 16), fails verygood (18 ≥ 16) and
     * passes good (20 < 41, 18 < 21).
     */
    static int getGradeLabel() {
        if (MainActivity.isKoreaLocale) {
            if (pm10Level < 16 && pm25Level < 9) {
                return R.string.best;
            }
            if (pm10Level < 31 && pm25Level < 16) {
                return R.string.verygood;
            }
            if (pm10Level < 41 && pm25Level < 21) {
                return R.string.good;
            }
            if (pm10Level < 51 && pm25Level < 26) {
                return R.string.normal;
            }
            if (pm10Level < 76 && pm25Level < 38) {
                return R.string.alittlebad;
            }
            if (pm10Level < 101 && pm25Level < 51) {
                return R.string.bad;
            }
            if (pm10Level < 151 && pm25Level < 76) {
                return R.string.worse;
            }
            return R.string.worst;
        } else if (pm10Level < 51 && pm25Level < 51) {
            return R.string.good;
        } else {
            if (pm10Level < 101 && pm25Level < 101) {
                return R.string.normal;
            }
            if (pm10Level < 151 && pm25Level < 151) {
                return R.string.alittlebad;
            }
            if (pm10Level < 201 && pm25Level < 201) {
                return R.string.bad;
            }
            if (pm10Level < 301 && pm25Level < 301) {
                return R.string.worse;
            }
            return R.string.worst;
        }
    }

    /**
     * PM10 grade label. Korea limits are 16, 31, 41, 51, 76, 101 and 151; elsewhere 51, 101, 151,
     * 201 and 301. getPm10Icon and getPm10AdviceLabel split at the same values. 45 is "normal" in
     * Korea but "good" elsewhere.
     */
    private int getPm10GradeLabel() {
        if (MainActivity.isKoreaLocale) {
            if (pm10Level < 16) {
                return R.string.best;
            }
            if (pm10Level < 31) {
                return R.string.verygood;
            }
            if (pm10Level < 41) {
                return R.string.good;
            }
            if (pm10Level < 51) {
                return R.string.normal;
            }
            if (pm10Level < 76) {
                return R.string.alittlebad;
            }
            if (pm10Level < 101) {
                return R.string.bad;
            }
            if (pm10Level < 151) {
                return R.string.worse;
            }
            return R.string.worst;
        } else if (pm10Level < 51) {
            return R.string.good;
        } else {
            if (pm10Level < 101) {
                return R.string.normal;
            }
            if (pm10Level < 151) {
                return R.string.alittlebad;
            }
            if (pm10Level < 201) {
                return R.string.bad;
            }
            if (pm10Level < 301) {
                return R.string.worse;
            }
            return R.string.worst;
        }
    }

    /**
     * Returns the longer "2" advice string shown in a toast when the PM10 icon is tapped. The
     * limits match getPm10GradeLabel. Outside Korea, a value below 51 gives verygood2, while the
     * grade label gives good.
     */
    private int getPm10AdviceLabel() {
        if (MainActivity.isKoreaLocale) {
            if (pm10Level < 16) {
                return R.string.best2;
            }
            if (pm10Level < 31) {
                return R.string.verygood2;
            }
            if (pm10Level < 41) {
                return R.string.good2;
            }
            if (pm10Level < 51) {
                return R.string.normal2;
            }
            if (pm10Level < 76) {
                return R.string.alittlebad2;
            }
            if (pm10Level < 101) {
                return R.string.bad2;
            }
            if (pm10Level < 151) {
                return R.string.worse2;
            }
            return R.string.worst2;
        } else if (pm10Level < 51) {
            return R.string.verygood2;
        } else {
            if (pm10Level < 101) {
                return R.string.normal2;
            }
            if (pm10Level < 151) {
                return R.string.alittlebad2;
            }
            if (pm10Level < 201) {
                return R.string.bad2;
            }
            if (pm10Level < 301) {
                return R.string.worse2;
            }
            return R.string.worst2;
        }
    }

    /**
     * PM2.5 icon, with the same sets and flag rules as getPm10Icon. Korea limits are 9, 16, 21,
     * 26, 38, 51 and 76.
     */
    private int getPm25Icon() {
        if ((MainActivity.orientFlags & 0x200) != 0) {
            if (MainActivity.isKoreaLocale) {
                if (pm25Level < 9) {
                    return R.drawable.emoji2_0;
                }
                if (pm25Level < 16) {
                    return R.drawable.emoji2_1;
                }
                if (pm25Level < 21) {
                    return R.drawable.emoji2_2;
                }
                if (pm25Level < 26) {
                    return R.drawable.emoji2_3;
                }
                if (pm25Level < 38) {
                    return R.drawable.emoji2_4;
                }
                if (pm25Level < 51) {
                    return R.drawable.emoji2_5;
                }
                if (pm25Level < 76) {
                    return R.drawable.emoji2_6;
                }
                return R.drawable.emoji2_7;
            } else if (pm25Level < 51) {
                return R.drawable.emoji2_1;
            } else {
                if (pm25Level < 101) {
                    return R.drawable.emoji2_3;
                }
                if (pm25Level < 151) {
                    return R.drawable.emoji2_4;
                }
                if (pm25Level < 201) {
                    return R.drawable.emoji2_5;
                }
                if (pm25Level < 301) {
                    return R.drawable.emoji2_6;
                }
                return R.drawable.emoji2_7;
            }
        } else if ((MainActivity.orientFlags & 0x400) != 0) {
            if (MainActivity.isKoreaLocale) {
                if (pm25Level < 9) {
                    return R.drawable.han0;
                }
                if (pm25Level < 16) {
                    return R.drawable.han1;
                }
                if (pm25Level < 21) {
                    return R.drawable.han2;
                }
                if (pm25Level < 26) {
                    return R.drawable.han3;
                }
                if (pm25Level < 38) {
                    return R.drawable.han4;
                }
                if (pm25Level < 51) {
                    return R.drawable.han5;
                }
                if (pm25Level < 76) {
                    return R.drawable.han6;
                }
                return R.drawable.han7;
            } else if (pm25Level < 51) {
                return R.drawable.han1;
            } else {
                if (pm25Level < 101) {
                    return R.drawable.han3;
                }
                if (pm25Level < 151) {
                    return R.drawable.han4;
                }
                if (pm25Level < 201) {
                    return R.drawable.han5;
                }
                if (pm25Level < 301) {
                    return R.drawable.han6;
                }
                return R.drawable.han7;
            }
        } else if (MainActivity.isKoreaLocale) {
            if (pm25Level < 9) {
                return R.drawable.cat0;
            }
            if (pm25Level < 16) {
                return R.drawable.cat1;
            }
            if (pm25Level < 21) {
                return R.drawable.cat2;
            }
            if (pm25Level < 26) {
                return R.drawable.cat3;
            }
            if (pm25Level < 38) {
                return R.drawable.cat4;
            }
            if (pm25Level < 51) {
                return R.drawable.cat5;
            }
            if (pm25Level < 76) {
                return R.drawable.cat6;
            }
            return R.drawable.cat7;
        } else if (pm25Level < 51) {
            return R.drawable.cat1;
        } else {
            if (pm25Level < 101) {
                return R.drawable.cat3;
            }
            if (pm25Level < 151) {
                return R.drawable.cat4;
            }
            if (pm25Level < 201) {
                return R.drawable.cat5;
            }
            if (pm25Level < 301) {
                return R.drawable.cat6;
            }
            return R.drawable.cat7;
        }
    }

    /**
     * PM2.5 grade label using the Korea limits of getPm25Icon, with the same limits as PM10
     * elsewhere. Example: 30 is alittlebad in Korea (below 38 after failing 26) but good
     * elsewhere.
     */
    private int getPm25GradeLabel() {
        if (MainActivity.isKoreaLocale) {
            if (pm25Level < 9) {
                return R.string.best;
            }
            if (pm25Level < 16) {
                return R.string.verygood;
            }
            if (pm25Level < 21) {
                return R.string.good;
            }
            if (pm25Level < 26) {
                return R.string.normal;
            }
            if (pm25Level < 38) {
                return R.string.alittlebad;
            }
            if (pm25Level < 51) {
                return R.string.bad;
            }
            if (pm25Level < 76) {
                return R.string.worse;
            }
            return R.string.worst;
        } else if (pm25Level < 51) {
            return R.string.good;
        } else {
            if (pm25Level < 101) {
                return R.string.normal;
            }
            if (pm25Level < 151) {
                return R.string.alittlebad;
            }
            if (pm25Level < 201) {
                return R.string.bad;
            }
            if (pm25Level < 301) {
                return R.string.worse;
            }
            return R.string.worst;
        }
    }

    /**
     * PM2.5 advice string for the toast from onPm25IconClick. Its limits match getPm25GradeLabel,
     * except that elsewhere values below 51 give verygood2.
     */
    private int getPm25AdviceLabel() {
        if (MainActivity.isKoreaLocale) {
            if (pm25Level < 9) {
                return R.string.best2;
            }
            if (pm25Level < 16) {
                return R.string.verygood2;
            }
            if (pm25Level < 21) {
                return R.string.good2;
            }
            if (pm25Level < 26) {
                return R.string.normal2;
            }
            if (pm25Level < 38) {
                return R.string.alittlebad2;
            }
            if (pm25Level < 51) {
                return R.string.bad2;
            }
            if (pm25Level < 76) {
                return R.string.worse2;
            }
            return R.string.worst2;
        } else if (pm25Level < 51) {
            return R.string.verygood2;
        } else {
            if (pm25Level < 101) {
                return R.string.normal2;
            }
            if (pm25Level < 151) {
                return R.string.alittlebad2;
            }
            if (pm25Level < 201) {
                return R.string.bad2;
            }
            if (pm25Level < 301) {
                return R.string.worse2;
            }
            return R.string.worst2;
        }
    }

    private static native String a1();
    private static native String a2();
    private static native String a3();
    private static native String a4();
    private static native String a5();
    private static native String a6();
    private static native String a7();
    private static native String a8();
    private static native String d4();
    private static native String h1();
    private static native String i1();
    private static native String i2();
    private static native String i3();
    private static native String i4();
    static {
        System.loadLibrary("valvoto_mod1");
    }

    /**
     * Coordinates are kept as the strings they were parsed from. Station rows from the data file
     * and positions from resolveStation share this type; a position has a null name.
     */
    static class Station {
        String name;
        String latitude;
        String longitude;
        String source;

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && Station.class == obj.getClass()) {
                Station st = (Station) obj;
                if (latitude.equals(st.latitude) && longitude.equals(st.longitude)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal stations get equal hash
            // codes.
            return Objects.hash(latitude, longitude);
        }

        Station(String lat, String lon, String name, String source) {
            this.name = name;
            latitude = lat;
            longitude = lon;
            this.source = source;
        }

        @Override
        public String toString() {
            // Used in the debug log as "name,latitude,longitude,source". Null parts print as
            // "null".
            return name + "," + latitude + "," + longitude + "," + source;
        }
    }

    /**
     * The last record from resolveDustData. [0] is the hour key it belongs to, and the server's
     * tab-separated fields follow from [1]. Callers read [2] as the station name, [3] and [4] as
     * PM10 and PM2.5, and [5] to [8] as SO2, CO, O3 and NO2.
     */
    static String[] cachedResult;
    /**
     * Set by resolveDustData before its fetch, so after a failure it still names the station that
     * was tried.
     */
    static Station currentStation;
    static ArrayList<Station> stations = new ArrayList<Station>();
    /**
     * SystemClock.uptimeMillis() of the last station-list load. It is compared against the 24-hour
     * reload limit in fetchAndRender.
     */
    static long lastStationsTime;
    static SimpleDateFormat timeFormat;
    static String logText;
    static TextView logView;
    /**
     * Written by the requestLocation listener and by the location callback. It is read by
     * getLastLocation and used as the reference point for the 100 m move check.
     */
    static Location lastLocation;
    private static FusedLocationProviderClient locationClient;
    /**
     * True while the last-location request from requestLocation is pending. getLastLocation waits
     * on it.
     */
    static boolean locating;
    /**
     * Set by the location callback after a move of more than 100 m. The refresh loop in
     * fetchAndRender reacts to it, and updateAirQuality clears it.
     */
    static boolean locationChanged;
    /**
     * Wall-clock time (System.currentTimeMillis()) of the last successful fetch. It drives the
     * 3-hour staleness checks and runPolling's 20-minute wait.
     */
    static long lastFetchTime;
    /**
     * The "yyyyMMddHH" hour of the readings on screen. It decides whether resolveDustData reuses
     * cachedResult and whether the loops need a new fetch.
     */
    static String timeKey;
    static String[] servers;
    /**
     * Counts lookups started by startLookup. showReadings resets it to 0, and above 2 updateView
     * stops updating the indicator.
     */
    static int retryCount;
    static String stationName;
    /**
     * -1 means there is no reading yet. updateView shows the error text while either level is
     * negative.
     */
    static int pm10Level = -1;
    static int pm25Level = -1;
    static String no2Value;
    static String coValue;
    static String o3Value;
    static String so2Value;
    /**
     * When true, the constructor shows the log view. logMessage only writes while logView is set.
     */
    static boolean debugMode = false;
    static boolean hasPermission;
    /**
     * Shared by every location update request. createLocationCallback overwrites its intervals
     * each time it is called.
     */
    static LocationRequest locationRequest = LocationRequest.create();

    /**
     * Each native call runs once, during class initialization. The two-entry arrays match the
     * uptimeMillis() % 2 picks in fetchCityFeed and resolveStation.
     */
    final static String[] ipUrlParts = new String[] {i1(), i2()};
    final static String[] cityUrlParts = new String[] {a1(), a2()};
    private final static String ipBaseUrl = i3();
    final static String cityBaseUrl = i4();
    static String sourceKey = d4();
    final static String ipPathPrefix = a3();
    final static String cityPathPrefix = a4();
    final static String geoPathPrefix = a5();
    final static String pollPathPrefix = a6();
    /**
     * A single tab-separated value split into parts.
     */
    final static String[] urlSplitParts = a7().split("\t");
    final static String historyUrl = a8();
    final static String fallbackHost = h1();

    static {
         // servers starts null, so pickServerIndex returns 0 until loadServerList fills it.
         servers =  null;
    }

    MainActivity activity;
    View root, dustLayout, spaceView;
    /**
     * Static, so the last constructed panel sets it for setDetailVisible. It equals 5 dp in pixels
     * for that activity.
     */
    static int margin;
    TextView infoText, detailText, titleText, pm10Text,pm25Text,  pm10Title, pm25Title, addressText;
    ImageView iconButton, pm10Icon, pm25Icon;
    View loadingView, microRow;
    Resources resources;

    /**
     * Must run on the UI thread, because it looks up views and changes their visibility. It binds
     * the views, sets up the detail row, shows the startup state and then starts the background
     * lookup.
     */
    FineDust(MainActivity activity, LinearLayout parent) {
        root = parent;
        spaceView = parent.findViewById(R.id.space3);
        this.activity = activity;
        margin = ValvoToUtils.dpToPx(activity, 5.0F);
        resources = activity.getResources();
        dustLayout = root.findViewById(R.id.dust2);
        pm10Icon = dustLayout.findViewById(R.id.dustimg1);
        pm25Icon = dustLayout.findViewById(R.id.dustimg2);
        infoText = root.findViewById(R.id.dustinfo);
        titleText = root.findViewById(R.id.title2);
        pm10Title = dustLayout.findViewById(R.id.t1);
        pm25Title = dustLayout.findViewById(R.id.t2);
        pm10Text = dustLayout.findViewById(R.id.micro1);
        pm25Text = dustLayout.findViewById(R.id.micro2);
        microRow = dustLayout.findViewById(R.id.dust3);
        detailText = microRow.findViewById(R.id.micro3);
        loadingView = root.findViewById(R.id.dust4);
        iconButton = root.findViewById(R.id.iconsBtn);

        if (debugMode) {
            logView = root.findViewById(R.id.log);
            logView.setVisibility(View.VISIBLE);
        }

        // The gas detail row is shown only when MainActivity.isKorean is set and orientFlags has
        // bit 0x8000.
        if (MainActivity.isKorean && (MainActivity.orientFlags & 0x8000) != 0) {
            setDetailVisible(true);
        } else {
            setDetailVisible(false);
        }
        // addressText is bound before updateView(false), which sets its colour and text, and
        // before startLookup, which writes to it.
        addressText = root.findViewById(R.id.addr);
        updateView(false);
        startLookup();
    }

    private LocationCallback locationCallback;

    /**
     * Runs on the lookup thread and blocks. After a successful first render it stays in the
     * refresh loop until the activity finishes, is destroyed, or turns to landscape. Each early
     * return posts updateView(true) or onLoadError so the panel leaves its loading state.
     */
    @SuppressLint("MissingPermission")
    void fetchAndRender() {
        loadServerList(this.activity);
        // The server list is loaded first, so pickServerIndex returns an index within the current
        // list.
        final Station station = resolveStation(this.activity, pickServerIndex());
        if (station == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.updateView(true);
                }
            });
            return;
        }
        // The address query puts longitude first ("lon,lat"). The second argument is true only
        // when source is null, meaning stored coordinates or a device fix rather than an IP-based
        // position.
        String address = ValvoToUtils.fetchAddress(station.longitude + "," + station.latitude, station.source == null);
        if (address == null) {
            address = ValvoToUtils.fetchRegion("x=" + station.longitude + "&y=" + station.latitude, station.source == null);
        }
        if (address == null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.addressText.setText("...");
                }
            });
            // Address retries run on another background thread so the dust fetch below is not held
            // up. There are three tries, 2 seconds apart. After the third failure the address line
            // is hidden and the activity's reload button is shown.
            MainActivity.runInBackground(new Runnable() {
                private void showReloadButton() {
                    FineDust.this.addressText.setVisibility(View.GONE);
                    FineDust.this.activity.reloadBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void run() {
                    for (int i = 0; i < 3; i++) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                        }
                        String address = ValvoToUtils.fetchAddress(station.longitude + "," + station.latitude, station.source == null);
                        if (address == null) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("x=");
                            sb.append(station.longitude);
                            sb.append("&y=");
                            sb.append(station.latitude);
                            String query = sb.toString();
                            boolean precise = true;
                            if (station.source != null) {
                                precise = false;
                            }
                            address = ValvoToUtils.fetchRegion(query, precise);
                        }
                        if (address != null) {
                            final String foundAddress = address;
                            FineDust.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FineDust.this.addressText.setText(foundAddress);
                                }
                            });
                            return;
                        }
                    }
                    FineDust.this.activity.runOnUiThread(() -> {
                        showReloadButton();
                    });
                }
            });
        } else {
            final String foundAddress = address;
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.addressText.setText(foundAddress);
                }
            });
        }
        // The station list is loaded when empty and then at most once per 86400000 ms (24 h) of
        // uptime. Rows need at least four tab-separated fields: name, source, latitude, longitude.
        // Shorter rows are skipped, and a reload replaces the list.
        if (stations.size() == 0 || SystemClock.uptimeMillis() - lastStationsTime > 86400000) {
            // If the station list cannot be fetched, checkAppVersion may offer an update, and the
            // panel falls back to its plain view.
            String stationList = ValvoToUtils.fetchDataFile(this.activity, pickServerIndex());
            if (stationList == null) {
                checkAppVersion(this.activity);
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FineDust.this.updateView(true);
                    }
                });
                return;
            }
            // The list is cleared only after a successful fetch, so a failed reload keeps the old
            // stations. Example: the row "name\tsrc\t37.5\t127.0" becomes Station("37.5", "127.0",
            // "name", "src").
            stations.clear();
            for (String row : stationList.split("\n")) {
                String[] fields = row.split("\t");
                if (fields.length > 3) {
                    stations.add(new Station(fields[2], fields[3], fields[0], fields[1]));
                }
            }
            lastStationsTime = SystemClock.uptimeMillis();
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        // The first 10 characters of "yyyyMMddHHmm" give the "yyyyMMddHH" hour key.
        String hourKey = formatTimeKey(simpleDateFormat).substring(0, 10);
        // previous is null, so resolveDustData may run its 404 wait loop of up to 5 minutes here.
        String[] record = resolveDustData(this.activity, station, hourKey, pickServerIndex(), null);
        if (record == null) {
            cachedResult = null;
            checkAppVersion(this.activity);
            activity.runOnUiThread(() -> { onLoadError(); });
            return;
        }
        cachedResult = record;
        lastFetchTime = System.currentTimeMillis();
        // This can differ from hourKey when the record came from the previous hour.
        timeKey = record[0];
        // A record always has at least five entries, because a server reply with fewer than four
        // fields is never returned. So [3] and [4] exist, and only a non-numeric value throws and
        // reaches the outer catch. [5] to [8] may be missing; the inner catch then shows "-" for
        // every gas.
        try {
            stationName = record[2];
            pm10Level = Integer.parseInt(record[3]);
            pm25Level = Integer.parseInt(record[4]);
            try {
                so2Value = record[5];
                coValue = record[6];
                o3Value = record[7];
                no2Value = record[8];
                // NO2 is the last field, so a trailing line break or any extra line is
                // cut off. A newline at index 0 is left in place.
                int lineEnd = no2Value.indexOf('\n');
                if (lineEnd > 0) {
                    no2Value = no2Value.substring(0, lineEnd);
                }
            } catch (Exception e) {
                so2Value = "-";
                coValue = "-";
                o3Value = "-";
                no2Value = "-";
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust fineDust = FineDust.this;
                    if (fineDust.root == null) {
                        return;
                    }
                    fineDust.showReadings();
                    FineDust.this.root.setBackgroundColor(FineDust.getBackgroundColor());
                    FineDust.this.pm10Icon.setImageResource(FineDust.this.getPm10Icon());
                    FineDust.this.pm25Icon.setImageResource(FineDust.this.getPm25Icon());
                    FineDust.this.pm10Text.setText(FineDust.this.activity.getString(FineDust.this.getPm10GradeLabel()) + "\n" + FineDust.pm10Level + " ㎍/㎥");
                    FineDust.this.pm25Text.setText(FineDust.this.activity.getString(FineDust.this.getPm25GradeLabel()) + "\n" + FineDust.pm25Level + " ㎍/㎥");
                    FineDust.this.detailText.setText(FineDust.this.buildDetailText());
                    try {
                        // Characters 8–9 of the "yyyyMMddHH" key are the hour.
                        int hour = Integer.parseInt(FineDust.timeKey.substring(8, 10));
                        int prev = hour - 1;
                        if (prev < 0) {
                            prev = 23;
                            hour = 24;
                        }
                        // {0} becomes the nearest station's name in quotes. A null currentStation
                        // or name, or a short timeKey, lands in the catch, which logs the error
                        // and blanks the line.
                        FineDust.this.infoText.setText(FineDust.this.activity.getString(R.string.measure).replace("{0}", "'" + FineDust.currentStation.name + "'").replace("{1}", String.valueOf(prev)).replace("{2}", String.valueOf(hour)));
                    } catch (Exception e) {
                        Log.e("P2", "error", e);
                        FineDust.this.infoText.setText("");
                    }
                }
            });
        } catch (Exception e) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.updateView(true);
                }
            });
            return;
        }
        // Location updates start only after the first successful render. The callback is kept in
        // locationCallback so stopLocationUpdates can remove it.
        locationCallback = createLocationCallback(1);
        getLocationClient(this.activity).requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        // Uptime of the last refresh. The inner loop measures both the 20-minute wait and the
        // 10-second move delay from it.
        long lastRefresh = SystemClock.uptimeMillis();
        // Landscape ends the loop, as does the activity finishing or being
        // destroyed.
        while (this.root != null && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // wait 20 minutes, or 10 seconds once the location has moved
            while (!this.activity.resumed || SystemClock.uptimeMillis() - lastRefresh < 1200000) {
                // The loop polls every 100 ms, so leaving the activity or turning to landscape
                // ends the thread within about 0.1 s. While the activity is not resumed, the loop
                // keeps waiting even after 20 minutes.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (this.activity.isFinishing() || this.activity.isDestroyed() || this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
                if (locationChanged && SystemClock.uptimeMillis() - lastRefresh > 10000) {
                    break;
                }
            }
            lastRefresh = SystemClock.uptimeMillis();
            String now = simpleDateFormat.format(new Date());
            String nextKey = now.substring(0, 10);
            // A move triggers a refresh even within the same hour. Before minute 20 the key goes
            // back one hour, following the same rule as formatTimeKey.
            if (locationChanged) {
                if (Integer.parseInt(now.substring(10, 12)) < 20) {
                    nextKey = simpleDateFormat.format(new Date(System.currentTimeMillis() - 3600000)).substring(0, 10);
                }
                updateAirQuality(nextKey);
            } else if (!nextKey.equals(timeKey) && Integer.parseInt(now.substring(10, 12)) >= 20) {
                // timeKey is copied first because updateAirQuality overwrites it. When the day
                // part (the first 8 characters) changed, the server list is reloaded.
                String lastKey = timeKey;
                updateAirQuality(nextKey);
                if (!now.substring(0, 8).equals(lastKey.substring(0, 8))) {
                    loadServerList(this.activity);
                }
            }
        }
    }

    /**
     * Runs on the UI thread and logs ValvoToUtils.lastError before updateView clears it.
     */
    private void onLoadError() {
        updateView(true);
        Log.e("P2", "code2:" + ValvoToUtils.lastError);
    }

    /**
     * Bound only while orientFlags has bit 0x400; see bindClickListeners.
     */
    private void onPm10IconClick(View view) {
        Toast.makeText(this.activity, getPm10AdviceLabel(), Toast.LENGTH_SHORT).show();
    }

    private void onPm25IconClick(View view) {
        Toast.makeText(this.activity, getPm25AdviceLabel(), Toast.LENGTH_SHORT).show();
    }

    private void onRefreshError() {
        updateView(true);
    }

    /**
     * The loop used outside Korea. lastFetchTime is set before the first fetch, so the 3-hour
     * check in fetchCityFeed counts from the start. Every 20 minutes of wall-clock time, while the
     * activity is resumed, it computes the hour key and fetches only when the key differs from
     * timeKey.
     */
    void runPolling() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        String hourKey = formatTimeKey(simpleDateFormat).substring(0, 10);
        lastFetchTime = System.currentTimeMillis();
        fetchCityFeed(true, hourKey);
        while (this.root != null && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            while (!this.activity.resumed || System.currentTimeMillis() - lastFetchTime < 1200000) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (this.activity.isFinishing() || this.activity.isDestroyed() || this.resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }
            }
            // The timer restarts at every wake-up, whether or not a fetch follows.
            lastFetchTime = System.currentTimeMillis();
            String nextKey = formatTimeKey(simpleDateFormat).substring(0, 10);
            if (!nextKey.equals(timeKey)) {
                fetchCityFeed(false, nextKey);
            }
        }
    }

    /**
     * Only works while the log view exists, which needs debugMode. The text is kept in the static
     * logText and shown by logRunnable on the main thread, since this method is called from
     * background threads.
     */
    static void logMessage(final String message) {
        if (logView != null) {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("HH:mm:ss");
            }
            logText = timeFormat.format(new Date()) + " " + message;
            mainHandler.post(logRunnable);
            Log.e("P2", message);
        }
    }

    /**
     * The previous message, shown above the newest one, so the log view always holds two lines.
     */
    static String lastShownText = "";
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static Runnable logRunnable = new Runnable() {
        @Override
        public void run() {
            FineDust.logView.setText(FineDust.lastShownText + "\n" + FineDust.logText);
            FineDust.lastShownText = FineDust.logText;
        }
    };

    /**
     * Later refresh for hourKey, following the second half of fetchAndRender. locationChanged
     * is cleared first, so a move during this call triggers another refresh. Here three failed
     * address retries leave "..." in place, and a failed data fetch shows the plain view only when
     * the last success is over 3 hours old.
     */
    private void updateAirQuality(final String hourKey) {
        locationChanged = false;
        // This is the only place that clears locationChanged, so the refresh loop sees the flag
        // until this call.
        final Station station = resolveStation(this.activity, pickServerIndex());
        if (station != null) {
            String lonLat = station.longitude + "," + station.latitude;
            String address = ValvoToUtils.fetchAddress(lonLat, station.source == null);
            if (address == null) {
                address = ValvoToUtils.fetchRegion("x=" + station.longitude + "&y=" + station.latitude, station.source == null);
            }
            if (address == null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FineDust.this.addressText.setText("...");
                    }
                });
                MainActivity.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 3; i++) {
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                            }
                            String lonLat = station.longitude + "," + station.latitude;
                            String source = station.source;
                            boolean precise = true;
                            String address = ValvoToUtils.fetchAddress(lonLat, source == null);
                            if (address == null) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("x=");
                                sb.append(station.longitude);
                                sb.append("&y=");
                                sb.append(station.latitude);
                                String query = sb.toString();
                                if (station.source != null) {
                                    precise = false;
                                }
                                address = ValvoToUtils.fetchRegion(query, precise);
                            }
                            if (address != null) {
                                final String foundAddress = address;
                                FineDust.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FineDust.this.addressText.setText(foundAddress);
                                    }
                                });
                                return;
                            }
                        }
                    }
                });
            } else {
                final String foundAddress = address;
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FineDust.this.addressText.setText(foundAddress);
                    }
                });
            }
            // Takes the same route through resolveDustData as fetchAndRender, including the 404
            // wait loop, with a new randomly picked server index.
            String[] record = resolveDustData(this.activity, station, hourKey, pickServerIndex(), null);
            if (record == null) {
                cachedResult = null;
                if (System.currentTimeMillis() - lastFetchTime > 10800000) {
                    this.activity.runOnUiThread(() -> { onRefreshError(); });
                }
                return;
            }
            cachedResult = record;
            // timeKey comes from the record, so a previous-hour fallback stores the earlier hour.
            // The loop then fetches again once the hour key differs.
            timeKey = record[0];
            lastFetchTime = System.currentTimeMillis();
            stationName = record[2];
            try {
                pm10Level = Integer.parseInt(record[3]);
                pm25Level = Integer.parseInt(record[4]);
            } catch (NumberFormatException e) {
                // As in fetchAndRender, a PM value that is not a number shows the plain view.
                this.activity.runOnUiThread(() -> { onRefreshError(); });
                return;
            }
            try {
                so2Value = record[5];
                coValue = record[6];
                o3Value = record[7];
                no2Value = record[8];
                int lineEnd = no2Value.indexOf('\n');
                if (lineEnd > 0) {
                    no2Value = no2Value.substring(0, lineEnd);
                }
            } catch (Exception e) {
                so2Value = "-";
                coValue = "-";
                o3Value = "-";
                no2Value = "-";
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FineDust.this.showReadings();
                    FineDust.this.root.setBackgroundColor(FineDust.getBackgroundColor());
                    FineDust.this.pm10Icon.setImageResource(FineDust.this.getPm10Icon());
                    FineDust.this.pm25Icon.setImageResource(FineDust.this.getPm25Icon());
                    FineDust.this.pm10Text.setText(FineDust.this.activity.getString(FineDust.this.getPm10GradeLabel()) + "\n" + FineDust.pm10Level + " ㎍/㎥");
                    FineDust.this.pm25Text.setText(FineDust.this.activity.getString(FineDust.this.getPm25GradeLabel()) + "\n" + FineDust.pm25Level + " ㎍/㎥");
                    FineDust.this.detailText.setText(FineDust.this.buildDetailText());
                    try {
                        // Uses the requested hourKey for the range, not record[0], so the two can
                        // differ after a previous-hour fallback.
                        int hour = Integer.parseInt(hourKey.substring(8, 10));
                        int prev = hour - 1;
                        if (prev < 0) {
                            prev = 23;
                            hour = 24;
                        }
                        FineDust.this.infoText.setText(FineDust.this.activity.getString(R.string.measure).replace("{0}", "'" + FineDust.currentStation.name + "'").replace("{1}", String.valueOf(prev)).replace("{2}", String.valueOf(hour)));
                    } catch (Exception e) {
                        FineDust.this.infoText.setText("");
                    }
                }
            });
            return;
        }
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FineDust.this.updateView(true);
            }
        });
    }

    /**
     * Returns the record for the station nearest to station, or null. cachedResult is reused when
     * the nearest station equals currentStation and timeKey equals hourKey. context must be a
     * MainActivity or a FloatingWindow, because any other type fails the cast below. previous is
     * null on a first call and holds a station on the one retry from fetchDustDataFallback.
     */
    static String[] resolveDustData(Context context, Station station, String hourKey, int serverIndex, Station previous) {
        Station nearest = ValvoToUtils.findNearestStation(stations, station, previous);
        if (nearest != null && nearest.equals(currentStation)) {
            String lastKey = FineDust.timeKey;
            if (lastKey != null && lastKey.equals(hourKey) && cachedResult != null) {
                logMessage("reused:" + hourKey + "," + nearest);
                return cachedResult;
            }
        }
        if (nearest == null) {
            return null;
        }
        // The cache is cleared and currentStation is set before the fetch. A failed fetch
        // therefore leaves currentStation set but nothing to reuse.
        cachedResult = null;
        currentStation = nearest;
        logMessage("new:" + hourKey + "," + nearest);
        boolean fromMain = context instanceof MainActivity;
        Activity activity;
        FloatingWindow window;
        if (fromMain) {
            activity = (MainActivity) context;
            window = null;
        } else {
            window = (FloatingWindow) context;
            activity = null;
        }
        // A finishing, destroyed or landscape activity gets null without any fetch. The same
        // checks repeat inside the wait loop.
        if (activity != null && (activity.isFinishing() || activity.isDestroyed()
                || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return null;
        }
        if (window != null && !window.canClose()) {
            return null;
        }
        int dotCount = 1;
        // One-element array so ValvoToUtils.fetchFromServer can hand a status back. It goes in holding
        // the server index, and the loop below compares it with 404 afterwards.
        int[] status = {serverIndex};
        // The file name is built from the station's coordinate strings. Example: latitude "37.5"
        // and longitude "127.0" give "x37.5y127.0.dat".
        String data = ValvoToUtils.fetchFromServer(context, hourKey, "x" + currentStation.latitude + "y" + currentStation.longitude + ".dat", status);
        long parsedTime = 0L;
        if (data != null) {
            String[] fields = data.split("\t");
            if (fields.length < 4) {
                // incomplete record: fall back to the previous hour
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");
                try {
                    // If the key does not parse, parsedTime stays 0 and the fallback key is built
                    // from one hour before that.
                    parsedTime = simpleDateFormat.parse(hourKey).getTime();
                } catch (ParseException e) {
                }
                return fetchDustDataFallback(context, station, hourKey, simpleDateFormat.format(new Date(parsedTime - 3600000)), serverIndex, previous);
            }
            // Shifts the fields up by one so that [0] can hold the hour. Example: "a\tb\tc\td"
            // becomes [hourKey, a, b, c, d].
            String[] result = new String[fields.length + 1];
            System.arraycopy(fields, 0, result, 1, fields.length);
            result[0] = hourKey;
            return result;
        }
        // Only a first pass (previous null) waits. The retry from fetchDustDataFallback passes
        // currentStation, so it cannot start a second wait loop.
        if (previous == null) {
            long startTime = SystemClock.uptimeMillis();
            MainActivity mainActivity;
            long lastTry;
            if (fromMain) {
                mainActivity = (MainActivity) context;
                lastTry = startTime;
            } else {
                lastTry = startTime;
                mainActivity = null;
            }
            // the data is not there yet: rotate servers and retry every 10 seconds for up to 5 minutes
            while (status[0] == 404) {
                if (mainActivity != null) {
                    // Shows one to ten dots, growing by one every half second and starting again
                    // after ten, as a waiting indicator.
                    final String dots = "●●●●●●●●●●●".substring(0, dotCount);
                    if (++dotCount == 11) {
                        dotCount = 1;
                    }
                    mainActivity.runOnUiThread(() -> mainActivity.fineDust.infoText.setText(dots));
                }
                // Cycles the index through 0, 1 and 2, whatever the length of servers.
                serverIndex = (serverIndex + 1) % 3;
                ValvoToUtils.sleepQuietly(500);
                if (activity != null && (activity.isFinishing() || activity.isDestroyed()
                        || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    return null;
                }
                if (window != null && !window.canClose()) {
                    return null;
                }
                // The wait ends after 300000 ms (5 minutes) of uptime. With a new try every 10 s,
                // that allows about 30 fetches.
                if (SystemClock.uptimeMillis() - startTime > 300000) {
                    return null;
                }
                if (SystemClock.uptimeMillis() - lastTry >= 10000) {
                    lastTry = SystemClock.uptimeMillis();
                    // status is reset to the server index before each try. Only a new 404 keeps
                    // the loop running, so any other failure ends it with null.
                    status[0] = serverIndex;
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> mainActivity.fineDust.infoText.setText(R.string.retring));
                    }
                    String retried = ValvoToUtils.fetchFromServer(context, hourKey, "x" + currentStation.latitude + "y" + currentStation.longitude + ".dat", status);
                    if (retried != null) {
                        String[] fields = retried.split("\t");
                        if (fields.length < 4) {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHH");
                            try {
                                parsedTime = simpleDateFormat.parse(hourKey).getTime();
                            } catch (ParseException e) {
                            }
                            return fetchDustDataFallback(context, station, hourKey, simpleDateFormat.format(new Date(parsedTime - 3600000)), serverIndex, previous);
                        }
                        String[] result = new String[fields.length + 1];
                        System.arraycopy(fields, 0, result, 1, fields.length);
                        result[0] = hourKey;
                        return result;
                    }
                }
            }
        }
        // Reached when the first fetch failed with a status other than 404, or on a retry pass.
        return null;
    }

    /**
     * Tries the previous hour (fallbackKey) once for the same station. hourKey is the hour first
     * requested and is used only for the second resolveDustData pass.
     */
    private static String[] fetchDustDataFallback(Context context, Station station, String hourKey, String fallbackKey, int serverIndex, Station previous) {
        int[] serverResult = {serverIndex};
        String serverData = ValvoToUtils.fetchFromServer(context, fallbackKey, "x" + currentStation.latitude + "y" + currentStation.longitude + ".dat", serverResult);
        if (serverData != null) {
            String[] fields = serverData.split("\t");
            // A full previous-hour record is returned with fallbackKey in [0]. Callers that copy
            // record[0] into timeKey then show the earlier hour.
            if (fields.length >= 4) {
                String[] result = new String[fields.length + 1];
                System.arraycopy(fields, 0, result, 1, fields.length);
                result[0] = fallbackKey;
                return result;
            }
            if (previous == null) {
                // If the previous hour is also short, the original hour is fetched once more as a
                // retry pass. cachedResult was cleared, so nothing is reused. A null reply from
                // the server returns null straight away.
                return resolveDustData(context, station, hourKey, serverIndex, currentStation);
            }
        }
        return null;
    }

    /**
     * Starts a location lookup only when one of the two location permissions is granted and the locale
     * is Korea. Both listeners clear locating, so getLastLocation stops waiting after success or
     * failure.
     */
    static void requestLocation(Activity activity) {
        // Stored in the static hasPermission on every call, even when the locale check below then
        // skips the lookup.
        hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission && MainActivity.isKoreaLocale) {
            locating = true;
            // These listeners are tied to the activity and are removed when it stops. If that
            // happens before the task completes, locating stays true and getLastLocation waits its
            // full 3 seconds.
            getLocationClient(activity).getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    FineDust.locating = false;
                    // location is null when no fix is known, and getLastLocation then returns
                    // null.
                    FineDust.lastLocation = location;
                }
            }).addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception exc) {
                    FineDust.locating = false;
                }
            });
        }
    }

    /**
     * Offers the store page when the installed version differs from /ver.txt, or that check
     * throws. It prompts only if ValvoToUtils.lastError is set and does not start with "40", so codes
     * such as 404 never prompt.
     */
    static void checkAppVersion(Activity activity) {
        boolean z = false;
        try {
            // The installed version must equal the fetched text exactly. A null from fetchText
            // also counts as a mismatch.
            if (!ValvoToUtils.getAppVersion((Context) activity).equals(PrefActivity.fetchText((Context) activity, "/ver.txt"))) {
                z = true;
            }
        } catch (Exception e) {
            z = true;
        }
        if (z && ValvoToUtils.lastError != null && !ValvoToUtils.lastError.startsWith("40")) {
            // The dialog is built and shown on the UI thread, because this method is called from
            // the background lookup thread.
            activity.runOnUiThread(() -> {
                ValvoToUtils.createDialogBuilder(activity).
                        setTitle(R.string.guide).setMessage(R.string.updateit).setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent("android.intent.action.VIEW",
                                        Uri.parse("market://details?id=my.valvoto"));
                                intent.setFlags(1140916224);
                                activity.startActivity(intent);
                            }
                        }).show();
            });
        }
    }

    private void bindClickListeners() {
        // With bit 0x400 set, tapping an icon shows that pollutant's advice toast. Otherwise any
        // earlier listener is removed, so icons bound by an earlier call stop reacting.
        if ((MainActivity.orientFlags & 0x400) != 0) {
            pm10Icon.setOnClickListener(view -> {
                onPm10IconClick(view);
            });
            pm25Icon.setOnClickListener(view -> {
                onPm25IconClick(view);
            });
        } else {
            pm10Icon.setOnClickListener(null);
            pm25Icon.setOnClickListener(null);
        }
    }

    /**
     * Sets the shared request's interval to 60 s times minutes and its fastest interval to 120 s
     * times minutes. With 1 these are 60 s and 120 s.
     */
    static LocationCallback createLocationCallback(int minutes) {
        locationRequest.setInterval(60000L * minutes);
        locationRequest.setFastestInterval(120000L * minutes);
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                FineDust.logMessage("location:" + location.getLatitude() + "x" + location.getLongitude());
                if (location != null) {
                    // The first fix is only stored. Later fixes set locationChanged when they are
                    // more than 100 m from the previous fix, and the previous fix then moves to
                    // the new one, so small steps do not add up.
                    if (lastLocation != null && ValvoToUtils.distanceMeters(lastLocation.getLatitude(), location.getLatitude(), lastLocation.getLongitude(), location.getLongitude(), 0.0d, 0.0d) > 100) {
                        locationChanged = true;
                    }
                    FineDust.lastLocation = location;
                }
            }
        };
    }

    /**
     * MainActivity.serverInfo caches the list as "version/yyyyMMddHH/list". It is reused while the
     * version matches and AdBoxController.isConfigStale returns false for the saved hour;
     * otherwise /dustsvr.txt is fetched, split on commas and saved. An empty or failed fetch, or a
     * malformed cache value that throws, leaves servers unchanged.
     */
    static void loadServerList(Context context) {
        String appVersion;
        String nowHour;
        String serverList;
        try {
            String[] savedParts = MainActivity.serverInfo == null ? null : MainActivity.serverInfo.split("/");
            appVersion = ValvoToUtils.getAppVersion(context);
            nowHour = new SimpleDateFormat("yyyyMMddHH").format(new Date());
            if (savedParts != null && !AdBoxController.isConfigStale(savedParts[1], nowHour) && appVersion.equals(savedParts[0])) {
                servers = savedParts[2].split(",");
            } else {
                serverList = PrefActivity.fetchText(context, "/dustsvr.txt");
                logMessage("servers:" + serverList);
                if (serverList != null && serverList.length() > 0) {
                    servers = serverList.split(",");
                    MainActivity.serverInfo = appVersion + "/" + nowHour + "/" + serverList;
                    MainActivity.savePreferences(context);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks a random index from 0 to length − 1. Example: three servers give 0, 1 or 2. A null
     * list, or one whose first entry is "-", always gives 0.
     */
    static int pickServerIndex() {
        if (servers != null && !servers[0].equals("-")) {
            return (int) (Math.random() * servers.length);
        }
        return 0;
    }

    /**
     * At most three starts (retryCount 0, 1, 2) until showReadings resets the count. Each
     * start runs refreshData on a new thread, which may block for the life of the activity.
     */
    void startLookup() {
        // Each start sets the address line to the lookup message before the thread begins, so the
        // user sees a new attempt at once.
        if (retryCount <= 2) {
            retryCount++;
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(R.string.findurl);
            new Thread(() -> {
                refreshData();
            }).start();
        }
    }

    /**
     * Removes the callback registered by fetchAndRender and clears it. Calling it again, or before
     * any registration, does nothing.
     */
    void stopLocationUpdates() {
        if (locationCallback != null) {
            getLocationClient(activity).removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    /**
     * Re-evaluates the icon set from the current orientFlags and levels, and re-binds the tap
     * listeners. The null checks allow calls before the icons are bound.
     */
    void refreshIcons() {
        if (pm10Icon != null) {
            pm10Icon.setImageResource(getPm10Icon());
        }
        if (pm25Icon != null) {
            pm25Icon.setImageResource(getPm25Icon());
        }
        bindClickListeners();
    }

    /**
     * The visible row uses side margins of one margin, the hidden row four; the bottom is two
     * margins in both cases. Example: with margin 10 px, the sides are 10 px or 40 px and the
     * bottom is 20 px. Screens of size 10 or more reset the detail text's horizontal scale to 1.
     */
    void setDetailVisible(boolean visible) {
        if (visible) {
            microRow.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dustLayout.getLayoutParams();
            params.setMargins(margin, 0, margin, margin * 2);
            dustLayout.setLayoutParams(params);
            if (MainActivity.screenSize >= 10) {
                detailText.setTextScaleX(1.0f);
            }
        } else {
            microRow.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dustLayout.getLayoutParams();
            params.setMargins(margin * 4, 0, margin * 4, margin * 2);
            dustLayout.setLayoutParams(params);
        }
    }

    /**
     * Falls back to the time-of-day colours. hasData false is the startup state and shows the
     * lookup message. With data, negative levels show the error text; otherwise the last readings
     * appear with the "delayed" note. Clearing ValvoToUtils.lastError means checkAppVersion sees only
     * errors from later requests.
     */
    void updateView(boolean hasData) {
        int currentHour = MainActivity.currentHour();
        int bgColor = MainActivity.computeBackgroundColor(currentHour);
        root.setBackgroundColor(bgColor);
        int textColor = MainActivity.computeTextColor(currentHour);

        titleText.setTextColor(textColor);
        pm10Title.setTextColor(textColor);
        pm25Title.setTextColor(textColor);
        addressText.setTextColor(textColor);
        pm10Text.setTextColor(textColor);
        pm25Text.setTextColor(textColor);
        detailText.setTextColor(textColor);
        infoText.setTextColor(textColor);

        if (!hasData) {
            addressText.setText(R.string.findurl);
            loadingView.setVisibility(View.GONE);
            return;
        }

        if (pm10Level < 0 || pm25Level < 0) {
            dustLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            addressText.setText(R.string.error_air);
        } else {
            pm10Text.setText(activity.getString(getPm10GradeLabel()) + "\n" + pm10Level + " ㎍/㎥");
            pm25Text.setText(activity.getString(getPm25GradeLabel()) + "\n" + pm25Level + " ㎍/㎥");
            if (MainActivity.isKoreaLocale) {
                detailText.setText(buildDetailText());
            }
            infoText.setText(R.string.delayed);
            dustLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        // Runs only on the data path; the startup state returns above without clearing it.
        ValvoToUtils.lastError = "";
        // After the third lookup has failed, the indicator is left unchanged.
        if (retryCount > 2) {
            return;
        }
        updateIndicator(MainActivity.theme);
    }

    /**
     * Picks the reload button image and the spacer colour. The "delayed" state is true when the
     * loading view is showing or the info line holds the delayed text. Theme 1 changes the image
     * only in that state, theme 0 switches between two images, and other themes build a tinted
     * pressed-state icon from the time-of-day colours.
     */
    void updateIndicator(final int theme) {
        int currentHour = MainActivity.currentHour();
        boolean isDelayed = loadingView.getVisibility() == View.VISIBLE
                || activity.getString(R.string.delayed).equals(infoText.getText().toString());
        if (theme >= 0 && theme <= 1) {
            if (theme == 1) {
                if (isDelayed) {
                    iconButton.setImageResource(R.drawable.iconx);
                }
            } else if (isDelayed) {
                iconButton.setImageResource(R.drawable.iconx_r);
            } else {
                iconButton.setImageResource(R.drawable.iconx);
            }
        } else if (isDelayed) {
            int iconColor = MainActivity.computeIconTint(currentHour);
            int textColor = MainActivity.computeTextColor(currentHour);
            iconButton.setImageDrawable(IconUtils.tintedStateDrawable(
                    BitmapFactory.decodeResource(resources, R.drawable.icon_press), textColor, iconColor, resources));
        } else {
            iconButton.setImageResource(R.drawable.iconx);
        }
        // The spacer colour follows MainActivity.isNightMode for the current hour, not the theme.
        if (!MainActivity.isNightMode(currentHour)) {
            spaceView.setBackgroundColor(1621139616);
        } else {
            spaceView.setBackgroundColor(1611665424);
        }
    }

    /**
     * Runs on the thread from startLookup. Each branch blocks in its refresh loop until the
     * activity ends or turns to landscape.
     */
    void refreshData() {
        if (MainActivity.isKoreaLocale) {
            fetchAndRender();
        } else {
            runPolling();
        }
    }

}
