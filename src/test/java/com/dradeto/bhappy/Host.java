package com.dradeto.bhappy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.dradeto.bhappy.server.BHappyServer;
import com.dradeto.bhappy.ws.ServiceManagerFacadeImpl;
import com.dradeto.bhappy.server.TwitterServer;
import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the launcher and the tests: the server replacements on loopback, the URL
 * settings, the store stand-in bound for the store's intent, media info for MediaPlayer, and the
 * activities that the app starts opened, covered and resumed as Android would.
 */
public final class Host {

	public static BHappyServer server;
	public static TwitterServer twitter;
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	private static final Set<Activity> covered = new HashSet<>();

	private Host() {
	}

	/** Starts the servers once per JVM and gives the app a fresh process state. */
	public static void setUp() throws Exception {
		if (server == null) {
			server = new BHappyServer();
			server.start(0);
			twitter = TwitterServer.start(0);
		}
		System.setProperty("bhappy.server.url", server.getBaseUrl());
		twitter.setSystemProperties();
		server.reset();
		StoreStandIn.reset();
		Session.reset();
		// A new process starts with the app's singletons unset.
		clearStatic("com.dradeto.bhappy.util.AppPreferenceManager", "localManagerInstance");
		clearStatic("com.dradeto.bhappy.ws.ServiceManagerFacadeImpl", "instance");
		clearStatic("com.dradeto.bhappy.social.Twitter_Handler", "twitterObj");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(200, 0));
		bindStore();
	}

	/**
	 * Lets the web calls that a test left running finish and reach their screens, as the app on a
	 * device would, so that none lands in the next test.
	 */
	public static void tearDown() throws Exception {
		settle();
	}

	/** Runs the main looper until no web call is running or waiting, nor one that its answer started. */
	public static void settle() throws Exception {
		Field field = ServiceManagerFacadeImpl.class.getDeclaredField("client");
		field.setAccessible(true);
		AsyncHttpClient client = (AsyncHttpClient) field.get(null);
		if (client == null)
			return;
		field = AsyncHttpClient.class.getDeclaredField("threadPool");
		field.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(client);
		BooleanSupplier quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
		long end = System.currentTimeMillis() + 30000;
		do {
			idleUntil(quiet, 15000);
			idle();
		} while (!quiet.getAsBoolean() && System.currentTimeMillis() < end);
	}

	private static void clearStatic(String className, String fieldName) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** The store's service, as the device's store app would offer it. */
	private static void bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName store = new ComponentName(StoreStandIn.STORE_PACKAGE, StoreStandIn.BillingService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StoreStandIn.bindIntent(), store,
				new StoreStandIn(app));
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = StoreStandIn.STORE_PACKAGE;
		info.serviceInfo.name = StoreStandIn.BillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(StoreStandIn.BIND_ACTION), info);
	}

	/** Creates the launcher activity, lets the splash time pass and opens what it started. */
	public static Activity startFromSplash() throws Exception {
		controllers.clear();
		covered.clear();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		controllers.put(controller.get(), controller);
		Activity splash = controller.get();
		int seconds = Integer.parseInt(splash.getString(R.string.TIME_TO_SPLASH));
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, seconds * 1000L + 5000);
		return next(splash);
	}

	/**
	 * Opens the activity that the given one started last, or null when it started none. The given
	 * one goes to the back (paused and stopped), or is destroyed when it is finishing.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			return null;
		leave(from);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/**
	 * Back from child to parent: the child is destroyed and the parent resumed (a result that the
	 * parent asked for is handed to it first, with shadowOf(parent).receiveResult).
	 */
	public static void back(Activity child, Activity parent) {
		leave(child);
		ActivityController<?> controller = controllers.remove(child);
		if (controller != null)
			controller.destroy();
		if (covered.remove(parent))
			controllers.get(parent).restart().resume();
		idle();
	}

	/** A rotation: the activity is destroyed and made again from its saved state; returns the new one. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T rotate(T activity) {
		ActivityController<T> controller = (ActivityController<T>) controllers.remove(activity);
		controller.recreate();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	private static void leave(Activity activity) {
		ActivityController<?> controller = controllers.get(activity);
		if (controller == null || !covered.add(activity))
			return;
		controller.pause().stop();
		if (activity.isFinishing()) {
			controller.destroy();
			controllers.remove(activity);
		}
	}

	/** Starts the service that the manifest gives for the intent and lets it handle it, as Android would. */
	@SuppressWarnings("unchecked")
	public static void startService(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		idleUntil(() -> shadowOf(service).isStoppedBySelf(), 10000);
		idle();
	}

	/** The page of Twitter's sign-in dialog while one shows (the latest dialog), else null. */
	public static WebView twitterPage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View page = dialog == null || !dialog.isShowing() ? null
				: ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return page instanceof WebView ? (WebView) page : null;
	}

	/** Plays Twitter's sign-in page once it shows: follows its link to the callback URL. */
	public static void signInToTwitter() throws Exception {
		idleUntil(() -> twitterPage() != null, 10000);
		WebView page = twitterPage();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				TwitterServer.signIn(shadowOf(page).getLastLoadedUrl()));
	}

	/** From the first start: Tutorial, its Register button, the form sent; returns Main. */
	public static BHappyMainActivity registerFromStart(String name, String email, String password) throws Exception {
		Activity tutorial = startFromSplash();
		tutorial.findViewById(R.id.tutoRegisterBtn).performClick();
		Activity register = next(tutorial);
		((EditText) register.findViewById(R.id.regUserTxt)).setText(name);
		((EditText) register.findViewById(R.id.regEmailTxt)).setText(email);
		((EditText) register.findViewById(R.id.regPassTxt)).setText(password);
		register.findViewById(R.id.registerBtn).performClick();
		idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null, 10000);
		BHappyMainActivity main = next(register);
		settle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (work on other threads goes on). */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		idle();
		return condition.getAsBoolean();
	}

	/** Every text that the screen shows, one a line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Saves a PNG of the screen under target/screens. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
