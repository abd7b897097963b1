package com.normebex.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class MendTest extends AppTest {

    @Test
    public void checkoutListsEachStateOnceAfterASecondDataDownload() {
        open(Signin.class, new Intent(app(), Signin.class).putExtra("action", "choose"));
        open(Main.class);
        synchronized (server) {
            assertEquals(server.states.size(), C.state_arr.size());
        }
    }
}
