package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.net.InetSocketAddress;

/**
 * Bank/service list reply (1157): currency, transaction types and each type's account types; the shared instance also
 * holds the money-transfer server that provisioning gives.
 */
public class BankList {
    private static BankList instance;
    public volatile InetSocketAddress server;
    public final int kind;
    public Object currency;
    public Object transactionTypes;
    public Object accountTypes;

    public BankList(int kind) {
        this.kind = kind;
    }

    public static synchronized BankList getInstance(Context context) {
        if (instance == null) {
            instance = new BankList(0);
        }
        return instance;
    }

    public void update(StunInfo stunInfo) {
        server = stunInfo.moneyTransferIP.isEmpty() ? null
                : new InetSocketAddress(stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
    }
}
