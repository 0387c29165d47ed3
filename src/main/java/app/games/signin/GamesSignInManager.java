/*
 * Drives Play Games sign-in and the calls made once signed in. run checks Play services
 * availability, rebuilds the sign-in options with the app-data Drive scope, and reuses a
 * compatible cached sign-in or else starts a sign-in request. It then registers
 * SignInResultCallback listeners on the resulting task. On success, onSignedIn builds four
 * DefaultGamesClient instances for the account, then either starts a thread or marks the manager
 * connected and posts event 3. Failure and clearSignIn drop clients and post event 2 or 1. Later
 * loads and updates first call isSignedInAccount, which resets the state when the cached account
 * is gone.
 */
package app.games.signin;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.LifecycleCallback;

import achievements.DataRow;
import adapters.CallbackAdapter;
import api.HttpClient;
import app.games.client.DefaultGamesClient;
import app.games.client.ParentsExtraRequest;
import client.ApiClient;
import apicall.HttpRequest;
import apicall.LifecycleFragment;
import apicall.ResultTask;
import apicall.ReturnedPendingResult;
import availability.ClientVersion;
import availability.PlayServicesAvailability;
import callbacks.ResultCallback;
import client.ResultForwarder;
import app.game.DataReader;
import events.EventProgressRequest;
import gamesapi.ApiConstants;
import gamesimpl.GamesCalls;
import googlesignin.SignInClient;
import signin.StatusResult;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.GameSurfaceView;
import mojo.Platform;
import net.brinevio.flt.MainActivity;
import signin.SignInCache;
import signin.SignInHelper;
import signin.SignInRequest;
import support.ApiKey;
import support.TaskExecutor;
import tasks.ComponentRegistrar;
import tasks.HttpFuture;
import tasks.HttpFutureCallback;
import tasks.OnStopListener;
import tasks.TaskSource;
import util.MathUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class GamesSignInManager extends EventDispatcher implements Runnable {
   /**
    * The static instance receives success events and snapshot events; onSignInFailed and
    * clearSignIn post to this instead.
    */
   public static GamesSignInManager instance;
   /**
    * A bit set read by hasFlag, where flag n is bit 1 << n.
    */
   public int stateFlags;
   /**
    * connected and pending are set together: connected true with pending false on success, and
    * both false on failure or clearSignIn.
    */
   public boolean connected;
   public boolean pending;
   public SignInClient signInClient;
   public String playerId;
   public DefaultGamesClient gamesClient;
   public DefaultGamesClient snapshotsClient;
   public DefaultGamesClient eventsClient;
   public DefaultGamesClient achievementsClient;
   /**
    * A static store of definitions: parsedData is cast to AchievementEntry[] and extraData to
    * EventEntry[]. updateEventProgress and callback type 6 dereference it without a null check.
    */
   public static DataReader achievementsHolder;
   /**
    * This is 1 after success, 3 after clearSignIn, and the caller's value after onSignInFailed,
    * which is 2 from run and from callback type 7.
    */
   public int signInState;
   /**
    * Maps an achievement id to the DataRow loaded for it; callback type 6 fills it only for ids
    * matching a defined entry.
    */
   public final HashMap pendingAchievements;

   public GamesSignInManager() {
      this.pendingAchievements = new HashMap<String, DataRow>();
   }

   public final boolean isSignedInAccount() {
      if (!this.connected) {
         return false;
      }

      // The cache is read under its own lock, as every other read of SignInCache in this class is.
      SignInCache cache = SignInCache.getInstance(Platform.activity);
      GoogleSignInAccount account;
      synchronized (cache) {
         account = cache.account;
      }

      // When connected is true but no account is cached, clearSignIn drops the clients and posts
      // event 1. Any caller of this check can therefore set off that reset.
      if (account == null) {
         this.clearSignIn();
         return false;
      }

      return true;
   }

   public final boolean hasFlag(int flag) {
      // For example, stateFlags 0b101 gives true for flags 0 and 2 and false for 1. Java masks int
      // shift counts to 5 bits, so flag 32 tests the same bit as flag 0.
      return (this.stateFlags & 1 << flag) != 0;
   }

   public final void onSignedIn(GoogleSignInAccount account) {
      MainActivity activity = Platform.activity;
      ApiKey api = ApiConstants.API;
      // The null check runs before any client is built, so a null account leaves the existing
      // clients unchanged.
      if (account == null) {
         throw new NullPointerException("GoogleSignInAccount must not be null");
      }

      // Each client gets its own settings from clientFor(account). SnapshotLoadCallback uses
      // snapshotsClient, loadParentsExtra uses eventsClient, and loadAchievements and
      // updateEventProgress use achievementsClient.
      this.gamesClient = new DefaultGamesClient(activity, ApiConstants.clientFor(account));
      MainActivity snapshotsActivity = Platform.activity;
      this.snapshotsClient = new DefaultGamesClient(snapshotsActivity, ApiConstants.clientFor(account));
      MainActivity eventsActivity = Platform.activity;
      this.eventsClient = new DefaultGamesClient(eventsActivity, ApiConstants.clientFor(account));
      MainActivity achievementsActivity = Platform.activity;
      this.achievementsClient = new DefaultGamesClient(achievementsActivity, ApiConstants.clientFor(account));
      HttpClient games = this.gamesClient;
      GameSurfaceView view = Platform.view;
      games.getClass();
      // Two requests go out on the games client at once, each with a body and a request code; the
      // first wraps the game view in a CallbackAdapter.
      HttpRequest viewRequest = new HttpRequest();
      viewRequest.body = new CallbackAdapter(10, view);
      viewRequest.requestCode = 6617;
      games.submit(1, viewRequest.build());
      HttpClient gamesAgain = this.gamesClient;
      gamesAgain.getClass();
      HttpRequest resultRequest = new HttpRequest();
      resultRequest.body = new ResultCallback();
      resultRequest.requestCode = 6616;
      gamesAgain.submit(1, resultRequest.build());
      DataReader holder = achievementsHolder;
      // With at least one achievement defined, finishing is left to a new thread; otherwise
      // success is recorded here. The holder's parsedData must be an AchievementEntry array, or
      // the cast throws.
      if (holder != null && ((AchievementEntry[])holder.parsedData).length > 0) {
         (new Thread(new androidx.activity.a_2(11, this))).start();
      } else {
         // This is the same success state that SignInResultCallback type 6 sets: state 1,
         // connected, not pending, and event 3 to the static instance.
         this.signInState = 1;
         this.connected = true;
         this.pending = false;
         GameApp.postEvent(instance, 3, null);
      }
   }

   public final void onSignInFailed(int state) {
      // signInClient, eventsClient and achievementsClient are dropped here, while gamesClient and
      // snapshotsClient keep their values.
      this.signInClient = null;
      this.eventsClient = null;
      this.achievementsClient = null;
      this.signInState = state;
      this.connected = false;
      this.pending = false;
      // Event 2 goes to this object, whereas success posts to the static instance.
      GameApp.postEvent(this, 2, null);
   }

   public final void clearSignIn() {
      this.signInClient = null;
      this.eventsClient = null;
      this.achievementsClient = null;
      // This is the same reset as onSignInFailed, but with state 3 and event 1.
      this.signInState = 3;
      this.connected = false;
      this.pending = false;
      GameApp.postEvent(this, 1, null);
   }

   public final void loadParentsExtra() {
      if (this.isSignedInAccount()) {
         try {
            // If eventsClient is null, getClass() throws and the catch logs the
            // NullPointerException.
            HttpClient client = this.eventsClient;
            client.getClass();
            HttpRequest request = new HttpRequest();
            request.body = ParentsExtraRequest.INSTANCE;
            request.requestCode = 6601;
            HttpFuture future = client.submit(0, request.build());
            // On success, type 1 opens the returned Intent with request code 29462; on failure,
            // type 2 logs the exception.
            future.addOnSuccessListener(new SignInResultCallback(this, 1));
            future.addOnFailureListener(new SignInResultCallback(this, 2));
         } catch (Exception ex) {
            Platform.logError(ex);
         }
      }
   }

   public final void loadAchievements() {
      if (this.isSignedInAccount()) {
         try {
            HttpClient client = this.achievementsClient;
            client.getClass();
            HttpRequest request = new HttpRequest();
            request.body = GamesCalls.ACHIEVEMENTS_INTENT;
            request.requestCode = 6630;
            HttpFuture future = client.submit(0, request.build());
            // On success, type 9 opens the returned Intent with request code 29462; on failure,
            // type 10 takes the default branch and logs.
            future.addOnSuccessListener(new SignInResultCallback(this, 9));
            future.addOnFailureListener(new SignInResultCallback(this, 10));
         } catch (Exception ex) {
            Platform.logError(ex);
         }
      }
   }

   public final void updateEventProgress(long updatedAt, int kind) {
      EventEntry target = null;

      // This finds the first event whose kind equals the given kind. achievementsHolder must be
      // set, or this throws before any sign-in check.
      for (int i = 0; i < ((EventEntry[]) achievementsHolder.extraData).length; i++) {
         EventEntry candidate = ((EventEntry[]) achievementsHolder.extraData)[i];
         if (kind == candidate.kind) {
            target = candidate;
            break;
         }
      }

      if (target != null) {
         // Progress only moves forward: with 50 stored, a new value of 40 is ignored, while 60 is
         // stored and then sent.
         if (updatedAt > target.updatedAt) {
            // The stored value is raised even when signed out, so a later call with the same value
            // will not send it again.
            target.updatedAt = updatedAt;
            String eventId = target.eventId;
            if (this.isSignedInAccount()) {
               try {
                  HttpClient client = this.achievementsClient;
                  client.getClass();
                  HttpRequest request = new HttpRequest();
                  request.body = new EventProgressRequest(eventId, updatedAt);
                  request.requestCode = 6637;
                  // This is submitted with mode 1 and no listeners, so a failed task is not seen
                  // here; only exceptions thrown while building or submitting are logged.
                  client.submit(1, request.build());
               } catch (Exception ex) {
                  Platform.logError(ex);
               }
            }
         }
      }
   }

   @Override
   public final void run() {
      PlayServicesAvailability availability = PlayServicesAvailability.INSTANCE;
      // Any nonzero code fails sign-in with state 2, then shows the platform error dialog (request
      // code 29460) or, if there is none, a plain alert.
      int rc = availability.isAvailable(Platform.activity, ClientVersion.MIN);
      if (rc != 0) {
         this.onSignInFailed(2);
         Dialog dlg = availability.getErrorDialog(Platform.activity, rc, 29460, null);
         if (dlg != null) {
            dlg.show();
         } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Platform.activity);
            builder.setTitle("Google Play Services");
            builder.setMessage("Can't connect to Google Play services.");
            builder.setNeutralButton("OK", null);
            builder.show();
         }
      } else {
         GoogleSignInOptions signInOptions = GoogleSignInOptions.l;
         new HashSet<>();
         new HashMap<>();
         MathUtil.checkNotNull(signInOptions);
         // The fields of GoogleSignInOptions.l are copied one by one so the options can be rebuilt
         // with an extra scope.
         HashSet<Scope> scopes = new HashSet<>(signInOptions.b);
         boolean forceCodeForRefreshToken = signInOptions.e;
         boolean serverAuthCodeRequested = signInOptions.f;
         boolean idTokenRequested = signInOptions.d;
         String serverClientId = signInOptions.g;
         Account account = signInOptions.c;
         String hostedDomain = signInOptions.h;
         HashMap extensions = GoogleSignInOptions.m0(signInOptions.i);
         String logSessionId = signInOptions.j;
         Scope appDataScope = new Scope(1, "https://www.googleapis.com/auth/drive.appdata");
         Scope[] extraScopes = new Scope[0];
         scopes.add(appDataScope);
         // The extraScopes array is empty, so this adds nothing.
         scopes.addAll(Arrays.asList(extraScopes));
         if (scopes.contains(GoogleSignInOptions.o)) {
            Scope replacedScope = GoogleSignInOptions.n;
            if (scopes.contains(replacedScope)) {
               scopes.remove(replacedScope);
            }
         }

         // The app-data scope was just added, so the set is never empty here and the test reduces
         // to idTokenRequested.
         if (idTokenRequested && (account == null || !scopes.isEmpty())) {
            scopes.add(GoogleSignInOptions.m);
         }

         GoogleSignInOptions options = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, idTokenRequested, forceCodeForRefreshToken, serverAuthCodeRequested, serverClientId, hostedDomain, extensions, logSessionId);
         MainActivity activity = Platform.activity;
         // The new client is kept in signInClient, because SignInResultCallback reads its mode,
         // context and options to build fallback sign-in intents.
         SignInClient client = new SignInClient(activity, options);
         this.signInClient = client;
         ApiClient apiClient = client.apiClient;
         Context context = client.context;
         GoogleSignInOptions requestedOptions = (GoogleSignInOptions)client.options;
         // silent is true when the mode is 3. It matters only when no saved result is usable, and
         // then it gives a finished failure with status 4 instead of a real sign-in request.
         boolean silent = client.signInMode() == 3;
         androidx.activity.result.c_2 logger = SignInHelper.logger;
         logger.a("silentSignIn()");
         logger.a("getEligibleSavedSignInResult()");
         MathUtil.checkNotNull(requestedOptions);
         SignInCache optionsCache = SignInCache.getInstance(context);
         GoogleSignInOptions savedOptions;
         synchronized (optionsCache) {
            savedOptions = optionsCache.signInOptions;
         }

         // A saved sign-in is reused only when it was made with compatible options.
         StatusResult savedResult = null;
         if (savedOptions != null) {
            Account savedAccount = savedOptions.c;
            Account requestedAccount = requestedOptions.c;
            // Compatible means the same account (two nulls count as equal), no forced
            // refresh-token code, an ID token only if the saved options had one with an equal
            // client id, and saved scopes covering every requested scope.
            if ((savedAccount == null ? requestedAccount == null : savedAccount.equals(requestedAccount))
                  && !requestedOptions.e
                  && (!requestedOptions.d || savedOptions.d && MathUtil.equal(requestedOptions.g, savedOptions.g))
                  && new HashSet<>(new ArrayList(savedOptions.b)).containsAll(new HashSet<>(new ArrayList(requestedOptions.b)))) {
               SignInCache accountCache = SignInCache.getInstance(context);
               GoogleSignInAccount savedSignIn;
               synchronized (accountCache) {
                  savedSignIn = accountCache.account;
               }

               // The saved account must stay valid for more than another 300 seconds.
               if (savedSignIn != null && System.currentTimeMillis() / 1000L < savedSignIn.h - 300L) {
                  // For example, an expiry h of 10000 seconds lets the cache be used only while
                  // the current time is below 9700 seconds.
                  savedResult = new StatusResult(savedSignIn, Status.f);
               }
            }
         }

         ResultTask signInTask;
         // Three ways lead to the task: a finished result holding the cached sign-in, a finished
         // failure in silent mode, or a SignInRequest queued on the ApiClient's call queue.
         if (savedResult != null) {
            logger.a("Eligible saved sign in result found");
            BasePendingResult pendingResult = new ReturnedPendingResult(apiClient, 1);
            pendingResult.u0(savedResult);
            signInTask = new ResultTask(pendingResult);
         } else if (silent) {
            StatusResult failedResult = new StatusResult(null, new Status(4, null));
            BasePendingResult pendingResult = new ReturnedPendingResult(apiClient, 1);
            pendingResult.u0(failedResult);
            signInTask = new ResultTask(pendingResult);
         } else {
            logger.a("trySilentSignIn()");
            SignInRequest request = new SignInRequest(apiClient, context, requestedOptions);
            apiClient.callQueue.enqueueCall(0, request);
            signInTask = new ResultTask(request);
         }

         ResultCallback converter = SignInClient.resultConverter;
         TaskSource source = new TaskSource();
         // signInTask reaches the listeners below only through source, which ResultForwarder is
         // given along with the converter.
         signInTask.addStatusListener(new ResultForwarder(signInTask, source, converter));
         HttpFuture future = source.task;
         MainActivity callbackActivity = Platform.activity;
         SignInResultCallback completeCallback = new SignInResultCallback(this, 4);
         future.getClass();
         TaskExecutor executor = ComponentRegistrar.MAIN_EXECUTOR;
         // Type 4 runs on the main executor, and it is the listener that calls onSignedIn or
         // launches a sign-in Intent.
         HttpFutureCallback completion = new HttpFutureCallback(executor, completeCallback);
         future.listenerQueue.enqueue(completion);
         // The completion is also registered, as a weak reference, with the activity's
         // TaskOnStopCallback; an existing one is reused, or a new one is made if absent.
         LifecycleFragment fragment = LifecycleCallback.b(callbackActivity);
         OnStopListener stopListener = (OnStopListener)fragment.getCallbackOrNull(OnStopListener.class, "TaskOnStopCallback");
         if (stopListener == null) {
            stopListener = new OnStopListener(fragment);
         }

         synchronized (stopListener.callbacks) {
            stopListener.callbacks.add(new WeakReference(completion));
         }

         future.notifyListeners();
         // A second completion of type 5 is queued and notified the same way, but
         // SignInResultCallback returns at once for type 5.
         SignInResultCallback secondCallback = new SignInResultCallback(this, 5);
         HttpFutureCallback secondCompletion = new HttpFutureCallback(executor, secondCallback);
         future.listenerQueue.enqueue(secondCompletion);
         future.notifyListeners();
      }
   }

   public static void startActivity(Intent intent, int requestCode) {
      Platform.activity.getClass();
      // awaitingResult is set before the launch. Callers pass 29461 for sign-in intents and 29462
      // for Intents returned by games calls.
      MainActivity.awaitingResult = true;
      Platform.activity.startActivityForResult(intent, requestCode);
   }
}
