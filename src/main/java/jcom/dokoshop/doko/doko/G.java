/*
 * Stores the application context in a static field so any class can reach it once the application
 * has been created.
 */
package jcom.dokoshop.doko.doko;

import android.app.Application;
import android.content.Context;

public class G extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
    }

}
