package com.elravo.fzmobile.service;

/** Told by FzService when a login has succeeded. */
interface FzServiceListener {
    void onInit();
}
