package app.net.request;

/**
 * A POST request.
 */
public class PostRequest extends Request {

    public PostRequest(String url) {
        super("POST", url);
    }
}
