/*
 * Shows the signed-in user's total score and order history, kept live from that user's UsersDetail
 * record in Firebase. The listener is added in onCreate and runs on the first load and again on
 * each change to the record. Each run rebuilds the order list and sets a fresh adapter. With no
 * signed-in user nothing is read, and the views keep their layout defaults.
 */
package com.dalvivik.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.app.adapter.OrderListAdapter;
import com.dalvivik.app.model.Order;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class WalletActivity extends AppCompatActivity {
    TextView totalScoreView, emptyView;
    ListView ordersListView;

    ArrayList<Order> orders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Wallet");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        totalScoreView = findViewById(R.id.tv_totalScore);
        ordersListView = findViewById(R.id.lv_orders);
        emptyView = findViewById(R.id.txt_empty);

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            FirebaseDatabase.getInstance().getReference("UsersDetail").child(currentUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NotNull DataSnapshot snapshot) {
                    // A missing field reads as null: the score line then shows "Total Score:
                    // null", and a missing order field becomes the string "null" through
                    // String.valueOf.
                    totalScoreView.setText("Total Score: " + snapshot.child("Total Score").getValue());
                    // Orders as MembershipActivity writes them under orders/<push key>.
                    orders.clear();
                    // Children come in key order, so push keys list the orders in the order they
                    // were written.
                    for (DataSnapshot order : snapshot.child("orders").getChildren()) {
                        orders.add(new Order(String.valueOf(order.child("Amount").getValue()),
                                String.valueOf(order.child("Membership_Plan").getValue()),
                                String.valueOf(order.child("Order_Id").getValue()),
                                String.valueOf(order.child("Payment_Id").getValue()),
                                String.valueOf(order.child("Payment_Date").getValue())));
                    }
                    ordersListView.setAdapter(new OrderListAdapter(getApplicationContext(), orders));
                    // The empty message shows exactly when the record has no orders child or that
                    // child has no children.
                    emptyView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onCancelled(@NotNull DatabaseError error) {

                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
