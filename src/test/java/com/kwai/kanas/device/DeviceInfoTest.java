/*
 * Checks DeviceInfo's static readers against Robolectric's shadows. Memory total and CPU count are
 * the exception, since they come from the machine running the test.
 */
package com.kwai.kanas.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

  @Test
  public void readings() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(app.getPackageName(), DeviceInfo.getProcessName(app));
    assertTrue(DeviceInfo.isMainProcess(app));
    // /proc/meminfo of the machine running the test
    assertTrue(DeviceInfo.readProcMemTotal() > 0);
    assertTrue(DeviceInfo.getCpuCount() > 0);

    File data = new File("/data-test");
    // Registers 100 total, 20 free and 10 available blocks; getTotalSpace gives 100 blocks and
    // getAvailableSpace gives 10, each block ShadowStatFs.BLOCK_SIZE bytes.
    ShadowStatFs.registerStats(data, 100, 20, 10);
    assertEquals(100L * ShadowStatFs.BLOCK_SIZE, DeviceInfo.getTotalSpace(data));
    assertEquals(10L * ShadowStatFs.BLOCK_SIZE, DeviceInfo.getAvailableSpace(data));

    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    shadowOf(audio).setStreamMaxVolume(15);
    shadowOf(audio).setStreamVolume(6);
    // Volume over maximum for the stream: 6 / 15 = 0.4.
    assertEquals(0.4f, DeviceInfo.getMusicVolumeRatio(app), 0.001f);
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
    // Brightness is read back from the system setting written just above.
    assertEquals(120, DeviceInfo.getScreenBrightness(app));
  }
}
