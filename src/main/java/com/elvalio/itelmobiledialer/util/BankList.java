package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.net.InetSocketAddress;

/** Where the bank list for money transfer is fetched: the money-transfer server provisioning gives. */
public final class BankList {
    private static BankList instance;
    public volatile InetSocketAddress server;

    public static synchronized BankList getInstance(Context context) {
        if (instance == null) {
            instance = new BankList();
        }
        return instance;
    }

    public void update(StunInfo stunInfo) {
        server = stunInfo.moneyTransferIP.isEmpty() ? null
                : new InetSocketAddress(stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
    }
}
