/*
 * Holds one shared UTF-8 Charset constant; the class cannot be instantiated.
 */
package com.kwai.kanas.device;

import java.nio.charset.Charset;

final class Charsets {

    static final Charset DEFAULT = Charset.forName("UTF-8");

    private Charsets() {
    }
}
