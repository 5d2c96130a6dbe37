/*
 * Stores the application context in a static field when the application process starts.
 */
package tr.com.brataro.team;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
