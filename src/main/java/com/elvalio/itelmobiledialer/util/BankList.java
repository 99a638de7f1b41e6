package com.elvalio.itelmobiledialer.util;

/** Bank/service list reply (1157): currency, transaction types and each type's account types. */
public class BankList {
    public final int kind;
    public Object currency;
    public Object operatorList;
    public Object topup;

    public BankList(int kind) {
        this.kind = kind;
    }
}
