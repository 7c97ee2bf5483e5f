package com.cyvavel.barcodeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.cyvavel.barcodeadmin.service.BarcodeService;
import com.cyvavel.util.PrefsHelper;
import com.zebra.adc.decoder.BarCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void serviceOnTheImagingEngineTurnsADecodeIntoAResultBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BarcodeService> controller = Robolectric.buildService(BarcodeService.class).create();
        BarcodeService service = controller.get();
        assertEquals(2, BarcodeService.decodeType);
        assertEquals(2, PrefsHelper.loadInt(app, "decodeTypeI", 0));

        service.onStartCommand(new Intent("barcodeservice.decoder.SCAN"), 0, 1);
        assertTrue(BarCodeReader.getEngine().decode(3, "4006381333931".getBytes(StandardCharsets.UTF_8), null));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("barcodeservice.decoder.RESULT", result.getAction());
        assertEquals("4006381333931", result.getStringExtra("DATA"));
        controller.destroy();
    }
}
