/*
 * Tests SgmpSecurityModule through the package that registers it, on a Robolectric application
 * context. Each test gets a new module in loadPackage and invalidates it in release. Calls go
 * through answer(), which hands the module a Promise backed by a CompletableFuture and waits for
 * the resolved map. The tests cover registration, the reasons and zeroed grants for rejected
 * tokens, and evaluate()'s four flags and errors list on a plain device and with each sign set.
 * They also cover a probe that throws, and refusal after invalidate.
 */
package br.com.velrotro.tim.sgmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SgmpSecurityModuleTest {
    private ReactApplicationContext context;
    private SgmpSecurityModule module;

    @Before
    public void loadPackage() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // get(0) relies on the package giving exactly one module, which the first test asserts.
        module = (SgmpSecurityModule) new SgmpSecurityPackage().createNativeModules(context).get(0);
    }

    @After
    public void release() {
        module.invalidate();
    }

    private static Map<String, Object> answer(Consumer<Promise> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // result::complete serves as the Promise, since resolve(Object) matches complete and its
        // boolean result is dropped.
        call.accept(result::complete);
        // The 10-second timeout makes a call that never resolves fail with TimeoutException
        // instead of blocking the test.
        return ((WritableMap) result.get(10, TimeUnit.SECONDS)).toHashMap();
    }

    private Map<String, Object> validate(String token) throws Exception {
        return answer(promise -> module.validateDevelopmentAuthorization(token, promise));
    }

    private Map<String, Object> evaluate() throws Exception {
        return answer(module::evaluate);
    }

    @Test
    public void packageRegistersOneModuleNamedSgmpSecurityAndNoViews() {
        List<NativeModule> modules = new SgmpSecurityPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("SgmpSecurity", modules.get(0).getName());
        assertTrue(new SgmpSecurityPackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void tokensThatFailVerificationGrantNothing() throws Exception {
        String foreignKey = DevelopmentAuthorizationTest.signedToken(
                DevelopmentAuthorizationTest.HEADER, DevelopmentAuthorizationTest.claims("a"));
        // null and empty give "missing", "abc" has no three segments and gives "invalid", and a
        // token signed with another key gives "signature".
        String[][] cases = {{null, "missing"}, {"", "missing"}, {"abc", "invalid"}, {foreignKey, "signature"}};
        for (String[] c : cases) {
            Map<String, Object> result = validate(c[0]);
            assertEquals(c[1], result.get("reason"));
            assertEquals(false, result.get("developmentMode"));
            assertEquals(false, result.get("allowDisableSslPinning"));
            // Numbers come back as Double because the module stores them with putDouble, so 0.0 is
            // compared, not 0.
            assertEquals(0.0, result.get("expiresAt"));
            assertEquals(0.0, result.get("remainingMs"));
        }
    }

    @Test
    public void cleanDeviceReportsNothing() throws Exception {
        Map<String, Object> result = evaluate();
        assertEquals(false, result.get("isEmulator"));
        assertEquals(false, result.get("isRoot"));
        assertEquals(false, result.get("isDebug"));
        assertEquals(false, result.get("isHooked"));
        // errors is an ArrayList in the stub map, so list equality with an empty List.of() holds.
        assertEquals(List.of(), result.get("errors"));
    }

    @Test
    public void eachProbeReportsWhatItFinds() throws Exception {
        // The test expects this fingerprint to set isEmulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15/AP3A/1:userdebug/dev-keys");
        // Sets the debuggable flag on the application info, which the test expects to set isDebug.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A listener on local port 27042, Frida's default, is expected to set isHooked.
        // try-with-resources closes it before the root check below.
        try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getByName("127.0.0.1"))) {
            Map<String, Object> result = evaluate();
            assertEquals(true, result.get("isEmulator"));
            assertEquals(true, result.get("isDebug"));
            assertEquals(true, result.get("isHooked"));
            // No root sign is present yet, so this stays false while the others are true.
            assertEquals(false, result.get("isRoot"));
        }

        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        magisk.applicationInfo = new ApplicationInfo();
        magisk.applicationInfo.packageName = magisk.packageName;
        // Installing a package under that name in the shadow package manager is what makes isRoot
        // true.
        Shadows.shadowOf(context.getPackageManager()).installPackage(magisk);
        assertEquals(true, evaluate().get("isRoot"));
    }

    @Test
    public void probeThatThrowsReportsFalseAndItsName() throws Exception {
        // A null fingerprint makes the emulator probe throw, so its flag reads false and its name
        // shows in errors.
        ShadowBuild.setFingerprint(null);
        Map<String, Object> result = evaluate();
        assertEquals(false, result.get("isEmulator"));
        assertEquals(List.of("isEmulator"), result.get("errors"));
    }

    @Test(expected = RejectedExecutionException.class)
    public void callsAfterInvalidateAreRefused() throws Exception {
        module.invalidate();
        // After invalidate, evaluate throws right away instead of resolving the promise; release()
        // then calls invalidate a second time.
        module.evaluate(value -> {});
    }
}
