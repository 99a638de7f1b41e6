package net.jalvovia.io;

/**
 * A buffer whose filled length can be asked.
 */
public interface LineSink {

    int length();
}
