/*
 * Holds the outcome of one HTTP exchange: a success means a response arrived and carries its
 * status code and body, while failure() gives an instance with status 0 and a null body.
 */
package ee.almemex.sync;

public class HttpResponse {
    private boolean success = false;
    private String body;
    private int statusCode;

    public static HttpResponse failure() {
        return new HttpResponse(false);
    }

    private HttpResponse(boolean success) {
        this.success = success;
    }

    // Check if response status matches one of the values.
    // If the response is unsuccessful, then false is returned.
    public boolean isStatusIn(int... statuses) {
        if(!isSuccessful()) {
            return false;
        }

        for(int status : statuses) {
            if(statusCode == status) {
                return true;
            }
        }
        return false;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Any received status counts as successful here, including 4xx and 5xx.
     */
    public HttpResponse(int statusCode, String body) {
        success = true;
        this.statusCode = statusCode;
        this.body = body;
    }
}
