/*
 * Runs in its own process (android:process in the manifest), so it outlives the game's process:
 * it waits until the process named by the "pid" extra is gone, starts MainActivity in a fresh task
 * and finishes.
 */
package ru.minotra.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/** Brings the game back after MainActivity.restartGame ended its process. */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        int pid = getIntent().getIntExtra("pid", -1);
        // The wait runs on its own thread, so this window does not stop answering meanwhile.
        new Thread(() -> {
            while (pid > 0 && new File("/proc/" + pid).exists()) {
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
            runOnUiThread(() -> {
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            });
        }, "dd-restart-wait").start();
    }
}
