package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.http.message.BasicNameValuePair;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import java.io.IOException;
import java.util.ArrayList;

import app.net.client.RechargeRequest;
import app.net.form.UrlEncodedForm;
import app.net.request.PostRequest;

/**
 * Sends voucher recharges for its screen to the billing URL that provisioning gives
 * (StunInfo.billingUrl).
 */
public final class RechargeController {

    /** The screen the recharge runs for. */
    public final Object owner;

    public RechargeController(Object owner) {
        this.owner = owner;
    }

    /** Sends the voucher (customerid) for the number msisdn; returns the server's result code. */
    public static int requestRecharge(RechargeController controller, String customerid, String msisdn)
            throws IOException {
        String url = StunProvider.getStunInfo2().billingUrl.toString();
        if (url.isEmpty()) {
            return -1;
        }
        PostRequest request = new PostRequest(url);
        ArrayList<BasicNameValuePair> param = new ArrayList<>(2);
        param.add(new BasicNameValuePair("CustomerID", customerid));
        param.add(new BasicNameValuePair("MSISDN", msisdn));
        request.entity = new UrlEncodedForm(param, "UTF-8");
        return Integer.parseInt(new RechargeRequest(null).execute(request).trim());
    }
}
