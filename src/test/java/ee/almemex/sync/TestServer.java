package ee.almemex.sync;

import android.content.Context;
import android.os.Looper;

import ee.almemex.inject.Injector;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;

import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/** The replacement server for a test, and the app pointed at it. */
public final class TestServer {
    private TestServer() {
    }

    public static ReplacementServer start(Context context) {
        ReplacementServer server = ReplacementServer.start();
        ServerAddress.set(context, server.url());
        return server;
    }

    /** Lets the default executor's queued work finish and runs what it posts to the main thread. */
    public static void drain() throws Exception {
        for (int round = 0; round < 4; round++) {
            ExecutorHolder.getDefaultExecutor(false).submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Connects this device to the company with that passphrase, as a finished connect leaves it. */
    public static int connect(Context context, String passphrase) throws Exception {
        String[] answer = new String[4];
        new RegisterDeviceTask(context, false, null, null, passphrase, (code, token, email, name, company) -> {
            answer[0] = token;
            answer[1] = email;
            answer[2] = name;
            answer[3] = company;
        }).executeOnExecutor(ExecutorHolder.getDefaultExecutor(false));
        drain();
        ProfileRepository accounts = Injector.component().profileRepository();
        int id = accounts.updateProfile(context, answer[0], answer[1], answer[2], answer[3], false, null);
        accounts.setCurrentId(context, id);
        PreferencesProvider.getDefaultPreferences(context).edit().putBoolean("registration_completed", true).apply();
        return id;
    }
}
