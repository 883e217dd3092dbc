/*
 * Runs the home screen: a navigation drawer, a category list loaded from the server, and a WebView
 * that shares the same area for static pages. onCreate wires the views and starts GetCategoryList,
 * which downloads and parses the category JSON into the shared categories list. It also attaches a
 * Firebase Realtime Database listener that fills membershipPlan and expiryDate from the signed-in
 * user's record. Category taps and some drawer entries then use CheckDates and the
 * plan-versus-permission test to gate access. preparaionMode, set from the drawer, chooses between
 * preparation and quiz screens. loadPage and GetCategoryList each switch which of WebView and list
 * is visible.
 */
package com.dalvivik.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalvivik.app.adapter.CategoryListAdapter;
import com.dalvivik.app.adapter.DrawerListAdapter;
import com.dalvivik.app.admin.AdminActivity;
import com.dalvivik.app.model.Category;
import com.dalvivik.app.quiz.MaterialActivity;
import com.dalvivik.app.quiz.PreparationActivity;
import com.dalvivik.app.quiz.QuizActivity;
import com.dalvivik.app.quiz.SubCategoryActivity;
import com.dalvivik.app.utils.GetObject;
import com.dalvivik.app.utils.MainApp;
import com.dalvivik.app.view.DrawerMenuListView;
import com.dalvivik.app.view.ProfilePicView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer, list and WebView fields are bound once in onCreate, and every listener and helper
 * below reads them, so none may be used before setContentView and the findViewById calls have run.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    NavigationView navigationView;
    TextView nameText, aboutText,aboutAppText, adminText, resetAppText, rateText, contactText, policyText, termsText, logoutText;
    ImageView facebookIcon, twitterIcon;
    ProfilePicView profilePic;
    FirebaseUser currentUser;
    DatabaseReference databaseRef;
    ValueEventListener userListener;
    DrawerMenuListView drawerMenuList;
    DrawerListAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    ProgressBar progressBar;
    WebView webView;
    ListView categoryList;
    CategoryListAdapter categoryAdapter;
    /**
     * baseUrl is the prefix for every page and endpoint this screen loads, each built by appending
     * a file name. membershipPlan and expiryDate start empty and are only filled by the user
     * listener; until it answers, the drawer checks reject them by length and CheckDates treats
     * them as expired.
     */
    String baseUrl = "", membershipPlan="", expiryDate="";
    /**
     * preparaionMode picks PreparationActivity over QuizActivity and sets the "Preparation" extra;
     * exitPending is true only during the two seconds after the first back press.
     */
    boolean preparaionMode = false, exitPending = false;

    /**
     * Shared between GetCategoryList, which refills it, and the category click listener, which
     * indexes it by list position, so adapter order and list order must stay the same.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    // Returns true when startDate is after endDate (or a date cannot be parsed).
    public static boolean CheckDates(String startDate, String endDate) {
        // The pattern must match both the caller's current-time string and the stored expiry
        // string. A value in another shape makes parse throw.
        SimpleDateFormat dfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        boolean b = false;// true when start date is equal to or before end date
        try {
            // Equal timestamps set b, so an expiry equal to the current second still counts as
            // valid.
            if (dfDate.parse(startDate).equals(dfDate.parse(endDate))) {
                b = true;// If two dates are equal.
            } else if (dfDate.parse(startDate).before(dfDate.parse(endDate))) {
                b = true;// If start date is before end date.
            } else {
                dfDate.parse(endDate).before(dfDate.parse(startDate));
            }
        } catch (Exception e) {
            // Any parse failure leaves b false. For example, an expiry of "null" or "" makes this
            // method return true, meaning expired.
            e.printStackTrace();
        }
        // Inverted, so the result is true only when startDate is strictly after endDate or a date
        // could not be read.
        return !b;
    }

    private void showContactPage() {
        loadPage(baseUrl+"contact.html");
    }

    private void openFacebookPage() {
        loadPage("https://facebook.com/examplepage");
    }

    /**
     * Closes the drawer and swaps the category list out for the WebView before loading, so the
     * page gets the whole content area. A fresh WebViewClient is installed on each call. Its
     * callbacks show the progress bar while a page loads and hide it on finish, and having a
     * client keeps link navigation inside this WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String url) {
        drawerLayout.closeDrawer(GravityCompat.START);
        categoryList.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showPrivacyPolicy() {
        loadPage(baseUrl+"privacy_policy.html");
    }

    private void rateApp() {
        // The market: scheme opens the store app directly. NO_HISTORY keeps the store screen out
        // of the back stack once the user leaves it.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private void showTerms() {
        loadPage(baseUrl+"terms.html");
    }

    private void openTwitterPage() {
        loadPage("https://twitter.com/examplepage");
    }

    /**
     * Shows a category's custom message in a dialog that can't be dismissed by tapping outside.
     * Both buttons only close it.
     */
    public void CategoryMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        Dialog alertDialog = builder.create();
        // Showing a dialog on a finishing activity fails because its window is going away, so the
        // dialog is skipped then. The same guard is used for every dialog below.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Offers the membership purchase screen. Only "Yes" navigates; "Cancel" closes the dialog.
     */
    public void MembershipExpired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to buy Membership?");
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(getApplicationContext(), MembershipActivity.class);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        Dialog alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // A second press inside the two-second window falls through to the default back handling,
        // which ends the activity.
        if (exitPending) {
            super.onBackPressed();
            return;
        }
        this.exitPending = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // Handler() binds to this thread's looper (the main thread here). After 2000 ms it clears
        // the flag, so the next press starts a new window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(@NotNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must be told about configuration changes to keep its toolbar icon in
        // step with the drawer.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // userListener is only set when a user was signed in during onCreate, so this removes it
        // from the same UsersDetail path it was added to and stops further callbacks after
        // destruction.
        if (userListener != null) {
            databaseRef.child("UsersDetail").child(currentUser.getUid()).removeEventListener(userListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Ayur Buzz App");
        }
        // The toolbar becomes the action bar, which the options menu and the drawer toggle below
        // rely on.
        setSupportActionBar(toolbar);

        databaseRef = FirebaseDatabase.getInstance().getReference();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Every page and PHP endpoint in this class is built by appending a file name to this
        // prefix.
        baseUrl = "https://apps.example" + MainApp.GetMainApp(getApplicationContext());
        progressBar = findViewById(R.id.pBar);
        webView = findViewById(R.id.Wv_web);
        categoryList = findViewById(R.id.Lv_testCategory);
        navigationView = findViewById(R.id.left_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerMenuList = findViewById(R.id.Lv_drawerMenu);
        profilePic = findViewById(R.id.Navh_Profile);
        nameText = findViewById(R.id.Navh_Name);
        aboutText = findViewById(R.id.tv_about);
        aboutAppText = findViewById(R.id.tv_about_app);
        adminText = findViewById(R.id.tv_admin);
        resetAppText = findViewById(R.id.tv_resetApp);
        rateText = findViewById(R.id.tv_rate);
        contactText = findViewById(R.id.tv_contact);
        policyText = findViewById(R.id.tv_policy);
        termsText = findViewById(R.id.tv_terms);
        facebookIcon = findViewById(R.id.iv_facebook);
        twitterIcon = findViewById(R.id.iv_twitter);
        logoutText = findViewById(R.id.tv_logout);

        // syncState sets the icon to match the drawer's current state. The drawer is then opened
        // so the menu is visible when the screen first appears.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerLayout.openDrawer(GravityCompat.START);

        // The admin entry is hidden by default and made visible only when the signed-in account's
        // phone number matches one of two hard-coded values.
        if(currentUser!=null){
            String contact =currentUser.getPhoneNumber();
            if(contact!=null) {
                if (contact.equals("+910000000001") || contact.equals("+910000000002")) {
                    adminText.setVisibility(View.VISIBLE);
                }
            }
        }

        if(currentUser!=null) {
            // addValueEventListener fires once with the current record and again after every
            // change. The returned listener is kept so onDestroy can detach it.
            userListener = databaseRef.child("UsersDetail").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot snapshot) {
                    // String.valueOf turns a missing child into the text "null", which the checks
                    // below compare against instead of Java null.
                    String name = String.valueOf(snapshot.child("Full Name").getValue());
                    String notice = String.valueOf(snapshot.child("Notice").getValue());
                    membershipPlan = String.valueOf(snapshot.child("Membership Plan").getValue());
                    expiryDate = String.valueOf(snapshot.child("Expiry Date").getValue());
                    String profile_pic = String.valueOf(snapshot.child("Profile Pic").getValue());
                    String contact = currentUser.getPhoneNumber();
                    if (contact != null) {
                        // For this one number the notice is forced to "N/A", so that account never
                        // gets the blocking notice dialog.
                        if (contact.equals("+910000000002")) {
                            notice = "N/A";
                        }
                    }

                    nameText.setText(name);

                    // Any notice other than "N/A" (any case) or a missing value shows a dialog
                    // whose two buttons both finish the activity, so a notice blocks use of this
                    // screen.
                    if (!(notice.equalsIgnoreCase("N/A") || notice.equals("null"))) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(notice);
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });

                        builder.setNegativeButton(
                                "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                        Dialog alertDialog = builder.create();
                        if (!isFinishing()) {
                            alertDialog.show();
                        }
                    }

                    // A missing or empty "Full Name" prompts the user to fill in the profile. Only
                    // "Yes" opens ProfileActivity.
                    if (name.equalsIgnoreCase("null") || name.equalsIgnoreCase("")) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Please update your profile details.");
                        builder.setCancelable(false);

                        builder.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                                        startActivity(intent);
                                    }
                                });

                        builder.setNegativeButton(
                                "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        Dialog alertDialog = builder.create();
                        if (!isFinishing()) {
                            alertDialog.show();
                        }
                    }

                    // Only values containing "http" are loaded into the header image. A missing
                    // picture ("null") leaves the view as it is.
                    if (profile_pic.contains("http")) {
                        Picasso.get().load(profile_pic).into(profilePic);
                    }
                }

                @Override
                public void onCancelled(@NotNull DatabaseError error) {

                }
            });
        }

        // First load runs in normal mode, since preparaionMode starts false.
        new GetCategoryList().execute();

        drawerAdapter = new DrawerListAdapter(MainActivity.this);
        drawerMenuList.setAdapter(drawerAdapter);

        drawerMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are hard-wired to the order of rows in DrawerListAdapter. Reordering
                // that adapter without updating these cases sends taps to the wrong screen.
                switch(position){
                    case 0 : Intent bookmarkIntent = new Intent(getApplicationContext(),BookmarkActivity.class);
                             startActivity(bookmarkIntent);
                             break;
                    case 1 : Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                            startActivity(intent);
                            break;
                    // Returns to the normal category list and reloads it from the server.
                    case 2 : drawerLayout.closeDrawer(GravityCompat.START);
                               preparaionMode = false;
                               new GetCategoryList().execute();
                               break;
                    case 3 : drawerLayout.closeDrawer(GravityCompat.START);
                            // A length of at most 1 rejects the initial empty strings before the
                            // user listener has answered. A missing value arrives as "null"
                            // (length 4), passes here, and is then reported as expired because
                            // CheckDates can't parse it.
                            if (expiryDate.length() <= 1 || membershipPlan.length() <= 1) {
                                Toast.makeText(getApplicationContext(), "Expired or Invalid Package.", Toast.LENGTH_SHORT).show();
                            } else {
                                String currDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                                boolean expired = CheckDates(currDate, expiryDate);
                                if (expired) {
                                    Toast.makeText(getApplicationContext(), "Package Expired.", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Preparation mode is set before the reload so later category
                                    // taps route to preparation screens.
                                    preparaionMode = true;
                                    new GetCategoryList().execute();
                                }
                            }
                              break;
                    case 4 : Intent materialIntent = new Intent(getApplicationContext(), MaterialActivity.class);
                              startActivity(materialIntent);
                              break;
                    // Same membership gate as entry 3, but on success it opens the videos screen
                    // instead of switching modes.
                    case 5 : if (expiryDate.length() <= 1 || membershipPlan.length() <= 1) {
                                Toast.makeText(getApplicationContext(), "Expired or Invalid Package.", Toast.LENGTH_SHORT).show();
                            } else {
                                String currDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                                boolean expired = CheckDates(currDate, expiryDate);
                                if (expired) {
                                    Toast.makeText(getApplicationContext(), "Package Expired.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent videosIntent = new Intent(getApplicationContext(),VideosActivity.class);
                                    startActivity(videosIntent);
                                }
                            }
                              break;
                    case 6 : Intent walletIntent = new Intent(getApplicationContext(), WalletActivity.class);
                              startActivity(walletIntent);
                              break;
                    case 7 : Intent membershipIntent = new Intent(getApplicationContext(), MembershipActivity.class);
                             startActivity(membershipIntent);
                             break;
                    case 8 : Intent notificationIntent = new Intent(getApplicationContext(),NotificationActivity.class);
                             startActivity(notificationIntent);
                             break;
                    case 9 : Intent myTestsIntent = new Intent(getApplicationContext(), MyTestsActivity.class);
                             startActivity(myTestsIntent);
                                break;
                    // Any position not listed above just closes the drawer.
                    default: drawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        // Marks the second drawer row as the checked item when the screen opens.
        drawerMenuList.setItemChecked(1, true);

        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The current time is formatted in the same pattern CheckDates parses, so only the
                // stored expiry string can make parsing fail.
                String currDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).format(new Date());
                boolean expired = CheckDates(currDate, expiryDate);

                // Expired, missing or unreadable membership: the purchase dialog is shown.
                // Categories whose permission is exactly "public" are still opened as before,
                // either straight into a public quiz or via their message dialog. Any other
                // category is not opened.
                if (expired) {
                    MembershipExpired();
                    Category category = categories.get(position);
                    if (category.getPermission().equals("public")) {
                        if (category.getMessage().equals("No")) {
                            Intent publicIntent = new Intent(getApplicationContext(), QuizActivity.class);
                            publicIntent.putExtra("Category Id", category.getId());
                            publicIntent.putExtra("publicCategory", true);
                            startActivity(publicIntent);
                        }
                        else {
                            String text = category.getMessage();
                            CategoryMessageDialog(text);
                        }
                    }
                } else {
                    Category category = categories.get(position);
                    // Permission is a comma-separated list of plan names matched exactly, without
                    // trimming. For example, "Gold,Silver" splits into ["Gold","Silver"], so plan
                    // "Silver" matches but " Silver" would not.
                    List<String> selectedPlans = Arrays.asList(category.getPermission().split(","));

                    if (selectedPlans.contains(membershipPlan)) {
                        // subcat_count is compared as text. Any value other than "0" goes through
                        // SubCategoryActivity, which receives the mode as a "Preparation" extra of
                        // "Yes" or "No".
                        if (!category.getSubcat_count().equals("0")) {
                            Intent subCategoryIntent = new Intent(getApplicationContext(), SubCategoryActivity.class);
                            subCategoryIntent.putExtra("Category Id", category.getId());
                            if(preparaionMode){
                                subCategoryIntent.putExtra("Preparation","Yes");
                            }
                            else{
                                subCategoryIntent.putExtra("Preparation","No");
                            }
                            startActivity(subCategoryIntent);
                        } else {
                            // With no subcategories the category opens directly, in the
                            // preparation or quiz screen chosen by the current mode.
                            Intent quizIntent;
                            if(preparaionMode)
                            {
                                quizIntent = new Intent(getApplicationContext(),PreparationActivity.class);
                            }
                            else {
                                quizIntent = new Intent(getApplicationContext(), QuizActivity.class);
                            }
                            quizIntent.putExtra("Category Id", category.getId());
                            startActivity(quizIntent);
                        }
                    } else if (category.getPermission().equals("public")) {
                        if (category.getMessage().equals("No")) {
                            Intent publicIntent = new Intent(getApplicationContext(), QuizActivity.class);
                            publicIntent.putExtra("Category Id", category.getId());
                            publicIntent.putExtra("publicCategory", true);
                            startActivity(publicIntent);
                        } else {
                            String text = category.getMessage();
                            CategoryMessageDialog(text);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upgrade your package.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(baseUrl+"about_us.html");
            }
        });

        aboutAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(baseUrl+"about_app.html");
            }
        });

        adminText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent adminIntent = new Intent(getApplicationContext(), AdminActivity.class);
                startActivity(adminIntent);
            }
        });

        resetAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clearApplicationUserData exists from API 19 on; it erases this app's data and
                // ends the app. Older devices only get instructions for clearing data by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        activityManager.clearApplicationUserData();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Follow this step : Settings-> Applications-> \n" +
                            "ManageApplications-> Ayur Buzz -> Clear Data", Toast.LENGTH_LONG).show();
                }
            }
        });

        rateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp();
            }
        });

        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactPage();
            }
        });

        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicy();
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTerms();
            }
        });

        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebookPage();
            }
        });

        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTwitterPage();
            }
        });

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // After signing out, the splash screen starts first. finishAffinity then removes
                // this task's activities so Back can't return to the signed-in screens. Below API
                // 16 only this activity is finished.
                FirebaseAuth.getInstance().signOut();
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.more_app:
                // Opens the developer's store listing. NO_HISTORY keeps it out of the back stack.
                Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDev");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                myAppLinkToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(myAppLinkToMarket);
                return true;

            case R.id.app_version:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The version text is fixed here, not read from the package, so it must be edited
                // by hand with each release.
                builder.setMessage("DalviVik App version info." + "3.6");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                Dialog alertDialog = builder.create();
                if (!isFinishing()) {
                    alertDialog.show();
                }
                return true;


            default:
                // Items not handled here, such as the drawer toggle's home button, go to the
                // default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An inner AsyncTask that holds a reference to this activity. onPreExecute and onPostExecute
     * run on the UI thread and touch the views; doInBackground runs off it and only does the
     * network call.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetCategoryList extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Switches the content area back from any loaded page to the list and shows the
            // spinner until the response arrives.
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            categoryList.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            try {
                URL url = new URL(baseUrl+"getCategories.php");
                // Any exception (bad URL, network failure) is caught, so null reaches
                // onPostExecute and shows the retry snackbar.
                response = GetObject.getResponseFromHttpUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {

            progressBar.setVisibility(View.GONE);

            if (s != null) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The expected shape is an object with "success" and, when success is 1, a
                    // "category" array. Otherwise a "message" is shown. A missing key throws
                    // JSONException, which is caught below.
                    int success = jsonObject.getInt("success");
                    if (success == 1) {
                        // Reading the array as a string and reparsing it accepts both a real JSON
                        // array and an array encoded as a string.
                        String default_data = jsonObject.getString("category");
                        JSONArray jsonArray = new JSONArray(default_data);

                        // The old list is cleared only on a successful reply, so a failure reply
                        // keeps the previous categories on screen.
                        categories.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                            // Images are served from the upload folder under baseUrl. For example,
                            // "a.png" becomes baseUrl + "upload/a.png".
                            String url = baseUrl+"upload/" + jsonObject1.getString("category_image");
                            // getString throws when a row lacks any of these keys. The loop then
                            // stops and the rows added so far are still shown, because the adapter
                            // is set after the catch.
                            Category category = new Category(jsonObject1.getString("id"), jsonObject1.getString("category_name"), url, jsonObject1.getString("permission"),
                                    jsonObject1.getString("message"), jsonObject1.getString("subcat_count"));
                            categories.add(category);
                        }
                    } else {
                        String message = jsonObject.getString("message");
                        Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A new adapter is built on every load, including after a parse error, so the list
                // always reflects the current contents of categories.
                categoryAdapter = new CategoryListAdapter(getApplicationContext(), categories);
                categoryList.setAdapter(categoryAdapter);
            } else {
                // Only a null response (exception or no body) reaches here. The current list is
                // left unchanged.
                Snackbar.make(findViewById(android.R.id.content), "Test series not received! Try Again later.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
