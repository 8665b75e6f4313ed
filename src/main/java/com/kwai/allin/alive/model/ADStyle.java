/*
 * Pair of strings holding a style policy and its value.
 */
package com.kwai.allin.alive.model;

public class ADStyle {
    public String policy;
    public String value;
}
