package model;

/**
 * A message recipient: contact name (may be empty) and number.
 */
public final class SmsRecipient {

    public final String name;
    public final String number;

    public SmsRecipient(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
