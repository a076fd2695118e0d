// Stand-in for the AirBop push-messaging SDK's Application base class, which can't be had here.
// It only lets the app's Application start; no push message is registered or received.
package com.mivorio.dev842139.app960923;

import android.app.Application;

public class AirBopApplication extends Application {
}
