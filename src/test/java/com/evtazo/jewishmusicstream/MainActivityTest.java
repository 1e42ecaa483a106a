/*
 * Checks under Robolectric that launching the main screen, with the radio server running and the
 * service already created, binds exactly one connection to the player service, starts that service
 * and shows the main layout. It then checks that losing the active network, seen after a pause and
 * resume, hides the main layout and shows the no-connection field.
 */
package com.evtazo.jewishmusicstream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void close() {
        TestHost.close();
    }

    @Test
    public void opensBoundToTheServiceAndShowsTheConnectionState() throws Exception {
        TestHost.startRadio();
        // The service is created before the launch so that the activity's bind reaches its binder.
        TestHost.service();
        ActivityController<MainActivity> controller = TestHost.launch();
        MainActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noConnectionField).getVisibility());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(StreamPlayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the pause and resume let the screen see it,
        // and 50 ms of clock lets the queued work run.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        TestHost.run(50);
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noConnectionField).getVisibility());
    }
}
