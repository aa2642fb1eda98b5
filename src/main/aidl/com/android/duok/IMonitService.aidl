package com.android.duok;

interface IMonitService {
    void doSomething();
}
