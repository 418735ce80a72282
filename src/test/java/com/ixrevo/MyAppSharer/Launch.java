package com.ixrevo.MyAppSharer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garleno.onlineapi.OnlineApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts MyAppSharer in its host, Robolectric, as a phone would: the apps given as
 * -Dapps=Label=package,... installed, external storage mounted and the stand-in Online API server
 * running. Prints the rows the list shows and saves a picture of the screen as target/screen.png.
 * The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains("=")) {
                install(app.substring(0, app.indexOf('=')), app.substring(app.indexOf('=') + 1), false);
            }
        }
        OnlineApiServer server = new OnlineApiServer(OnlineApiServer.INVENTORY);
        MyAppSharer activity = start(server.url());
        RecyclerView list = activity.findViewById(R.id.appList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.appItemTitle);
            System.out.println(title != null ? "app: " + title.getText()
                    : "ad: " + ((TextView) row.findViewById(R.id.adTitle)).getText()
                    + " [" + ((TextView) row.findViewById(R.id.adCta)).getText() + "]");
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
        server.stop();
    }

    /**
     * Installs an app with an APK file of its own, or one under /system for a system app.
     */
    static ApplicationInfo install(String label, String packageName, boolean system) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        ApplicationInfo app = info.applicationInfo = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        File apk = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("apks").toFile(), packageName + ".apk");
        Files.write(apk.toPath(), ("APK of " + label).getBytes(StandardCharsets.UTF_8));
        app.sourceDir = app.publicSourceDir = system ? "/system/app/" + packageName + ".apk" : apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return app;
    }

    /**
     * Starts MyAppSharer on mounted storage with its ads from the given Online API URL, and waits
     * until it shows the apps and, unless donated, the ad. With null, the ads come from a local
     * port that no server listens on.
     */
    static MyAppSharer start(String adServerUrl) {
        System.setProperty("garleno.api.url", adServerUrl != null ? adServerUrl : "http://127.0.0.1:9/online");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DonateManager.dispose();
        boolean donated = Settings.isItemPurchased(RuntimeEnvironment.getApplication(), "donate_app");
        MyAppSharer activity = Robolectric.buildActivity(MyAppSharer.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.appList);
        settle(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE
                && (adServerUrl == null || donated || list.getAdapter().getItemViewType(0) == 1));
        return activity;
    }

    /**
     * Runs the main looper until the condition holds, then a little longer for the work it set off.
     */
    static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
        for (int i = 0; i < 10; i++) {
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
