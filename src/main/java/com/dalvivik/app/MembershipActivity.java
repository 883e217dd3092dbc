/*
 * Lists the membership plans the server returns and lets a signed-in user pay for one, then writes
 * the order and the plan's expiry to the user's Realtime Database record. onCreate starts a value
 * listener that fills the profile fields and starts GetPlanList to load the plans off the main
 * thread. A list click checks those profile fields, copies the chosen plan into fields and calls
 * startPayment. The payment listener reads those fields back when the payment succeeds. onDestroy
 * removes the database listener and unregisters the payment receiver.
 */
package com.dalvivik.app;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.adapter.MemberPlanListAdapter;
import com.dalvivik.app.imojo.InstamojoPay;
import com.dalvivik.app.imojo.InstapayListener;
import com.dalvivik.app.model.Plan;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipActivity extends AppCompatActivity {

    ListView plansListView;
    MemberPlanListAdapter planAdapter;

    /**
     * Kept as fields and reused for every payment, so each success overwrites the same keys rather
     * than adding new ones.
     */
    Map<String, Object> orderData = new HashMap<>();
    Map<String, Object> profileUpdates = new HashMap<>();
    DatabaseReference userRef;
    ValueEventListener userListener;

    FirebaseAuth auth;
    FirebaseUser currentUser;

    /**
     * Set in the click handler just before startPayment, and read later by the payment listener's
     * onSuccess. A success therefore records whichever plan was clicked last.
     */
    String planName = "";
    String planPrice = "";
    int validityMonths = 1;

    /**
     * Stay "" until the first snapshot arrives. Become the text "null" when the database has no
     * value, because String.valueOf turns a null into that string.
     */
    String fullName = "";
    String email = "";
    String mobileNumber = "";
    String baseUrl = "";

    InstapayListener paymentListener;
    InstamojoPay instamojoPay;
    private ArrayList<Plan> plans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Membership Plan");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        plansListView = findViewById(R.id.Lv_plans);
        userRef = FirebaseDatabase.getInstance().getReference("UsersDetail");
        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // Endpoint file names such as getPlans.php are appended directly to this prefix.
        baseUrl = "http://apps.quizserver.example" + MainApp.GetMainApp(getApplicationContext());


        if (currentUser != null) {
            final DatabaseReference CurrentUserRef = userRef.child(currentUser.getUid());
            // The returned listener is kept so onDestroy can detach it. It fires once with the
            // current record and again on every change to it.
            userListener = CurrentUserRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    fullName = String.valueOf(snapshot.child("Full Name").getValue());
                    email = String.valueOf(snapshot.child("Email").getValue());
                    mobileNumber = String.valueOf(snapshot.child("Mobile Number").getValue());
                    // Strip the country code prefix, keeping a missing number recognisable as "null"
                    if (!mobileNumber.equals("null")) {
                        mobileNumber = mobileNumber.substring(2);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });
        }


        // Runs independently of the profile listener, so plans may show before or after the
        // profile fields are filled.
        new GetPlanList().execute();


        plansListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes plans, the same list GetPlanList hands to the adapter, so
                // rows and plans stay in the same order.
                Plan plan = plans.get(position);
                // Compares against "null" because a missing database field arrives as that text,
                // not as a Java null.
                if (fullName.equals("null")
                        || mobileNumber.equals("null")
                        || email.equals("null")) {
                    Toast.makeText(getApplicationContext(), "Please complete your profile details.", Toast.LENGTH_SHORT).show();
                } else {
                    planName = plan.getpName();
                    planPrice = plan.getpPrice();
                    // Months of validity, read later to compute the expiry date. For example, "3"
                    // gives an expiry three months after the payment succeeds.
                    validityMonths = Integer.valueOf(plan.getpMMValidity());
                    // Only the value "1" opens payment. Any other value shows the "Releasing
                    // Shortly." message.
                    if (plan.getpAvailable().equals("1")) {
                        startPayment(email, mobileNumber, planPrice, planName, fullName);
                    } else {
                        Toast.makeText(getApplicationContext(), "Releasing Shortly.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    private void startPayment(String email, String mobileNumber, String price, String planName, String fullName) {
        // Unregisters an earlier receiver before registering a new one, so only one receiver is
        // registered at a time. onDestroy then has exactly one to release.
        if (instamojoPay != null) {
            unregisterReceiver(instamojoPay);
        }
        instamojoPay = new InstamojoPay();
        IntentFilter filter = new IntentFilter("ai.devsupport.instamojo");
        registerReceiver(instamojoPay, filter);
        JSONObject pay = new JSONObject();
        try {
            pay.put("email", email);
            pay.put("phone", mobileNumber);
            pay.put("purpose", planName);
            pay.put("amount", price);
            pay.put("name", fullName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new listener is built for every payment. It reads the plan fields only when a result
        // arrives, not when it is created.
        createPaymentListener();
        instamojoPay.start(this, pay, paymentListener);
    }

    private void createPaymentListener() {
        paymentListener = new InstapayListener() {
            @Override
            public void onSuccess(String response) {
                // Offsets 8 and 10 are the lengths of "orderId=" and "paymentId=". For a reply
                // containing "orderId=A1:txnId=…:paymentId=P9:token=…", this gives orderId "A1"
                // and paymentId "P9".
                String orderId = response.substring(response.indexOf("orderId=") + 8, response.indexOf(":txnId"));
                String paymentId = response.substring(response.indexOf("paymentId=") + 10, response.indexOf(":token"));
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                String paymentDate = sdf.format(new Date());
                Calendar c = Calendar.getInstance();
                // Calendar.add clamps the day to the target month. A payment on 31-01 with
                // validityMonths 1 expires on 28-02, or 29-02 in a leap year.
                c.add(Calendar.MONTH, validityMonths);
                Date resultDate = c.getTime();
                sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
                String expiryDate = sdf.format(resultDate);
                orderData.put("Order_Id", orderId);
                orderData.put("Payment_Id", paymentId);
                orderData.put("Amount", planPrice);
                orderData.put("Membership_Plan", planName);
                orderData.put("Payment_Date", paymentDate);
                profileUpdates.put("Membership Plan", planName);
                profileUpdates.put("Expiry Date", expiryDate);
                if (currentUser != null) {
                    // push().getKey() makes a new unique key, so each payment is stored as a
                    // separate child under "orders" instead of replacing an earlier one.
                    userRef.child(currentUser.getUid()).child("orders").child(userRef.push().getKey()).setValue(orderData);
                    // updateChildren changes only the two keys in profileUpdates and leaves the
                    // rest of the user's record as it is.
                    userRef.child(currentUser.getUid()).updateChildren(profileUpdates);
                    Toast.makeText(getApplicationContext(), "Payment Received.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int code, String reason) {
                // The reason text is appended directly after "Try Again" with no separator.
                Toast.makeText(getApplicationContext(), "Payment Failed:  Try Again" + reason, Toast.LENGTH_LONG).show();
            }
        };
    }
    
    /**
     * Returns true only when the price parses as a number of at least 10. "10" gives true, "9.5"
     * gives false, and any text that fails to parse, or null, is caught and gives false.
     */
    public static boolean isValidMembership(String planPrice){
        boolean valid = false;
        try{
            if(Double.valueOf(planPrice)>=10)
                valid = true;
        }catch (Exception e){
        }
        return valid;
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver from startPayment and the profile listener from onCreate. Each is
        // released only if it was ever created.
        if (instamojoPay != null) {
            unregisterReceiver(instamojoPay);
        }
        if (userListener != null) {
            userRef.child(currentUser.getUid()).removeEventListener(userListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    public class GetPlanList extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null if building the URL or the request throws. onPostExecute treats null as
            // "nothing received" and shows the Snackbar.
            String planResult = null;
            try {
                URL generatedUrl = new URL(baseUrl + "getPlans.php");
                planResult = GetObject.getResponseFromHttpUrl(generatedUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return planResult;
        }

        @Override
        protected void onPostExecute(String planResult) {
            if (planResult != null) {
                int success;
                try {
                    JSONObject json = new JSONObject(planResult);
                    success = json.getInt("success");
                    if (success == 1) {
                        // The "plans" value is read as a string and parsed again as an array. This
                        // works whether the server sends a real array or a string that holds one.
                        String plansResult = json.getString("plans");
                        JSONArray plansObj = new JSONArray(plansResult);
                        // Cleared before refilling so a repeated load does not duplicate plans.
                        plans.clear();
                        for (int i = 0; i < plansObj.length(); i++) {
                            JSONObject planObject = plansObj.getJSONObject(i);
                            Plan plan = new Plan(planObject.getString("id")
                                    , planObject.getString("pName")
                                    , planObject.getString("pPrice")
                                    , planObject.getString("pMMValidity")
                                    , planObject.getString("pDetails")
                                    , planObject.getString("pAvailable"));
                            plans.add(plan);
                        }
                    } else {
                        String message = json.getString("message");
                        Toast.makeText(getApplicationContext(), message + "", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is attached even after a JSON error or a non-1 success. It then
                // shows whatever plans holds: empty, or the entries parsed before the error.
                planAdapter = new MemberPlanListAdapter(getApplicationContext(), plans);
                plansListView.setAdapter(planAdapter);
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Membership plan details not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
