/*
 * Holds one lazily created Retrofit client for ToroAPI, plus the authorization token that an
 * interceptor adds to its requests. The base url is the system property api.rootUrl, or a default,
 * followed by "api/". getApi builds the instance on first use and then calls refreshEndpoint. That
 * method compares the root url with the one saved in preferences, and on a mismatch it logs out
 * through WebService, saves the new url and builds a fresh instance with no token.
 */
package com.prisafen.torolynxbarcode.api;

import com.squareup.okhttp.OkHttpClient;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ApiManager
{
    private String authToken;
    private ToroAPI api;
    private static ApiManager instance;

    private ApiManager()
    {
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept( final RequestFacade request )
            {
                // The token is read on every request, so setAuthToken takes effect without
                // rebuilding the client. With no token the header is left off.
                if (authToken != null)
                {
                    request.addHeader("Authorization", authToken);
                }
            }
        };

        OkHttpClient okClient = new OkHttpClient();
        okClient.setReadTimeout(45L, TimeUnit.SECONDS);
        okClient.setConnectTimeout(45L, TimeUnit.SECONDS);

        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
                .setEndpoint( getBaseUrl() )
                .setClient( new OkClient(okClient) )
                .setRequestInterceptor( requestInterceptor );
        RestAdapter restAdapter = restAdapterBuilder.build();
        api = restAdapter.create( ToroAPI.class );
    }

    public static ToroAPI getApi()
    {
        if( instance == null )
        {
            instance = new ApiManager();
            // Runs after assignment, so if the url changed, the instance built there replaces this
            // one before api is returned.
            refreshEndpoint();
        }

        return instance.api;
    }

    public static void setAuthToken( String authToken )
    {
        // Ensures an instance exists before the token is stored on it.
        getApi();
        instance.authToken = authToken;
    }

    /**
     * Updates the endpoint that the Api will use based on the stored base url.
     * Returns true if the endpoint changed.
     */
    public static boolean refreshEndpoint()
    {
        boolean endpointChanged = false;

        String expectedBaseUrl = getRootUrl();
        String currentBaseUrl = AppPreferences.getCurrentBaseApiUrl();

        if( currentBaseUrl == null )
        {
            // On first run the url is only recorded, so no logout happens.
            currentBaseUrl = expectedBaseUrl;
            AppPreferences.setCurrentBaseApiUrl( currentBaseUrl );
        }

        // expected base url and stored base url don't match?  logout and update the stored base url
        if( !expectedBaseUrl.equals( currentBaseUrl ) )
        {
            WebService.getInstance().logout();

            AppPreferences.setCurrentBaseApiUrl( expectedBaseUrl );

            // The new instance starts with a null token, so hasAuthToken returns false until
            // setAuthToken is called again.
            instance = new ApiManager();

            endpointChanged = true;
        }

        return endpointChanged;
    }

    public static String getBaseUrl()
    {
        return getRootUrl() + "api/";
    }

    public static String getRootUrl()
    {
        return System.getProperty("api.rootUrl", "https://mobilews.example/lynx/");
    }

    public static boolean hasAuthToken()
    {
        return instance != null && instance.authToken != null;
    }

}
