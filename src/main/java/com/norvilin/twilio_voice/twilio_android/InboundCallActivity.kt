/*
 * Full-screen activity shown for an incoming call, able to appear over the lock screen and turn
 * the screen on. On creation it inflates its binding, obtains InboundCallViewModel, checks
 * microphone permission (plus Bluetooth connect on API 31+), and routes back presses, a registry
 * callback and a kill intent into one delayed finish. Every lifecycle callback records its state
 * in a companion field that other code reads through getLifecycleState.
 */
package com.norvilin.twilio_voice.twilio_android

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import call.InboundCallViewModel
import com.google.android.material.snackbar.Snackbar
import databinding.InboundCallBinding
import unnamed.ActivityFinishCallback
import unnamed.CallbackRegistry

class InboundCallActivity : AppCompatActivity() {
  lateinit var binding: InboundCallBinding
  lateinit var viewModel: InboundCallViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate and setContentView, so the lock-screen and wake settings are set
    // first.
    requestShowOnLockScreen()

    // Recorded before super.onCreate, so a reader sees ON_CREATE while the framework is still
    // creating the activity.
    lifecycleState = InboundCallActivityLifecycle.ON_CREATE
    super.onCreate(savedInstanceState)
    binding = InboundCallBinding.inflate(layoutInflater)
    viewModel = ViewModelProvider(this).get(InboundCallViewModel::class.java)
    setContentView(binding.root)

    ensurePermissions()

    // This enabled callback replaces default back handling: a back press finishes the activity and
    // removes its task after the delay.
    val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        scheduleFinish()
      }
    }

    onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

    // Lets code outside the activity close it through CallbackRegistry; the callback captures this
    // activity instance.
    CallbackRegistry.register(object : ActivityFinishCallback {
      override fun onFinish() {
        scheduleFinish()
      }
    })
  }

  override fun onStart() {
    super.onStart()
    lifecycleState = InboundCallActivityLifecycle.ON_START
  }

  override fun onResume() {
    super.onResume()
    lifecycleState = InboundCallActivityLifecycle.ON_RESUME
  }

  override fun onPause() {
    super.onPause()
    lifecycleState = InboundCallActivityLifecycle.ON_PAUSE
  }

  override fun onStop() {
    super.onStop()
    lifecycleState = InboundCallActivityLifecycle.ON_STOP
  }

  override fun onRestart() {
    super.onRestart()
    lifecycleState = InboundCallActivityLifecycle.ON_RESTART
  }

  override fun onDestroy() {
    // Set before super.onDestroy so the state already reads ON_DESTROY during teardown.
    lifecycleState = InboundCallActivityLifecycle.ON_DESTROY
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)

    // Only this action finishes the activity; any other intent delivered to the running instance
    // is ignored.
    if (intent != null && intent.action == "KILL_INBOUND_ACTIVITY") {
      scheduleFinish()
    }
  }

  fun requestShowOnLockScreen() {
    // API 27+ uses the activity methods; older releases fall back to window flags, which also keep
    // the screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      window
        .addFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
              or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    val keyguardManager = ContextCompat.getSystemService(this, KeyguardManager::class.java)

    if (keyguardManager != null) {
      // The callback is null, so whether the keyguard was actually dismissed is not observed.
      keyguardManager.requestDismissKeyguard(this, null)
    }
  }

  /*
   * Check for permission to record audio
   */
  fun ensurePermissions() {
    // "> R" is the same bound as ">= S" in onRequestPermissionsResult; BLUETOOTH_CONNECT is a
    // runtime permission only from API 31.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) { // Android 12
      if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)) {
        // Returning right after the request leaves the outcome to onRequestPermissionsResult;
        // nothing else in onCreate waits on it.
        requestAudioAndBluetoothPermissions()
        return
      }
    } else {
      if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
        requestMicrophonePermission()
        return
      }
    }
  }

  private fun scheduleFinish() {
    // Posts to the main looper, so a caller on any thread gets the finish on the UI thread 200 ms
    // later; each call posts its own finish.
    Handler(Looper.getMainLooper()).postDelayed({ finishAndRemoveTask() }, 200)
  }

  private fun requestMicrophonePermission() {
    // When the system says a rationale should be shown, only a Snackbar appears and no permission
    // dialog is requested this time.
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
      Snackbar.make(
        binding.root,
        "Microphone permissions needed. Please allow in your application settings.",
        Snackbar.LENGTH_LONG
      )
        .show()
    } else {
      ActivityCompat.requestPermissions(
        this, arrayOf(Manifest.permission.RECORD_AUDIO),
        REQUEST_MIC_PERMISSION_REQUEST_CODE
      )
    }
  }

  private fun requestAudioAndBluetoothPermissions() {
    // Re-checks both so nothing is requested when both are granted; if only one is missing, both
    // are still requested together.
    if (!hasPermissions(
        this,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.BLUETOOTH_CONNECT
      )
    ) { // Request all permissions collectively
      requestPermissions(
        arrayOf(
          Manifest.permission.RECORD_AUDIO,
          Manifest.permission.BLUETOOTH_CONNECT
        ),
        REQUEST_AUDIO_BLUETOOTH_PERMISSION_REQUEST_CODE
      )
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<String>,
    grantResults: IntArray
  ) {
    // requestCode and grantResults are not inspected; the current grant state is re-read, so both
    // request codes share this handling.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // On API 31+ a missing microphone permission takes precedence, and the Bluetooth notice
    // appears only once the microphone is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12
      if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
        Snackbar.make(
          binding.root,
          "Microphone permission needed. Please allow in your application settings.",
          Snackbar.LENGTH_LONG
        )
          .show()
      } else if (!hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT)) {
        Snackbar.make(
          binding.root,
          "Without bluetooth permission app will fail to use bluetooth.",
          Snackbar.LENGTH_LONG
        )
          .show()
      }
    } else {
      if (!hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
        Snackbar.make(
          binding.root,
          "Microphone permissions needed. Please allow in your application settings.",
          Snackbar.LENGTH_LONG
        )
          .show()
      }
    }
  }

  companion object {
    private const val REQUEST_MIC_PERMISSION_REQUEST_CODE = 1

    private const val REQUEST_AUDIO_BLUETOOTH_PERMISSION_REQUEST_CODE = 100

    /**
     * Shared by every instance, so with two activity instances it reflects whichever changed state
     * last.
     */
    private var lifecycleState = InboundCallActivityLifecycle.NOT_STARTED

    fun getLifecycleState(): InboundCallActivityLifecycle {
      return lifecycleState
    }

    /**
     * A null context counts as having every permission; an empty permission list also returns
     * true, and a null entry throws on the forced unwrap.
     */
    fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
      if (context == null) {
        return true
      }

      for (permission in permissions) {
        // Stops at the first permission not granted; for example RECORD_AUDIO granted and
        // BLUETOOTH_CONNECT denied returns false on the second.
        if (ContextCompat
            .checkSelfPermission(context, permission!!) != PackageManager.PERMISSION_GRANTED
        ) {
          return false
        }
      }

      return true
    }
  }
}
