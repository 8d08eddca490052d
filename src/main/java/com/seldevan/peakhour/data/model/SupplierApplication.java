/*
 * Immutable snapshot of a supplier application: the form fields plus the review outcome, which is
 * status, approval date and rejection reason. toJson turns only the form part back into a JSON
 * object, using snake_case keys such as reg_no and hours.
 */
package com.seldevan.peakhour.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Form details and status of a supplier application. */
public final class SupplierApplication {
    public final String status, name, city, address, phone, whatsapp;
    public final ArrayList categories;
    public final String regNo, hours, about;
    public final String approvedOn;
    /** Reason given for a rejected application. */
    public final String reason;

    public SupplierApplication(String status, String name, String city, String address,
                               String phone, String whatsapp, ArrayList categories,
                               String regNo, String hours, String about,
                               String approvedOn, String reason) {
        this.status = status;
        this.name = name; this.city = city; this.address = address;
        this.phone = phone; this.whatsapp = whatsapp; this.categories = categories;
        this.regNo = regNo; this.hours = hours; this.about = about;
        this.approvedOn = approvedOn; this.reason = reason;
    }

    /** The form fields as JSON; status, approval date and reason are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject d = new JSONObject();
        // JSONObject.put with a null value removes the key instead of storing null, so any null
        // form field is simply absent from the result.
        d.put("name", name); d.put("city", city); d.put("address", address);
        d.put("phone", phone); d.put("whatsapp", whatsapp);
        d.put("categories", new JSONArray(categories));
        d.put("reg_no", regNo); d.put("hours", hours); d.put("about", about);
        return d;
    }
}
