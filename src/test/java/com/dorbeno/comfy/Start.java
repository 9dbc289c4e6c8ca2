package com.dorbeno.comfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher: starts MainActivity and plays the web page and the device from a calls file, one
 * step a line (see README.md). Run with {@code mvn -B -q test -Dtest=Start -Dcalls=FILE}; an optional
 * {@code -Dcontent=ZIP} puts that content file in the app's files directory first.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<Object, Boolean> shown = new IdentityHashMap<>();
    private CordovaHost host;
    private int printedResults;

    @Test
    public void run() throws IOException {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");
        }
        host = new CordovaHost();
        if (System.getProperty("content") != null) {
            host.content(System.getProperty("content"));
        }
        report();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line.split("\\s+", 3));
            report();
        }
    }

    private void step(String[] words) throws IOException {
        switch (words[0]) {
            case "wait":
                host.waitFor(Long.parseLong(words[1]));
                break;
            case "grant":
                host.grant(line(words).split("\\s+"));
                break;
            case "deny":
                host.grant();
                break;
            case "location": {
                String[] v = line(words).split("\\s+");
                host.location(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Float.parseFloat(v[2]));
                break;
            }
            case "bluetooth":
                host.bluetooth("on".equals(words[1]));
                break;
            case "ble": {
                String[] v = line(words).split("\\s+");
                host.ble(UUID.fromString(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]));
                break;
            }
            case "example":
                if ("debug".equals(words[1])) {
                    // the debug tools on the map example opened last
                    MapExampleActivity map = null;
                    for (android.app.Activity activity : host.activities) {
                        if (activity instanceof MapExampleActivity) map = (MapExampleActivity) activity;
                    }
                    map.mapFragment.enablePinJoystick(true);
                } else if ("map".equals(words[1])) {
                    host.activities.add(org.robolectric.Robolectric.buildActivity(MapExampleActivity.class).setup().get());
                } else {
                    throw new IllegalArgumentException("no example " + words[1]);
                }
                host.waitFor(500);
                break;
            case "screenshot":
                screenshot(words[1]);
                break;
            default:
                host.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
        }
    }

    /** The words after the step's name. */
    private static String line(String[] words) {
        return words.length > 2 ? words[1] + " " + words[2] : words[1];
    }

    /** Prints what the page received and what appeared on the screen since the last step. */
    private void report() {
        synchronized (host.results) {
            for (; printedResults < host.results.size(); printedResults++) {
                System.out.println(host.results.get(printedResults));
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shown.put(dialog, true) == null) {
                List<String> texts = new ArrayList<>();
                texts(dialog.getWindow().getDecorView(), texts);
                System.out.println("dialog: " + String.join(" | ", texts));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            if (shown.put(toast, true) == null) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if (shown.put(n, true) == null) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!host.launch(started)) {
                System.out.println("screen: " + (started.getAction() != null ? started.getAction() : started.getComponent()));
            }
        }
        for (android.app.Activity activity : host.activities) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && shown.put(request, true) == null) {
                System.out.println("permission request: " + String.join(", ", request.requestedPermissions));
            }
        }
        List<String> snackbars = new ArrayList<>();
        for (android.app.Activity activity : host.activities) snackbars(activity.getWindow().getDecorView(), snackbars);
        for (String text : snackbars) {
            System.out.println("snackbar: " + text);
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void snackbars(View view, List<String> out) {
        if (view.getClass().getName().contains("Snackbar")) {
            if (shown.put(view, true) == null) {
                List<String> texts = new ArrayList<>();
                texts(view, texts);
                out.add(String.join(" | ", texts));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                snackbars(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void screenshot(String file) throws IOException {
        View root = host.activities.get(host.activities.size() - 1).getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
