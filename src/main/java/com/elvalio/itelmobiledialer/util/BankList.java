package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.net.InetSocketAddress;

/**
 * Where the bank list for money transfer is fetched: the money-transfer server provisioning gives.
 * A bank/service list reply (1157) is one too: currency, transaction types and each type's account types.
 */
public final class BankList {
    private static BankList instance;
    public volatile InetSocketAddress server;
    public Object currency;
    public Object operatorList;
    public Object topup;

    public BankList() {
    }

    public BankList(int kind) {
    }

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
