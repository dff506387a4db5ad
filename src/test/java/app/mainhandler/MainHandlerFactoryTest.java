/*
 * Checks two pieces of setup under Robolectric. The handler MainHandlerFactory builds for the main
 * looper marks each message it sends as asynchronous and still delivers it. The manifest's cast
 * options-provider entry names a class that can be built by reflection and hands back whatever
 * static options it is given.
 */
package app.mainhandler;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.cast.framework.CastOptions;
import com.norvozo.google_cast.GoogleCastOptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainHandlerFactoryTest {
   @Test
   public void mainHandlerSendsAsynchronousMessages() {
      Handler handler = MainHandlerFactory.createMainHandler(Looper.getMainLooper());
      boolean[] ran = {false};
      // Message.obtain with a Runnable makes that Runnable the message's callback, so running the
      // message sets ran[0]; the one-element array lets the lambda write to it.
      Message message = Message.obtain(handler, () -> ran[0] = true);
      handler.sendMessage(message);
      // The flag is checked after sending, so it comes from the handler and not from how the
      // message was built.
      assertTrue(message.isAsynchronous());
      // Robolectric's main looper runs nothing until it is idled, so ran[0] only turns true here.
      ShadowLooper.idleMainLooper();
      assertTrue(ran[0]);
   }

   @Test
   public void castFrameworkGetsTheProviderNamedInTheManifest() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // Reads the provider class name from the application meta-data under the key the cast
      // framework looks up.
      String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
      GoogleCastOptionsProvider provider =
            (GoogleCastOptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
      CastOptions options = new CastOptions();
      // The static options are set before the call and put back to null at the end, so other tests
      // do not see them.
      GoogleCastOptionsProvider.options = options;
      assertSame(options, provider.getCastOptions(app));
      assertNull(provider.getAdditionalSessionProviders(app));
      GoogleCastOptionsProvider.options = null;
   }
}
