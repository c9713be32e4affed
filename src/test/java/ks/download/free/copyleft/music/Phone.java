package ks.download.free.copyleft.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The phone's part that Robolectric leaves to the tests and the start: the launcher, a started
 * service, its binder, the list of running services, and time passing on the main looper.
 */
final class Phone {

    private Phone() {
    }

    static MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Launches the app and waits for its Trending rows. */
    static TrendingFragment launchTrending() throws Exception {
        TrendingFragment trending = (TrendingFragment) launch().pagerAdapter.getPage(0);
        waitFor(() -> !trending.music_list.isEmpty());
        return trending;
    }

    /** Idles the main looper 10 ms at a time, letting the app's own threads run, until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Runs the service the app last started, with the intent it recorded, as the phone would. */
    static ServiceController<AudioPlayerService> runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<AudioPlayerService> controller = Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
        ComponentName name = new ComponentName(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(intent));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        return controller;
    }

    /** Lets the notification's artwork threads finish while the stand-ins serve, then destroys the service. */
    static void stop(ServiceController<AudioPlayerService> service) throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().contains("getCurrentLargeIcon")));
        service.destroy();
    }
}
