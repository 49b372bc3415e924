package com.melrolia.layer;

/**
 * Receiver controls of the FM layer. FmTransceiver holds a reference but calls nothing on it.
 */
public class FmRxControls {
}
