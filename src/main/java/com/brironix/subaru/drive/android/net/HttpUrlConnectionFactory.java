package com.brironix.subaru.drive.android.net;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates simple {@link HttpURLConnection HttpURLConnections}.
 */
@Singleton
public class HttpUrlConnectionFactory
{

    @Inject
    public HttpUrlConnectionFactory()
    {
    }

    /**
     * Creates an {@link HttpURLConnection} from the provided URL string.
     * 
     * @param urlStr
     *            The URL string.
     * @return The open {@link HttpURLConnection} or {@code null} if the connection failed.
     */
    public HttpURLConnection createConnection(String urlStr)
    {
        // Stays null if the URL is malformed or the connection cannot be opened, so callers must
        // check the result.
        HttpURLConnection conn = null;

        try
        {
            // openConnection only builds the connection object; the network request itself happens
            // later, when the caller uses it.
            conn = (HttpURLConnection) (new URL(urlStr)).openConnection();
        }
        catch (MalformedURLException mue)
        {
            // Failures are logged rather than thrown, and null is returned.
            DpsLog.e(DpsLogCategory.NETWORK, mue);
        }
        catch (IOException ioe)
        {
            DpsLog.e(DpsLogCategory.NETWORK, ioe);
        }

        return conn;

    }

}
