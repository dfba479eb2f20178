package com.pelbera.digitalhealth.novopen.sdk;

public final class R {

    private R() { /*Intentionally empty*/ }


}
