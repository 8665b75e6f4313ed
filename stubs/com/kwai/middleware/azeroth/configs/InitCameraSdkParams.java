// Stand-in for the maker's Azeroth middleware (on no registry): the device figures.
package com.kwai.middleware.azeroth.configs;

public interface InitCameraSdkParams {
    Boolean isHardwareEncodeTestResult();

    Integer getHardwareEncodeTestSuccessResolution();

    Long getHardwareEncodeTestSuccessAverageCostTime();

    Boolean isHardwareEncodeCrashHappened();

    String getSocName();

    long getMemoryTotalSize();

    long getMemoryAvailableSize();

    long getRomTotalSize();

    String getBoardPlatform();

    long getRomAvailableSize();

    int getScreenWidth();

    int getScreenHeight();

    int getCpuCoreCount();

    int getCpuMaxFrequency();
}
