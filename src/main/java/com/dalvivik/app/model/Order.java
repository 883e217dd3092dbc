/*
 * Holds one payment order as five strings with plain getters and setters, so amounts and dates
 * arrive unparsed and callers must convert them. It is Serializable and marked for Gson.
 */
package com.dalvivik.app.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Order   implements Serializable {
    @Expose
    private  String
            Amount,
            Membership_Plan,
            Order_Id,
            Payment_Id,
            Payment_Date;

    public Order(String amount, String membership_Plan, String order_Id, String payment_Id, String payment_Date) {
        Amount = amount;
        Membership_Plan = membership_Plan;
        Order_Id = order_Id;
        Payment_Id = payment_Id;
        Payment_Date = payment_Date;
    }

    public String getAmount() {
        return Amount;
    }

    public String getMembership_Plan() {
        return Membership_Plan;
    }

    public String getOrder_Id() {
        return Order_Id;
    }

    public String getPayment_Date() {
        return Payment_Date;
    }

    public String getPayment_Id() {
        return Payment_Id;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public void setMembership_Plan(String membership_Plan) {
        Membership_Plan = membership_Plan;
    }

    public void setOrder_Id(String order_Id) {
        Order_Id = order_Id;
    }

    public void setPayment_Date(String payment_Date) {
        Payment_Date = payment_Date;
    }

    public void setPayment_Id(String payment_Id) {
        Payment_Id = payment_Id;
    }



}
