package app.net.client;

/**
 * A request body that can be sent once; consumed is set when its content is used.
 */
public class StreamedBody {

    public boolean consumed;
}
