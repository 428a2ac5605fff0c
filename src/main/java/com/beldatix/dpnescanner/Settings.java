/*
 * Lets the user pick a user and a department from lists fetched from the server and edit the
 * server URL, then stores all three in the settings file JobList reads. On open the stored URL is
 * shown and a GET for users and departments starts; when it returns, both spinners fill and the
 * stored codes are reselected. Saving writes the selected codes and the typed URL, then closes the
 * screen.
 */
package com.beldatix.dpnescanner;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {

    /**
     * Created in getUsersAndDepartments, which onCreate reaches through getSettingsData, so
     * onDestroy can stop it.
     */
    private RequestQueue queue;
    /**
     * Shown while the lists load; kept as a field so onDestroy can close it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        getVersionInfo();   // Get and adjust version information

        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
        // The URL field starts with the stored value, or the default resource when none is saved.
        final String API_URL = settings.getString(getString(R.string.setting_APIUrl), getString(R.string.defaultUrl));

        final EditText apiURL = findViewById(R.id.apiURL);
        apiURL.setText(API_URL);

        final Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSettings();
            }
        });

        // Get settings stored on the server
        getSettingsData();
    }

    /**
     * The dialog is closed here, as the reply may come after the screen has gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
        queue.stop();
    }

    /**
     * Shows the app's versionName after a v; if the package lookup fails the label reads just v.
     */
    private void getVersionInfo() {
        // Get version number
        PackageInfo packageInfo = null;
        String version = "";
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionLabel = findViewById(R.id.label_version);
        versionLabel.setText(String.format("v%s", version));
    }

    private void getSettingsData() {
        // Departments and users
        getUsersAndDepartments();
    }

    /**
     * A spinner with nothing selected, as when the fetch failed and its list is empty, leaves that
     * stored code unchanged, while the URL is always overwritten with the field's text. commit
     * writes synchronously, so the values are stored before finish returns to JobList, whose
     * onResume reads them.
     */
    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        final EditText apiURL = findViewById(R.id.apiURL);

        final Spinner dSpinner = findViewById(R.id.spinner_dept_list);
        final Department selectedDepartment = (Department) dSpinner.getSelectedItem();
        if (selectedDepartment != null) editor.putString(getString(R.string.setting_dept), selectedDepartment.code);

        final Spinner uSpinner = findViewById(R.id.spinner_user_list);
        final User selectedUser = (User) uSpinner.getSelectedItem();
        if (selectedUser != null) editor.putString(getString(R.string.setting_user), selectedUser.code);

        editor.putString(getString(R.string.setting_APIUrl), apiURL.getText().toString());
        editor.commit();

        // Close settings
        this.finish();
    }

    /**
     * Linear scan for the first user whose code equals sCode; with no match the selection stays at
     * position 0, set after loading.
     */
    private void selectUserByCode(Spinner uSpin, String sCode) {
        for (int i = 0; i < uSpin.getCount(); i++) {
            User usr = (User) uSpin.getItemAtPosition(i);

            if (usr.code.equals(sCode)) {
                uSpin.setSelection(i, true);
                break;
            }

        }
    }

    /**
     * Same search as selectUserByCode, over departments.
     */
    private void selectDepartmentByCode(Spinner dSpin, String sCode) {
        for (int i = 0; i < dSpin.getCount(); i++) {
            Department dept = (Department) dSpin.getItemAtPosition(i);

            if (dept.code.equals(sCode)) {
                dSpin.setSelection(i, true);
                break;
            }

        }
    }

    /**
     * Both adapters wrap lists that the response handler fills later, so the spinners start empty
     * and refresh on notifyDataSetChanged. The request uses the stored URL, not the typed one, so
     * a new URL only takes effect after saving and reopening.
     */
    private void getUsersAndDepartments() {
        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
        final String API_URL = settings.getString(getString(R.string.setting_APIUrl), getString(R.string.defaultUrl));

        final Spinner uSpinner = findViewById(R.id.spinner_user_list);
        final Spinner dSpinner = findViewById(R.id.spinner_dept_list);

        final List<User> userList = new ArrayList<>();
        final List<Department> deptList = new ArrayList<>();

        final ArrayAdapter<User> userAdapter = new ArrayAdapter<>(this, R.layout.spinner, userList);
        final ArrayAdapter<Department> deptAdapter = new ArrayAdapter<>(this, R.layout.spinner, deptList);

        progressDialog = new ProgressDialog(Settings.this);
        progressDialog.setMessage("Retreiving...");
        progressDialog.show();

        uSpinner.setAdapter(userAdapter);
        dSpinner.setAdapter(deptAdapter);

        // The null body makes this a plain GET expecting an object with Users and Departments
        // arrays.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, API_URL + "/UsersAndDepartments/JSON", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Users
                        try {
                            // Each array is parsed in its own try, so a malformed Users array does
                            // not stop Departments from loading; entries added before a failure
                            // stay. The array index becomes the ID.
                            JSONArray jsonUsersArray = response.getJSONArray("Users");
                            for (int i = 0; i < jsonUsersArray.length(); i++) {
                                JSONObject jsonUsers = jsonUsersArray.getJSONObject(i);

                                userList.add(new User(i, jsonUsers.getString("Code"), jsonUsers.getString("Name")));
                            }
                        } catch (JSONException e) {
                            Log.e("Volley", e.toString());
                        }

                        // Departments
                        try {
                            JSONArray jsonDeptArray = response.getJSONArray("Departments");
                            for (int i = 0; i < jsonDeptArray.length(); i++) {
                                JSONObject jsonDept = jsonDeptArray.getJSONObject(i);
                                deptList.add(new Department(i, jsonDept.getString("Code"), jsonDept.getString("Department")));
                            }
                        } catch (JSONException e) {
                            Log.e("Volley", e.toString());
                        }

                        userAdapter.notifyDataSetChanged();
                        deptAdapter.notifyDataSetChanged();

                        // Start at the first entry; the stored codes override this below when they
                        // match.
                        uSpinner.setSelection(0);     //0 is the position
                        dSpinner.setSelection(0);     //0 is the position

                        // Get settings
                        SharedPreferences settings = getSharedPreferences(getString(R.string.settingsFile), MODE_PRIVATE);
                        // Stored values are codes, matched against each object's code field, not
                        // the displayed names.
                        final String USER = settings.getString(getString(R.string.setting_user), "");
                        final String DEPT = settings.getString(getString(R.string.setting_dept), "");

                        // Compare settings 'code' values with object values and set in Spinner
                        if (USER != "") selectUserByCode(uSpinner, USER);

                        if (DEPT != "") selectDepartmentByCode(dSpinner, DEPT);

                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley", error.toString());
                        // On failure the spinners stay empty, and saving then keeps the previous
                        // codes.
                        progressDialog.dismiss();
                    }
                });

        // Add the request to the RequestQueue.
        queue = Volley.newRequestQueue(this);
        // The queue is created here, after the request is built, and onDestroy stops it.
        queue.add(jsonRequest);

    }
}
