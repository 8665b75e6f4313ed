/*
 * Names the two kinds of report data, ROLE and GAME.
 */
package com.kwai.opensdk.allin.internal.enums;

public enum ReportDataType {
    ROLE, GAME
}
