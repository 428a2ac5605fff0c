/*
 * Receives barcode scans as intents, turns each into a booking request for the stored department,
 * and lists the outcomes newest first. A session ID is requested from the server on start, on
 * resume when the title check triggers, and after a failed booking; each booking posts whatever
 * session ID is current. Both kinds of request go through one Volley queue, each tagged with the
 * progress dialog it shows so teardown can close them. Results go into a list that the adapter
 * reads directly, so each change is followed by a notify call and a scroll to the top.
 */
package com.beldatix.dpnescanner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class JobList extends AppCompatActivity {

    /**
     * Shared by reference with the adapter; new entries go in at index 0, and the adapter trims
     * the list.
     */
    private final LinkedList<Job> jobList = new LinkedList<>();
    /**
     * Null until the first NewSessionID reply is handled; each booking sends the value current
     * when bookJob runs.
     */
    private String sessionID;
    private JobListAdapter jAdapter;
    private RecyclerView jRecyclerView;
    /**
     * Single Volley queue for this screen; onDestroy walks its pending requests by tag.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_job_list);

        // Create a recycler view
        jRecyclerView = findViewById(R.id.recyclerview);

        // Create an adapter and supply the data to be displayed.
        jAdapter = new JobListAdapter(this, jobList);

        // Connect the adapter with the recycler view.
        jRecyclerView.setAdapter(jAdapter);

        // Give the recycler view a default layout manager (vertical).
        jRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Divider lines between items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(jRecyclerView.getContext(),LinearLayoutManager.VERTICAL);
        jRecyclerView.addItemDecoration(dividerItemDecoration);

        // Must exist before checkSessionID, which adds the first request to it.
        queue = Volley.newRequestQueue(this);

        // Only starts the session request; Volley delivers the reply later on the main thread.
        checkSessionID();

        // Scanned item from another app
        Intent scanIntent = this.getIntent();

        // Only launches whose action equals the scan action resource carry data to book; other
        // launches just show the list.
        if (scanIntent.getAction().equals(getString(R.string.scan_intent_receive))) {
            displayScanResult(scanIntent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        String newTitle;

        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
        String currentTitle = settings.getString(getString(R.string.setting_dept), "");

        if (getTitle() != currentTitle) {
            // Clearing the rows and requesting a fresh session keeps past bookings and the old
            // session from carrying over to another department or user.
            jobList.clear();
            jAdapter.notifyDataSetChanged();
            checkSessionID();
        }

        // Check department settings exists
        if (!currentTitle.equals("")) {
            newTitle = currentTitle;
        } else {
            newTitle = getString(R.string.app_name);
        }
        // The title shows the stored department code, or the app name when none has been saved.
        setTitle(newTitle);
    }

    /**
     * Reads the scanned text from the extra named by the datawedge_intent_key_data resource and
     * books it with the user and department stored in settings. Text containing DEPTIN is checked
     * first and books in; otherwise DEPTOUT books out; text with neither is ignored. For example,
     * "DEPTOUT:4711" loses its "DEPTOUT:" prefix and becomes job 4711 with task "Booked Job OUT".
     */
    private void displayScanResult(Intent initiatingIntent) {
        String decodedData = initiatingIntent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));

        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
        String user = settings.getString(getString(R.string.setting_user), "");
        String department = settings.getString(getString(R.string.setting_dept), "");
        // Local time in month/day/year 24-hour form; it is display text only and is not sent to
        // the server.
        String timestamp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());

        if(decodedData.contains("DEPTIN")) {
            String JobNo = decodedData.replace("DEPTIN:", "");
            Job new_job = new Job(JobNo, "Booked Job IN", department, user, timestamp);
            // true selects the book-in endpoint.
            bookJob(new_job, true);
        } else if(decodedData.contains("DEPTOUT")) {
            String JobNo = decodedData.replace("DEPTOUT:", "");
            Job new_job = new Job(JobNo, "Booked Job OUT", department, user, timestamp);
            bookJob(new_job, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Scans delivered while this screen is already running arrive here instead of onCreate and
     * take the same path.
     */
    @Override
    protected void onNewIntent(Intent scanIntent) {
        super.onNewIntent(scanIntent);

        // Scanned item from another app
        if (scanIntent.getAction().equals(getString(R.string.scan_intent_receive))) {
            displayScanResult(scanIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.settings) {
            Log.e("settings", "send settings");
            openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replies that arrive after this would dismiss dialogs of a closed screen, so each pending
     * request's dialog is closed and the request cancelled before the queue stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both request builders in this class set the ProgressDialog as tag, which the cast relies
        // on; returning true cancels every pending request.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                ((ProgressDialog) request.getTag()).dismiss();
                return true;
            }
        });
        queue.stop();
    }

    private void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    /**
     * Posts the job and current session ID to the endpoint chosen by bookin, then records the
     * reply as a row at the top. An OK reply adds the job itself; BADSESSION or any other text
     * adds a copy whose task is an error message and requests a fresh session, without resending
     * the booking. A network failure only logs and closes the dialog, so no row is added.
     */
    private void bookJob(final Job new_job, boolean bookin) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);

        // Read on every call, so a URL saved in Settings applies to the next booking without a
        // restart.
        final String API_URL = settings.getString(getString(R.string.setting_APIUrl), getString(R.string.defaultUrl));

        final ProgressDialog progressDialog = new ProgressDialog(JobList.this);
        progressDialog.setMessage("Booking Job...");
        progressDialog.show();

        // Only job, department and session go into the body; user and timestamp stay on the
        // device.
        final JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("sSessionID", this.sessionID);
            jsonBody.put("sDepartment", new_job.getDepartment());
            jsonBody.put("sJob", new_job.getId());
        } catch (JSONException | SecurityException e) {
            // this exception should never really happen...
        }

        // With bookin true the request goes to API_URL + "/BookJobIntoDepartment/JSON".
        String createMethod = "BookJobOutOfDepartment";
        if (bookin) {
            createMethod = "BookJobIntoDepartment";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL + "/" + createMethod + "/JSON",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stripping double quotes lets a JSON string reply such as "OK" in quotes
                        // match the plain case labels.
                        final String res = response.replace("\"", "");
                        switch (res) {
                            case "BADSESSION":
                                // Check session
                                checkSessionID();
                                // Insert job for retry
                                Job job2 = new Job(new_job.getId(), "Error: Bad session. Try again.", new_job.getDepartment(), new_job.getUser(), new_job.getCreated());
                                jobList.add(0, job2);
                                jAdapter.notifyDataSetChanged();
                                jRecyclerView.scrollToPosition(0);    // Scroll to top of list
                                break;
                            case "OK":
                                // Insert job into list
                                jobList.add(0, new_job);
                                jAdapter.notifyDataSetChanged();
                                jRecyclerView.scrollToPosition(0);    // Scroll to top of list
                                break;
                            default:
                                // Check session
                                checkSessionID();
                                // Insert job for retry
                                Job job = new Job(new_job.getId(), "Error: " + res, new_job.getDepartment(), new_job.getUser(), new_job.getCreated());
                                jobList.add(0, job);
                                jAdapter.notifyDataSetChanged();
                                jRecyclerView.scrollToPosition(0);    // Scroll to top of list
                        }
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley", error.toString());
                        progressDialog.dismiss();
                    }
                }) {
            // Overriding the body and content type makes this POST carry the JSON text; Volley's
            // default body would be built from getParams instead.
            @Override
            public byte[] getBody() {
                return jsonBody.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setTag(progressDialog);
        // The tag set just before lets onDestroy find and close this dialog if the screen goes
        // away first.
        queue.add(stringRequest);
    }

    /**
     * Asks the server for a new session for the stored user and department, sending the device
     * serial as its ID. BADUSER or BADDEPT opens Settings so another choice can be made; any other
     * reply, after quote stripping, becomes sessionID. A failed request leaves the previous
     * sessionID in place.
     */
    private void checkSessionID() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);

        final String API_URL = settings.getString(getString(R.string.setting_APIUrl), getString(R.string.defaultUrl));
        final String USER = settings.getString(getString(R.string.setting_user), "");
        final String DEPT = settings.getString(getString(R.string.setting_dept),"");

        final ProgressDialog progressDialog = new ProgressDialog(JobList.this);
        progressDialog.setMessage("Checking session...");
        progressDialog.show();

        final JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("sUser", USER);
            jsonBody.put("sDepartment", DEPT);
            jsonBody.put("sDeviceID", Build.SERIAL);
        } catch (JSONException | SecurityException e) {
            // this exception should never really happen...
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, API_URL + "/NewSessionID/JSON",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final String res = response.replace("\"", "");
                        switch (res) {
                            case "BADUSER":
                            case "BADDEPT":
                                openSettings();
                                break;
                            default:
                                // Any reply text not matched above, even an empty one, is stored
                                // and sent with later bookings.
                                sessionID = res;
                                Log.e("session ID", res);
                        }
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley", error.toString());
                        progressDialog.dismiss();
                    }
                }) {
            @Override
            public byte[] getBody() {
                return jsonBody.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Add the request to the RequestQueue.
        stringRequest.setTag(progressDialog);
        queue.add(stringRequest);

    }
}
