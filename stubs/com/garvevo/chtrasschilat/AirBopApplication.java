// Stand-in for the push-message service's Application base: the push service is not rebuilt.
package com.garvevo.chtrasschilat;

import android.app.Application;

public class AirBopApplication extends Application {
}
