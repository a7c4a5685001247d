package com.obvetia.display.manager;

import android.os.Binder;

/**
 * 시스템 service에 접근하기 위한 client API 입니다.
 */
public abstract class SystemServiceStub extends Binder implements SystemService {
    /**
     * This constant is the only thing the class adds to Binder.
     */
    public static final int DEFAULT_VALUE = 0;
}
