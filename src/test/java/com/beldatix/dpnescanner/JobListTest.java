/*
 * Drives the job list with scan intents against the recording server and checks what each scan
 * posts and how the rows show the outcome. A scan starting DEPTIN: or DEPTOUT: posts the text
 * after the colon as the job to the book-in or book-out path, together with the saved session and
 * department, and the newest row appears at position 0. Refused answers become red error text, and
 * a scan without either prefix posts nothing. Rows are read after measuring and laying out the
 * recycler by hand. The last test counts Volley's network threads to show that one queue serves
 * all requests and stops when the list is destroyed.
 */
package com.beldatix.dpnescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.NetworkDispatcher;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class JobListTest extends ApiTest {

    private static final String BOOK_IN = "/BookJobIntoDepartment/JSON";
    private static final String BOOK_OUT = "/BookJobOutOfDepartment/JSON";

    /** A scan as the scanner's DataWedge profile sends it. */
    private static Intent scanIntent(String data) {
        // The action and the extra key come from resources, so the intent matches what the list is
        // set up to receive.
        Intent intent = new Intent(string(R.string.scan_intent_receive));
        intent.putExtra(string(R.string.datawedge_intent_key_data), data);
        return intent;
    }

    private void scan(ActivityController<JobList> list, String data) {
        // newIntent hands the scan to the already running list; settle then waits until the
        // booking dialog closes.
        list.newIntent(scanIntent(data));
        settle();
    }

    private static int dispatchers() {
        int n = 0;
        // NetworkDispatcher threads are the ones a Volley request queue starts, so counting the
        // live ones in the JVM shows whether a queue is running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof NetworkDispatcher) n++;
        return n;
    }

    private JobListAdapter.JobViewHolder row(JobList list, int position) {
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        // Nothing lays out the view tree in these tests, so the recycler is measured and laid out
        // by hand at a fixed size; without layout no view holders are bound and the lookup by
        // position finds none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return (JobListAdapter.JobViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    private int rows(JobList list) {
        // This counts the adapter's items rather than bound views, so it needs no layout.
        return ((RecyclerView) list.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    @Test
    public void startAsksForSessionWithSavedSettings() throws Exception {
        JobList list = launch().get();
        // The session request carries the saved user and department, plus a device id whose value
        // is not checked.
        JSONObject session = last("/NewSessionID/JSON");
        assertEquals("U1", session.getString("sUser"));
        assertEquals("D1", session.getString("sDepartment"));
        assertEquals(true, session.has("sDeviceID"));
        // The title shows the saved department code.
        assertEquals("D1", list.getTitle().toString());
    }

    @Test
    public void scanBooksJobIn() throws Exception {
        replies.put(BOOK_IN, "\"OK\"");
        ActivityController<JobList> list = launch();
        // DEPTIN:123 posts job 123, the text after the prefix.
        scan(list, "DEPTIN:123");
        JSONObject booking = last(BOOK_IN);
        assertEquals("S1", booking.getString("sSessionID"));
        assertEquals("D1", booking.getString("sDepartment"));
        assertEquals("123", booking.getString("sJob"));
        JobListAdapter.JobViewHolder top = row(list.get(), 0);
        assertEquals("123", top.jobId.getText().toString());
        assertEquals("Booked Job IN", top.jobStatus.getText().toString());
        // Booked-in rows are black, booked-out rows gray and errors red.
        assertEquals(Color.BLACK, top.jobStatus.getCurrentTextColor());
    }

    @Test
    public void scanBooksJobOut() throws Exception {
        replies.put(BOOK_OUT, "\"OK\"");
        ActivityController<JobList> list = launch();
        scan(list, "DEPTOUT:77");
        assertEquals("77", last(BOOK_OUT).getString("sJob"));
        JobListAdapter.JobViewHolder top = row(list.get(), 0);
        assertEquals("Booked Job OUT", top.jobStatus.getText().toString());
        assertEquals(Color.GRAY, top.jobStatus.getCurrentTextColor());
    }

    @Test
    public void refusedBookingsShowErrorsAndOtherScansPostNothing() {
        ActivityController<JobList> list = launch();
        // Sessions are counted after launch, so the check below sees only the one extra request
        // that BADSESSION causes.
        int sessions = count("/NewSessionID/JSON");
        replies.put(BOOK_IN, "\"BADSESSION\"");
        scan(list, "DEPTIN:5");
        assertEquals("Error: Bad session. Try again.", row(list.get(), 0).jobStatus.getText().toString());
        assertEquals(Color.RED, row(list.get(), 0).jobStatus.getCurrentTextColor());
        assertEquals(sessions + 1, count("/NewSessionID/JSON"));

        // Any other refusal text is shown after "Error: " exactly as it came.
        replies.put(BOOK_OUT, "\"Job 6 is not booked into D1\"");
        scan(list, "DEPTOUT:6");
        assertEquals("Error: Job 6 is not booked into D1", row(list.get(), 0).jobStatus.getText().toString());

        // A scan with neither prefix sends no request and adds no row, so each booking path stays
        // at one call and the list keeps its two error rows.
        scan(list, "12345");
        assertEquals(1, count(BOOK_IN));
        assertEquals(1, count(BOOK_OUT));
        assertEquals(2, rows(list.get()));
    }

    @Test
    public void refusedSessionOpensSettings() {
        replies.put("/NewSessionID/JSON", "\"BADUSER\"");
        JobList list = launch().get();
        assertEquals(Settings.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listKeepsNineNewestRows() {
        replies.put(BOOK_IN, "\"OK\"");
        ActivityController<JobList> list = launch();
        // Ten book-ins: job 1 drops out, job 10 sits at position 0 and job 2 at position 8.
        for (int job = 1; job <= 10; job++) {
            scan(list, "DEPTIN:" + job);
        }
        assertEquals(9, rows(list.get()));
        assertEquals("10", row(list.get(), 0).jobId.getText().toString());
        assertEquals("2", row(list.get(), 8).jobId.getText().toString());
    }

    @Test
    public void requestsShareOneQueueThatClosesWithTheList() throws Exception {
        replies.put(BOOK_IN, "\"OK\"");
        // Threads are counted before launch, so Volley threads left over from earlier tests in the
        // same JVM do not count against this one.
        int before = dispatchers();
        ActivityController<JobList> list = launch();
        int running = dispatchers();
        scan(list, "DEPTIN:1");
        scan(list, "DEPTIN:2");
        // Two more requests start no new dispatchers, so they share the queue made at launch.
        assertEquals(running, dispatchers());

        // This socket accepts connections but never answers, so the third booking stays pending
        // and its dialog is still open when the list is destroyed.
        try (ServerSocket silent = new ServerSocket(0)) {
            settings().edit().putString(string(R.string.setting_APIUrl), "http://localhost:" + silent.getLocalPort()).commit();
            list.newIntent(scanIntent("DEPTIN:3"));
            // There is no settle here, so the dialog is captured while its request is still in
            // flight.
            Dialog booking = ShadowDialog.getLatestDialog();
            list.pause().stop().destroy();
            assertFalse(booking.isShowing());
        }
        // Dispatcher threads end asynchronously after the queue stops, so the test waits up to
        // five seconds for the count to return to its starting value.
        long deadline = System.currentTimeMillis() + 5000;
        while (dispatchers() > before && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(before, dispatchers());
    }
}
