/*
 * Lets the user search for an address by keyword, lists the matches and returns the chosen one's
 * coordinates to the calling activity. search() checks the input and resets state, then
 * startSearch runs searchJusoRoads on a background thread. When that first source fails,
 * searchKakaoPage is used instead and fetches pages one after another. Both sources fill the
 * shared addresses list and end in finishSearch, which sorts the rows and publishes resultCount,
 * the count the adapter reads, through the UI thread. jusoSeleted returns coordinates directly
 * when the row has them, and otherwise resolves them through requestGeocode before finishing with
 * the result.
 */
package my.valvoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JusoActivity extends Activity {

    TextView logView;
    BaseAdapter adapter;
    View bgView;
    View guidesView;
    ListView listView;
    TextView selectedView;
    EditText keywordInput;

    AdBoxController adLayer;

    Resources resources;

    /**
     * Filled on the background thread by the search methods and read by the adapter and click
     * handlers; search() clears it before each run.
     */
    final ArrayList<Address> addresses = new ArrayList<Address>();

    /**
     * Count reported to the list; it stays 0 while a search fills addresses and is set only in
     * finishSearch, so no rows appear until the sorted results are published.
     */
    int resultCount;

    /**
     * Position of the tapped row in addresses, or -1 when nothing is selected; jusoSeleted stops
     * with a toast while it is negative.
     */
    int selectedIndex = -1;

    /**
     * Set while a search runs on the background thread; a second search is not started meanwhile.
     */
    boolean searching;

    /**
     * Set just before finish() whenever an Intent result has been set, so onPause skips the denied
     * callback.
     */
    boolean resultDelivered;

    /**
     * One search hit; any field may be null depending on which source filled it, and only
     * searchKakaoPage sets longitude and latitude, so their presence decides whether a geocode
     * lookup is needed.
     */
    static class Address {
        String roadAddress;
        String buildingName;
        String jibunAddress;
        String longitude;
        String latitude;

        public Address(String roadAddress, String buildingName, String jibunAddress, String longitude, String latitude) {
            this.roadAddress = roadAddress;
            this.buildingName = buildingName;
            this.jibunAddress = jibunAddress;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        /**
         * Prefers the road address, adding the trimmed building name on a second line when asked
         * and non-blank; e.g. road "R" with building " B " gives "R\nB" when appended. Without a
         * road address it falls back to the lot address, then "-".
         */
        String getDisplayText(boolean appendBuildingName) {
            if (roadAddress != null) {
                if (appendBuildingName && buildingName != null) {
                    String name = buildingName.trim();
                    if (name.length() > 0) return roadAddress + "\n" + name;
                }
                return roadAddress;
            }
            return (jibunAddress != null) ? jibunAddress : "-";
        }
    }

    /**
     * Caches a row's three text views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView doroView;
        TextView addrView;
        TextView jibunView;
    }

    /**
     * Looks up the address without the building name, with the retry flag clear so requestGeocode
     * may retry once.
     */
    private void geocodeSelected(final Address a) {
        requestGeocode(a.getDisplayText(false), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.juso);

        bgView = findViewById(R.id.bg);

        resources = this.getResources();

        selectedView = bgView.findViewById(R.id.selected);
        selectedView.setBackgroundColor(Color.TRANSPARENT);

        guidesView = bgView.findViewById(R.id.guides);

        listView = bgView.findViewById(R.id.list);

        // Tapping a row only records the selection and shows the address with its building name;
        // nothing is returned until jusoSeleted runs.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                selectedView.setBackgroundResource(R.drawable.blacksquare2);
                selectedView.setText(addresses.get(position).getDisplayText(true));
            }

        });

        adapter = new BaseAdapter() {

            // Uses resultCount rather than addresses.size(), so rows added mid-search stay hidden
            // until finishSearch publishes the count.
            @Override
            public int getCount() {
                return resultCount;
            }

            @Override
            public Object getItem(int position) {
                return (position < addresses.size()) ? addresses.get(position) : null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout retView;
                ViewHolder holder;
                if (position < addresses.size()) {
                    if (convertView != null) {
                        retView = (LinearLayout) convertView;
                        holder = (ViewHolder) convertView.getTag();
                    }
                    else {
                        retView = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem, null);
                        holder = new ViewHolder();
                        holder.doroView = retView.findViewById(R.id.doro);
                        holder.jibunView = retView.findViewById(R.id.jibun);
                        holder.addrView = retView.findViewById(R.id.addr);
                        retView.setTag(holder);
                    }
                    // Alternates row backgrounds: odd positions get listselector2, even ones
                    // listselector1.
                    if (position % 2 == 1) {
                        retView.setBackgroundResource(R.drawable.listselector2);
                    }
                    else {
                        retView.setBackgroundResource(R.drawable.listselector1);
                    }

                    Address a = addresses.get(position);
                    // With both road and lot addresses known the row shows them on two lines;
                    // otherwise the single address view shows whichever one exists.
                    if (a.roadAddress != null && a.jibunAddress != null) {
                        holder.doroView.setVisibility(View.VISIBLE);
                        holder.jibunView.setVisibility(View.VISIBLE);
                        holder.addrView.setVisibility(View.GONE);
                        holder.doroView.setText(a.roadAddress);
                        holder.jibunView.setText(a.jibunAddress);
                    }
                    else {
                        holder.addrView.setVisibility(View.VISIBLE);
                        holder.doroView.setVisibility(View.GONE);
                        holder.jibunView.setVisibility(View.GONE);
                        if (a.roadAddress != null) {
                            holder.addrView.setText(a.roadAddress);
                        }
                        else if (a.jibunAddress != null) {
                            holder.addrView.setText(a.jibunAddress);
                        }
                    }

                    return retView;
                }
                return null;
            }
        };

        listView.setAdapter(adapter);

        keywordInput = bgView.findViewById(R.id.keyword);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action runs the same search as the button.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // search
                    search(null);
                    return true;
                }
                return false;
            }
        });

        logView = bgView.findViewById(R.id.log);

        ImageButton btn = bgView.findViewById(R.id.searchbtn);
        Bitmap ic = BitmapFactory.decodeResource(resources, R.drawable.search);
        // The search icon is tinted with two colours chosen by IconUtils according to the button
        // state.
        btn.setImageDrawable(IconUtils.tintedStateDrawable(ic, 0xff101010, 0xffe0e0e0, resources));
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onResume() {
        super.onResume();

        MainActivity.registerActivity(this);

        // Only the low 8 bits of orientFlags are used as the requested orientation.
        setRequestedOrientation(MainActivity.orientFlags & 0xff);

        FloatingWindow fw = FloatingWindow.instance;
        // Any floating window is stopped while this screen is in front.
        if (fw != null) fw.stopWindow();

        ViewGroup adLayout = bgView.findViewById(R.id.adlayout);
        adLayout.setVisibility(View.VISIBLE);
        // The ad box is attached and stepped on every resume; onPause resets its step.
        adLayer = AdBoxController.getInstance(this, adLayout, 90, false);
        adLayer.runStep();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the screen closes without delivering a result, the pending deniedAction runs once
        // and is cleared so it cannot fire again.
        if (isFinishing() && !resultDelivered && PrefEtcActivity.deniedAction != null) {
            PrefEtcActivity.deniedAction.run();
            PrefEtcActivity.deniedAction = null;
        }
        if (adLayer != null) adLayer.resetStep();
    }

    @Override
    public void onStop() {
        super.onStop();

        MainActivity.unregisterActivity(this);
    }

    /**
     * Sets searching on the UI thread before handing off; the finally block posts the reset back
     * to the UI thread, so the flag clears whether the search finishes, falls back or throws.
     */
    private void startSearch(final String apiKey, final String keyword) {
        logView.setText(R.string.searching);

        searching = true;
        MainActivity.runInBackground(() -> {
            try {
                searchJusoRoads(apiKey, keyword);
            } finally {
                runOnUiThread(() -> searching = false);
            }
        });
    }

    /**
     * First source: the URL is geoPathPrefix with {0} replaced by apiKey, followed by the keyword.
     * With errorCode "0" each entry becomes an Address without coordinates; any other code leaves
     * the list empty but still passes totalCount to finishSearch.
     */
    private void searchJusoRoads(final String apiKey, final String keyword) {
        String txt = ValvoToUtils.fetchUrlText(FineDust.geoPathPrefix.replace("{0}", apiKey) + keyword, -1);
        if (txt != null) {
            try {
                JSONObject jo = new JSONObject(txt);
                JSONObject results = jo.getJSONObject("results");
                JSONObject commonObj = results.getJSONObject("common");
                String errorCode = commonObj.getString("errorCode");
                String totalCountStr = commonObj.getString("totalCount");
                if (errorCode.equals("0")) {
                    JSONArray jusoArr = results.getJSONArray("juso");
                    for (int i = 0 ; i < jusoArr.length(); i++) {
                        JSONObject entry = jusoArr.getJSONObject(i);
                        // An entry lacking any of the three fields is skipped without ending the
                        // loop.
                        try {
                            String road = entry.getString("roadAddrPart1");
                            String buildingName = entry.getString("roadAddrPart2");
                            String jibun = entry.getString("jibunAddr");
                            addresses.add(new Address(road, buildingName, jibun, null, null));
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
                // The server's total may exceed the rows parsed, which showResultCount reports.
                finishSearch(Integer.parseInt(totalCountStr));
            }
            catch (Exception e) {
                // Any parse failure, such as missing "results" or "common" or a non-numeric
                // totalCount, discards partial rows and restarts on the second source from its
                // first page.
                runOnUiThread(JusoActivity.this::showRetryMessage);
                addresses.clear();
                searchKakaoPage(keyword, 0);
            }
        }
        else {
            runOnUiThread(JusoActivity.this::showRetryMessageFallback);
            addresses.clear();
            searchKakaoPage(keyword, 0);
        }

    }

    /**
     * Runs on the background thread. It sorts by the address a row shows (road address, else lot
     * address), then publishes the count and updates the UI thread.
     */
    private void finishSearch(final int totalCount) {

        // Lists of zero or one row need no sorting.
        if (addresses.size() > 1) {
            Collections.sort(addresses, new Comparator<Address>() {
                @Override
                public int compare(Address a, Address b) {
                    return a.getDisplayText(false).compareTo(b.getDisplayText(false));
                }
            });
        }

        // The count is written before the UI update is posted, so the adapter sees it when
        // notified.
        resultCount = addresses.size();

        runOnUiThread(() -> showResultCount(totalCount));
    }

    /**
     * Fetches one page of the second source, appends its rows and recurses for the next page until
     * enough are collected; pageno is zero-based while the URL's {0} gets pageno + 1.
     */
    private void searchKakaoPage(final String keyword, final int pageno) {
        // Picks an entry of urlSplitParts by uptime modulo its length, so successive calls may use
        // different entries; it is sent as the Authorization header.
        String apiKey = FineDust.urlSplitParts[(int)(SystemClock.uptimeMillis() % FineDust.urlSplitParts.length)];
        String url = FineDust.historyUrl.replace("{0}", String.valueOf(pageno + 1)) + keyword;
        Map<String, String> headerMap = Collections.singletonMap("Authorization", apiKey);
        String txt = ValvoToUtils.httpGetWithHeaders(url, -1, headerMap);
        if (txt != null) {
            try {
                JSONObject jo = new JSONObject(txt);
                JSONObject metaObj = jo.getJSONObject("meta");
                int pageableCount = metaObj.getInt("pageable_count");
                int totalCount = metaObj.getInt("total_count");
                if (pageableCount > 0) {
                    JSONArray jusoArr = jo.getJSONArray("documents");
                    for (int i = 0 ; i < jusoArr.length(); i++) {
                        JSONObject entry = jusoArr.getJSONObject(i);
                        String jibun = null;
                        // The lot address comes from "address"; when that is absent but
                        // "road_address" exists, it is built from the region names joined by
                        // spaces, stopping at the first missing level, e.g. levels 1 and 2 present
                        // and 3 null give "R1 R2".
                        if (entry.has("address") && !entry.isNull("address")) {
                            JSONObject jibunObj = entry.getJSONObject("address");
                            jibun = jibunObj.getString("address_name");
                        }
                        JSONObject roadObj;
                        String road = null;
                        String buildingName = null;
                        if (entry.has("road_address") && !entry.isNull("road_address")) {
                            roadObj = entry.getJSONObject("road_address");
                            road = roadObj.getString("address_name");
                            buildingName = roadObj.getString("building_name");
                            if (jibun == null) {
                                if (roadObj.has("region_1depth_name") && !roadObj.isNull("region_1depth_name")) {
                                    jibun = roadObj.getString("region_1depth_name");
                                    if (roadObj.has("region_2depth_name") && !roadObj.isNull("region_2depth_name")) {
                                        jibun += " " + roadObj.getString("region_2depth_name");
                                        if (roadObj.has("region_3depth_name") && !roadObj.isNull("region_3depth_name")) {
                                            jibun += " " + roadObj.getString("region_3depth_name");
                                        }
                                    }
                                }
                            }
                        }
                        // "x" is stored as longitude and "y" as latitude, both kept as strings and
                        // passed to the caller unchanged.
                        String longitude = entry.getString("x");
                        String latitude = entry.getString("y");
                        addresses.add(new Address(road, buildingName, jibun, longitude, latitude));
                    }
                    // Stops once the collected rows reach total_count or after page index 10, so
                    // at most 11 pages are fetched: pageno 9 gives 9 > 9 false and continues,
                    // pageno 10 stops.
                    boolean noMore = (addresses.size() >= totalCount | pageno > 9);
                    if (noMore) {
                        finishSearch(totalCount);
                    }
                    else {
                        searchKakaoPage(keyword, pageno + 1);
                    }
                }
                else {
                    // An empty page ends the search with whatever earlier pages collected.
                    finishSearch(totalCount);
                }
            }
            catch (Exception e) {
                // A parse error on any page shows the error without calling finishSearch, so
                // resultCount stays 0 and rows already added are not shown.
                runOnUiThread(JusoActivity.this::showSearchError);
            }
        }
        else if (pageno > 0) {
            // A failed later page ends the search with rows from earlier pages.
            finishSearch(addresses.size());
        }
        else {
            // No response for the first page shows a zero count; resultCount stays 0.
            runOnUiThread(JusoActivity.this::showEmptyResult);
        }
    }

    /**
     * Runs off the UI thread because it blocks on the network and sleeps. A non-OK status, a parse
     * error or no response each wait 500 ms and retry once with retried set; a second failure
     * shows a toast. Success sets the result and finishes.
     */
    private void requestGeocode(String address, boolean retried) {
        String txt = ValvoToUtils.fetchUrlText(FineDust.cityPathPrefix + address, -1);
        if (txt != null) {
            try {
                JSONObject jo = new JSONObject(txt);
                JSONObject resp = jo.getJSONObject("response");
                String status = resp.getString("status");
                if (status.equals("OK")) {
                    JSONObject result = resp.getJSONObject("result");
                    JSONObject point = result.getJSONObject("point");
                    // success
                    Intent it = new Intent();
                    it.putExtra("title", this.getIntent().getIntExtra("title", 0));
                    // The result is latitude, longitude and the looked-up address joined by tabs,
                    // the same format jusoSeleted builds.
                    it.putExtra("latlon", point.getString("y") + "\t" + point.getString("x") + "\t" + address);
                    setResult(Activity.RESULT_OK, it);
                    resultDelivered = true;
                    finish();
                } else if (!retried) {
                    ValvoToUtils.sleepQuietly(500);
                    requestGeocode(address, true);
                } else {
                    runOnUiThread(JusoActivity.this::showGeocodeFailed);
                }
            } catch (Exception ex) {
                if (!retried) {
                    ValvoToUtils.sleepQuietly(500);
                    requestGeocode(address, true);
                } else {
                    runOnUiThread(JusoActivity.this::showGeocodeError);
                }
            }
        } else {
            if (!retried) {
                ValvoToUtils.sleepQuietly(500);
                requestGeocode(address, true);
            } else {
                runOnUiThread(JusoActivity.this::showGeocodeNetworkError);
            }
        }
    }

    /**
     * E.g. total 45 with 30 rows kept shows the toomany text with {0}=45 and {1}=30; total 12 with
     * 12 rows shows normalresult with {0}=12.
     */
    private void showResultCount(int totalCount) {
        if (totalCount > resultCount) {
            String msg = getString(R.string.toomany);
            msg = msg.replace("{0}", String.valueOf(totalCount));
            msg = msg.replace("{1}", String.valueOf(resultCount));
            logView.setText(msg);
        }
        else {
            String msg = getString(R.string.normalresult);
            msg = msg.replace("{0}", String.valueOf(totalCount));
            logView.setText(msg);
        }
        if (resultCount > 0) {
            adapter.notifyDataSetChanged();
            // A single result is selected automatically, so confirming needs no tap.
            if (resultCount == 1) {
                selectedIndex = 0;
                selectedView.setBackgroundResource(R.drawable.blacksquare2);
                selectedView.setText(addresses.get(0).getDisplayText(true));
            }
        }
        else {
            // With no results the guides replace the list.
            guidesView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    // error handlers
    private void showRetryMessage() {
        logView.setText(R.string.retring);
    }
    private void showRetryMessageFallback() { logView.setText(R.string.retring); }
    private void showSearchError() { logView.setText(R.string.searcherror); }
    private void showEmptyResult() {
        String msg = getString(R.string.normalresult).replace("{0}", "0");
        logView.setText(msg);
    }
    /**
     * Each of the three geocode failure paths shows the same toast.
     */
    private void showGeocodeFailed() { Toast.makeText(JusoActivity.this, R.string.searcherror2, Toast.LENGTH_SHORT).show(); }
    private void showGeocodeError() { Toast.makeText(JusoActivity.this, R.string.searcherror2, Toast.LENGTH_SHORT).show(); }
    private void showGeocodeNetworkError() { Toast.makeText(JusoActivity.this, R.string.searcherror2, Toast.LENGTH_SHORT).show(); }

    /**
     * Ignored while a search runs; keywords shorter than 2 characters are rejected with a message
     * instead of searching.
     */
    public void search(View view) {
        if (searching) {
            return;
        }
        String keyword = keywordInput.getText().toString();
        if (keyword.length() < 2) {
            logView.setText(R.string.twomore);
            return;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(bgView.getWindowToken(), 0);

        guidesView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        addresses.clear();
        // The count is reset and the adapter notified only when rows were shown, so the list stops
        // pointing at the cleared rows.
        if (resultCount > 0) {
            resultCount = 0;
            adapter.notifyDataSetChanged();
        }
        this.selectedIndex = -1;

        selectedView.setBackgroundColor(Color.TRANSPARENT);
        selectedView.setText("");

        startSearch("1", keyword);
    }

    /**
     * Does nothing with no results and asks for a selection when none is made.
     */
    public void jusoSeleted(View view) {
        if (resultCount == 0) {
            return;
        }
        if (this.selectedIndex < 0) {
            Toast.makeText(JusoActivity.this, R.string.selectone, Toast.LENGTH_SHORT).show();
            return;
        }
        final Address a = addresses.get(this.selectedIndex);
        // Only rows from the second source carry coordinates and are returned directly; other rows
        // are geocoded on a background thread, which finishes the activity on success.
        if (a.longitude != null && a.latitude != null) {
            Intent it = new Intent();
            it.putExtra("title", this.getIntent().getIntExtra("title", 0));
            it.putExtra("latlon", a.latitude + "\t" + a.longitude + "\t" + a.getDisplayText(false));
            setResult(Activity.RESULT_OK, it);
            resultDelivered = true;
            finish();
        }
        else {
            MainActivity.runInBackground(() -> geocodeSelected(a));
        }
    }
}
