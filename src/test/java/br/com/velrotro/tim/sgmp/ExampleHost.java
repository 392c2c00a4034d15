package br.com.velrotro.tim.sgmp;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does React Native's part for this module under Robolectric, the Android host here.
 * It loads SgmpSecurityPackage, takes the module named SgmpSecurity, checks each token given as
 * -Dtoken=a,b,... (none given: one call with no token), evaluates the device, prints each answer
 * on a line, and lets the module go.
 *
 * mvn -q test -Dtest=ExampleHost -Dtoken=abc
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        SgmpSecurityPackage sgmpPackage = new SgmpSecurityPackage();
        System.out.println("view managers: " + sgmpPackage.createViewManagers(context).size());
        SgmpSecurityModule module = null;
        for (NativeModule candidate : sgmpPackage.createNativeModules(context)) {
            if (candidate.getName().equals("SgmpSecurity")) module = (SgmpSecurityModule) candidate;
        }
        SgmpSecurityModule sgmpSecurity = module;

        String tokens = System.getProperty("token");
        for (String token : tokens == null ? new String[] {null} : tokens.split(",", -1)) {
            print("validateDevelopmentAuthorization(" + token + ")",
                    promise -> sgmpSecurity.validateDevelopmentAuthorization(token, promise));
        }
        print("evaluate()", sgmpSecurity::evaluate);
        sgmpSecurity.invalidate();
    }

    private static void print(String call, Consumer<Promise> method) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        method.accept(answer::complete);
        WritableMap map = (WritableMap) answer.get(10, TimeUnit.SECONDS);
        System.out.println(call + " -> " + new TreeMap<>(map.toHashMap()));
    }
}
