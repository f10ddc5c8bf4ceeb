package com.gmail.nagamatu.drocap2;

interface IDrocapService {
    void capture(String fileName, int delay, boolean sound);
    void cancel();
    int getCountDown();
    void terminate();
    boolean isWorking();
}
