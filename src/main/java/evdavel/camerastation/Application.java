package evdavel.camerastation;

import android.content.Context;

/**
 * The app's Application. It keeps the application context for the classes that have none of
 * their own, such as SQLHelper and Utils.
 */
public class Application extends android.app.Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
