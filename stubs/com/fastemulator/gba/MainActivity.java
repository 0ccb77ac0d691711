// Stand-in for the emulator's activity: the GBA emulator is not rebuilt here. PreActivity starts it
// by name once the splash is done; it shows nothing.
package com.fastemulator.gba;

import android.app.Activity;

public class MainActivity extends Activity {
}
