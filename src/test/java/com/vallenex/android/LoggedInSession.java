package com.vallenex.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.media.tv.TvContract;

import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.SyncAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.tv.TvContractProvider;
import opbackend.BackendServer;

/**
 * For the tests of the jobs that Android starts (a rule): a session logged in as the demo customer against the backend
 * stand-in, the host's TV provider registered, and the system's part (a job's parameters, waiting while the main
 * looper runs).
 */
public final class LoggedInSession extends ExternalResource {
    /** The app as the jobs reach it (ItvFusionApp.getInstance()); the test makes its own session. */
    public static class App extends ItvFusionApp {
        @Override
        protected ItvSession createSession() {
            return null;
        }
    }

    public int port;
    public ItvSession session;
    public ManagerHolder managers;

    @Override
    protected void before() throws Exception {
        Robolectric.buildContentProvider(TvContractProvider.class).create(TvContract.AUTHORITY);
        port = BackendServer.start(0);
        session = new ItvSession(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.ANDROID_TV,
                EnumSet.noneOf(ServicePackage.Feature.class), false, new CasIdProvider(), null);
        ItvSession.LoginData data = new ItvSession.LoginData("http://127.0.0.1:" + port, "demo", "demo123", "test",
                SessionDataManager.UsernameType.CUSTOMER_ID, false, null, UserMigrationType.NONE, false);
        managers = login(session, data);
    }

    /** Logs the session in with the data, as the main activity hands it over, choosing the first account. */
    public static ManagerHolder login(ItvSession session, ItvSession.LoginData data) throws Exception {
        session.setCredentialsProvider(new ItvSession.CredentialsProvider() {
            @Override
            public Promise<ItvSession.LoginData> promiseLoginData(ItvSession s) {
                return Promise.forValue(data);
            }

            @Override
            public Promise<UserAccountObject> promiseSelectAccount(ItvSession.LoginData d, List<? extends UserAccountObject> accounts) {
                return Promise.forValue(accounts.get(0));
            }
        });
        return await(session.home());
    }

    @Override
    protected void after() {
        // The end of the process takes its stream tracking (one a process, made by a job's service) with it.
        TrackingDataManager.release();
        session.shutdown();
        BackendServer.stop(port);
    }

    /** The promise's value; meanwhile the main looper runs what is posted to it, its clock going on. */
    public static <T> T await(Promise<T> promise) throws Exception {
        promise.poke();
        waitFor(promise::isFinished);
        return SyncAdapter.valueForPromise(promise, 1, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (a minute at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** The parameters that the system hands a scheduled job when it starts it. */
    public static JobParameters parametersOf(JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null,
                null, null);
    }
}
