/*
 * Starts a local server on port 8765, launches ExampleActivity through Robolectric, and runs the
 * main looper until the activity reports a status. It then prints the view tree under the content
 * view and the number of report requests the server received. The server is stopped in a finally
 * block, so a failed launch still frees the port.
 */
package com.valretix.example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start (see the README): launches the example app under Robolectric, with the stand-in server
 * on the port that its settings name, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLaunch {

    @Test
    public void launch() throws Exception {
        StubServer server = new StubServer();
        server.start(8765);
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Polls at most 50 times. Each round runs 100 ms of looper time and then sleeps 100 ms
            // for background threads, so the launch goes on after about 5 s even if the status
            // stays empty.
            for (int i = 0; i < 50 && app.getStatus().isEmpty(); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            print(app.findViewById(android.R.id.content), "");
            System.out.println("requests: " + server.received("/adx/v1/reportAdx").size() + " events");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first, with two more spaces per level. Views with no id
     * print no id part, and only TextViews print their text.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
