/*
 * Provides an admin screen that finds a user record in a Firebase Realtime Database by mobile
 * number and then edits that record. A successful search stores the matching child key in
 * selectedUserKey, and each of the four action buttons does nothing while that key is empty. The
 * actions copy the new hardware id into the active one, list the user's test results, grant a
 * 15-day trial, or set a chosen plan for 1 to 12 months. Plan names are fetched once at startup
 * over HTTP by GetPlanList, which fills the plan spinner back on the main thread. Each action
 * reads the user node once and writes back only the changed keys with updateChildren, so other
 * fields of the record stay as they are.
 */
package com.dalvivik.app.admin;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.dalvivik.app.R;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in plain fields shared by the click listeners, the Firebase callbacks and the
 * plan loader, all of which run on the main thread.
 */
public class AdminActivity extends AppCompatActivity {

    LinearLayout findLayout, buttonLayout;
    EditText mobileInput;
    ProgressBar searchProgress;
    DatabaseReference usersReference;

    TextView searchUserButton, activeUserButton, viewResultButton, activeTrialButton, activeSubscriptionButton;
    AppCompatSpinner planSpinner, monthSpinner;

    /**
     * Empty string means no user is selected; the search sets it and ClearReset clears it.
     */
    String selectedUserKey = "";

    /**
     * Backs the plan spinner's adapter; index 0 holds the placeholder once plans load.
     */
    private ArrayList<String> planNames = new ArrayList<>();

    /**
     * Puts the screen back into search mode so a different number can be looked up.
     */
    public void ClearReset(View view){
        mobileInput.setEnabled(true);
        mobileInput.setText("");
        selectedUserKey = "";
        searchProgress.setVisibility(View.GONE);
        findLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Admin Access");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Every query and update below works on children of this node, addressed by their keys.
        usersReference = FirebaseDatabase.getInstance().getReference("UsersDetail");

        findLayout = findViewById(R.id.ll_Find);
        buttonLayout = findViewById(R.id.ll_Btn);

        mobileInput = findViewById(R.id.userMobile);
        searchProgress = findViewById(R.id.searchProcess);
        searchUserButton = findViewById(R.id.tv_searchUser);
        activeUserButton = findViewById(R.id.tv_activeUser);
        viewResultButton = findViewById(R.id.tv_viewResult);
        activeTrialButton = findViewById(R.id.tv_activeTrial);
        planSpinner = findViewById(R.id.spinnerPlan);
        monthSpinner = findViewById(R.id.monthPlan);
        activeSubscriptionButton = findViewById(R.id.tv_activeSubscription);

        // Starts the plan download in the background; the spinner stays without an adapter until
        // onPostExecute runs.
        GetPlanList getPlanList = new GetPlanList();
        getPlanList.execute();

        searchUserButton.setOnClickListener(view -> {
            if(mobileInput.getText().length()!=0) {
                searchProgress.setVisibility(View.VISIBLE);
                // The query prefixes the typed digits with 91, so typing 9876543210 searches for
                // the stored value 919876543210.
                usersReference.orderByChild("Mobile Number").equalTo("91" + mobileInput.getText())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // If several children match, the key of the last one iterated is
                                // the one kept.
                                for (DataSnapshot singleDataSnapshot : dataSnapshot.getChildren()) {
                                    // Concatenating with an empty string turns a missing field
                                    // into the text null, which can never equal the prefixed
                                    // number.
                                    String valueMobile = singleDataSnapshot.child("Mobile Number").getValue() + "";
                                    if (("91" + mobileInput.getText()).equals(valueMobile)) {
                                        selectedUserKey = singleDataSnapshot.getKey();
                                    }
                                }
                                // A match hides the search form and shows the action buttons; the
                                // number field is locked so the toasts keep naming the selected
                                // user.
                                if (!selectedUserKey.equals("")) {
                                    mobileInput.setEnabled(false);
                                    findLayout.setVisibility(View.GONE);
                                    buttonLayout.setVisibility(View.VISIBLE);
                                } else {
                                    searchProgress.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), "User Not Exist.", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                searchProgress.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "User search failed! Try Again.", Toast.LENGTH_SHORT).show();
                            }
                        });
            }else{
                Toast.makeText(getApplicationContext(), "Please Enter User's Mobile.", Toast.LENGTH_SHORT).show();
            }
        });



        activeUserButton.setOnClickListener(view -> {
            if (!selectedUserKey.equals("")) {
                usersReference.child(selectedUserKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                        // Reads the current hardware id; the result is not stored.
                        String.valueOf(dataSnapshot.child("Hardware_Id").getValue());
                        String hIdNew = String.valueOf(dataSnapshot.child("Hardware_Id_New").getValue());

                        Map<String, Object> userMapUpdate = new HashMap<>();
                        // Overwrites the active hardware id with the pending one and sets Notice
                        // to N/A in a single update; if Hardware_Id_New is absent, String.valueOf
                        // stores the text null.
                        userMapUpdate.put("Hardware_Id", hIdNew);
                        userMapUpdate.put("Notice", "N/A");

                        usersReference.child(selectedUserKey).updateChildren(userMapUpdate);
                        Toast.makeText(getApplicationContext(), "User "+mobileInput.getText()+" Activated.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(@NotNull DatabaseError databaseError) {
                    }
                });
            }
        });

        viewResultButton.setOnClickListener(view -> {
            if (!selectedUserKey.equals("")) {
                usersReference.child(selectedUserKey).child("tests").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                        ArrayList<String> resultList = new ArrayList<>();
                        ArrayList<String> resultListShort = new ArrayList<>();
                        for (DataSnapshot singleDataSnapshot : dataSnapshot.getChildren()) {
                            // Each child of tests is expected to carry a result field; a missing
                            // one becomes the text null.
                            String result = "" + singleDataSnapshot.child("result").getValue();
                            resultList.add(result);
                            String[] lines = result.split("\n");
                            // Only the first line of each result is shown as a list item;
                            // splitting an empty string still yields one element, so index 0
                            // always exists.
                            resultListShort.add(lines[0]);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(AdminActivity.this);
                        builder.setTitle("All Test Results");
                        String[] resultListShortArr = new String[resultListShort.size()];
                        resultListShort.toArray(resultListShortArr);
                        builder.setItems(resultListShortArr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes resultList directly because both lists are filled
                                // in the same loop order.
                                Toast.makeText(getApplicationContext(), resultList.get(which), Toast.LENGTH_SHORT).show();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    }

                    @Override
                    public void onCancelled(@NotNull DatabaseError databaseError) {
                    }
                });
            }
        });

        activeTrialButton.setOnClickListener(view -> {
            if (!selectedUserKey.equals("")) {
                usersReference.child(selectedUserKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                        String name = String.valueOf(dataSnapshot.child("Full Name").getValue());

                        Calendar calendar = Calendar.getInstance();
                        // Trial expiry is 15 days after the current device time, so day 1 at 10:00
                        // becomes day 16 at 10:00.
                        calendar.add(Calendar.DATE, 15);
                        // The English locale keeps the month digits and separators fixed whatever
                        // the device language is.
                        String expireDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());

                        Map<String, Object> userMapUpdate = new HashMap<>();
                        userMapUpdate.put("Expiry Date", expireDate);
                        // The trial always sets this fixed plan name together with the new expiry
                        // date.
                        userMapUpdate.put("Membership Plan", "Silver Package");

                        usersReference.child(selectedUserKey).updateChildren(userMapUpdate);
                        Toast.makeText(getApplicationContext(), "User "+name+ " Activated Trial.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancelled(@NotNull DatabaseError databaseError) {
                    }
                });
            }
        });

        // Index 0 is a placeholder followed by the counts 1 through 12, so a real choice is never
        // the first item.
        ArrayList<String> month_list = new ArrayList<>();
        month_list.clear();
        month_list.add("Total Month");
        for (int i = 1; i < 13; i++) {
            month_list.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapter_month = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, month_list);
        adapter_month.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(adapter_month);


        activeSubscriptionButton.setOnClickListener(view -> {
            String selectedPlan = planSpinner.getSelectedItem().toString();
            final String selectedMonth = monthSpinner.getSelectedItem().toString();
            // Both spinners must be moved off their placeholder text before anything is written.
            if(selectedMonth.equals("Total Month") || selectedPlan.equals("Choose Membership Plan")){
                Toast.makeText(getApplicationContext(), "Please Select Plan and month.", Toast.LENGTH_SHORT).show();
            } else {
                if (!selectedUserKey.equals("")) {
                    usersReference.child(selectedUserKey).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
                            String name = String.valueOf(dataSnapshot.child("Full Name").getValue());

                            Calendar calendar = Calendar.getInstance();
                            // Only the strings 1 to 12 get this far, so parsing cannot fail;
                            // Calendar rolls the year over and clamps the day, so adding 1 month
                            // on the 31st of a month followed by a 30-day month gives the 30th.
                            calendar.add(Calendar.MONTH, Integer.valueOf(selectedMonth));
                            String expireDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(calendar.getTime());

                            Map<String, Object> userMapUpdate = new HashMap<>();
                            // Plan and expiry are written in one update so they change together.
                            userMapUpdate.put("Membership Plan", selectedPlan);
                            userMapUpdate.put("Expiry Date", expireDate);

                            usersReference.child(selectedUserKey).updateChildren(userMapUpdate);
                            Toast.makeText(getApplicationContext(), "User "+name+ " Activated Subscription.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(@NotNull DatabaseError databaseError) {
                        }
                    });
                }
            }
        });

    }

    /**
     * Inner class so onPostExecute can reach planNames, planSpinner and the activity's views
     * directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetPlanList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when building the URL or the request throws, which onPostExecute reports
            // with a snackbar.
            String planResult = null;
            try {
                // The address is built from a fixed prefix, whatever MainApp.GetMainApp returns
                // for this context, and the script name.
                URL url = new URL("http://service.example" + MainApp.GetMainApp(getApplicationContext()) + "getPlans.php");
                planResult = GetObject.getResponseFromHttpUrl(url);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return planResult;
        }

        @Override
        protected void onPostExecute(final String planResult) {
            if (planResult != null) {
                try {
                    JSONObject jsonObject = new JSONObject(planResult);
                    // A success value of 1 means plans holds the list; any other value means
                    // message holds text to show.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // plans is read as text and parsed again, so a list such as [{pName:
                        // Gold}, {pName: Silver}] becomes Choose Membership Plan, Gold, Silver.
                        String resultString = jsonObject.getString("plans");
                        JSONArray jsonArray = new JSONArray(resultString);
                        // Clearing first keeps a repeated load from adding the placeholder and
                        // plans twice.
                        planNames.clear();
                        planNames.add("Choose Membership Plan");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject planObj = jsonArray.getJSONObject(i);
                            planNames.add(planObj.getString("pName"));
                        }
                    } else {
                        // On a server-reported failure the toast shows the message and planNames
                        // is left as it was.
                        String failureMessage = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), "" + failureMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply falls through to the adapter below with whatever planNames
                    // held, which is empty on the first load.
                    e.printStackTrace();
                }
                //Adapter
                final ArrayAdapter<String> planAdapter = new ArrayAdapter<>(getApplicationContext(),
                        android.R.layout.simple_spinner_item, planNames);
                planAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The adapter is attached only when a response arrived, so the subscription
                // button's placeholder check relies on this having run.
                planSpinner.setAdapter(planAdapter);
            }
            else {
                Snackbar.make(findViewById(android.R.id.content), "Membership plan details not received! Try Again later.",
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
