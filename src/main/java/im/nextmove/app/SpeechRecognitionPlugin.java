/*
 * Wraps Android's SpeechRecognizer for the web layer. startRecognition obtains microphone
 * permission if needed and starts one listening session; its transcript, errors and final stopped
 * state arrive as "speechResult", "speechError" and "speechState" events rather than as the call's
 * result. pendingPermission and the single Session are changed only on the main thread, through
 * the main Handler or recognizer callbacks. Each session ends through finish, whether by result,
 * error, the 60-second timeout, stopRecognition's 2-second grace timer, or pause and destroy.
 * finish ignores a session that is no longer current, so only its first ending counts.
 */
package im.nextmove.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

@CapacitorPlugin(name = "SpeechRecognition", permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO))
public final class SpeechRecognitionPlugin extends Plugin {
  /**
   * SpeechRecognizer must be created and driven on the main thread, so every entry point posts
   * here.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The start call waiting for a permission answer. While it is non-null, a second start is
   * rejected as busy.
   */
  private PluginCall pendingPermission;
  /**
   * The single active session, or null when idle.
   */
  private Session session;

  private final class Session implements RecognitionListener {
    final SpeechRecognizer recognizer;
    PluginCall stop;
    /**
     * A distinct Runnable per session, so removeCallbacks cancels only this session's timer.
     */
    final Runnable timeout = () -> finish(this, null, null);

    Session(SpeechRecognizer recognizer) { this.recognizer = recognizer; }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onPartialResults(Bundle results) {}
    @Override public void onEvent(int eventType, Bundle params) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}

    @Override
    public void onResults(Bundle results) {
      ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      // Only the first hypothesis is used (EXTRA_MAX_RESULTS is 1). A null or empty list ends the
      // session with no transcript.
      finish(this, values == null || values.isEmpty() ? null : values.get(0), null);
    }

    @Override
    public void onError(int error) {
      // Network and server errors map to NETWORK, and permission errors to
      // MICROPHONE_PERMISSION_DENIED. ERROR_SPEECH_TIMEOUT and ERROR_NO_MATCH map to null, so
      // silence ends quietly with only a speechState event. Anything else maps to
      // RECOGNITION_FAILED.
      String code = error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_SERVER || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED ? "NETWORK"
        : error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_NO_MATCH ? null
        : error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "MICROPHONE_PERMISSION_DENIED" : "RECOGNITION_FAILED";
      finish(this, null, code);
    }
  }

  @PluginMethod
  public void getPermissionStatus(PluginCall call) {
    PermissionState state = getPermissionState("microphone");
    // Any state other than GRANTED or DENIED is reported as "prompt".
    String value = state == PermissionState.GRANTED ? "granted" : state == PermissionState.DENIED ? "denied" : "prompt";
    // "speech" reflects only whether a recognition service is installed.
    call.resolve(new JSObject().put("microphone", value)
      .put("speech", SpeechRecognizer.isRecognitionAvailable(getContext()) ? "granted" : "restricted"));
  }

  @PluginMethod
  public void startRecognition(PluginCall call) {
    main.post(() -> {
      // A start from the background resolves with listening:false instead of rejecting.
      if (!isForeground()) { call.resolve(listening(false)); return; }
      if (session != null || pendingPermission != null) {
        call.reject("Speech recognition is already in progress", "RECOGNITION_BUSY"); return;
      }
      if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
        call.reject("Speech recognition is not available on this device", "SPEECH_PERMISSION_RESTRICTED"); return;
      }
      if (getPermissionState("microphone") == PermissionState.GRANTED) { start(call); return; }
      // Set before requesting so the callback can match this call; cleared again if the request
      // throws.
      pendingPermission = call;
      try { requestPermissionForAlias("microphone", call, "microphonePermissionResult"); }
      catch (RuntimeException error) { pendingPermission = null; call.reject("Unable to request microphone access", "START_FAILED"); }
    });
  }

  @PermissionCallback
  private void microphonePermissionResult(PluginCall call) {
    main.post(() -> {
      // The identity check drops answers for a call already cancelled by stop or a lifecycle hook.
      if (pendingPermission != call) return;
      if (getPermissionState("microphone") != PermissionState.GRANTED) {
        pendingPermission = null; call.reject("Microphone access is denied", "MICROPHONE_PERMISSION_DENIED"); return;
      }
      if (isForeground()) { startAfterPermission(call); return; }
      // If the activity has not resumed after the permission dialog, the start is retried once 350
      // ms later. If it is still not foreground then, start resolves listening:false. A cancel
      // during the wait makes startAfterPermission return early.
      main.postDelayed(() -> startAfterPermission(call), 350L);
    });
  }

  private void startAfterPermission(PluginCall call) {
    if (pendingPermission != call) return;
    pendingPermission = null;
    start(call);
  }

  private boolean isForeground() {
    return !getActivity().isFinishing() && !getActivity().isDestroyed()
      && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
  }

  private void start(PluginCall call) {
    // Rechecked because the delayed path can arrive here after the activity left the foreground.
    if (!isForeground()) { call.resolve(listening(false)); return; }
    try {
      SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
      // session is set before startListening so early callbacks pass finish's identity check.
      session = new Session(recognizer);
      recognizer.setRecognitionListener(session);
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      Locale locale = Locale.forLanguageTag(call.getString("locale", "zh-CN"));
      // The locale defaults to zh-CN. A tag like "en-US" is passed through, while one whose
      // language part cannot be parsed sends zh-CN instead.
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.getLanguage().isEmpty() ? "zh-CN" : locale.toLanguageTag());
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      recognizer.startListening(intent);
      // Caps listening at 60 s; the timeout ends the session with no transcript.
      main.postDelayed(session.timeout, 60000L);
      // Resolves as soon as listening starts; the transcript arrives later as an event.
      call.resolve(listening(true));
    } catch (RuntimeException error) {
      if (session != null) release(session);
      call.reject("Unable to start speech recognition", "START_FAILED");
    }
  }

  @PluginMethod
  public void stopRecognition(PluginCall call) {
    main.post(() -> {
      // Stopping also cancels a pending permission request, resolving it with listening:false.
      cancelPendingPermission();
      Session active = session;
      // With no session, or one already stopping, the call resolves at once, so repeated stops are
      // harmless.
      if (active == null || active.stop != null) { call.resolve(listening(false)); return; }
      active.stop = call;
      main.removeCallbacks(active.timeout);
      // Swaps the 60 s cap for a 2 s grace period so the final result can still arrive after
      // stopListening. If none comes, the timeout finishes the session and resolves this call.
      main.postDelayed(active.timeout, 2000L);
      try { active.recognizer.stopListening(); }
      catch (RuntimeException error) { finish(active, null, null); }
    });
  }


  @PluginMethod
  public void openSettings(PluginCall call) {
    main.post(() -> {
      try {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getContext().getPackageName(), null));
        getActivity().startActivity(settings);
        call.resolve();
      } catch (RuntimeException error) {
        call.reject("Unable to open application settings", "SETTINGS_UNAVAILABLE");
      }
    });
  }

  @Override
  protected void handleOnPause() {
    // Pause ends a live session but leaves a pending permission request, which is dropped only on
    // stop.
    main.post(() -> {
      Session active = session;
      if (active != null) finish(active, null, null);
    });
  }

  @Override
  protected void handleOnStop() {
    main.post(this::cancelPendingPermission);
  }

  @Override
  protected void handleOnDestroy() {
    main.post(() -> {
      cancelPendingPermission();
      Session active = session;
      if (active != null) finish(active, null, null);
    });
  }

  /**
   * A cancelled request resolves with listening:false rather than rejecting.
   */
  private void cancelPendingPermission() {
    PluginCall pending = pendingPermission;
    if (pending == null) return;
    pendingPermission = null;
    pending.resolve(listening(false));
  }

  private static JSObject listening(boolean value) { return new JSObject().put("listening", value); }

  private void release(Session active) {
    // Clearing session first makes any later finish for this session return early.
    session = null;
    main.removeCallbacks(active.timeout);
    try { active.recognizer.destroy(); } catch (RuntimeException ignored) {}
  }

  /**
   * Events go out in a fixed order: speechResult only for a non-blank transcript, then speechError
   * if there is a code, then speechState false every time, and finally the pending stop call is
   * resolved. For example, ERROR_NO_MATCH yields only speechState and the stop resolution.
   */
  private void finish(Session active, String transcript, String error) {
    if (session != active) return;
    release(active);
    if (transcript != null && !transcript.trim().isEmpty()) {
      notifyListeners("speechResult", new JSObject().put("transcript", transcript).put("isFinal", true));
    }
    if (error != null) notifyListeners("speechError", new JSObject().put("code", error));
    notifyListeners("speechState", listening(false));
    if (active.stop != null) active.stop.resolve(listening(false));
  }
}
