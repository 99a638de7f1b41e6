package com.elvalio.itelmobiledialer.util;

/** Where the call is: none, outgoing being set up, incoming ringing, or talking. */
public enum CallState { READY, INITIATING, RINGING, INCALL }
