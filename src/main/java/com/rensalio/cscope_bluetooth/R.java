package com.rensalio.cscope_bluetooth;

public final class R {
    private R() {}
}
