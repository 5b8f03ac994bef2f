package com.prinevo.shtrihksamu;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The camera scan screen that IntentIntegrator opens; zxing's own capture screen, declared in
 * the manifest so that it follows the sensor's orientation.
 */
public class CaptureAct extends CaptureActivity {
}
