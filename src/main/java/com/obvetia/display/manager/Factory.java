package com.obvetia.display.manager;

import android.content.Context;

import com.obvetia.display.system.FactoryModeStatus;
import com.obvetia.display.system.Version;

public class Factory {
    /**
     * check factory mode status
     * @param context {@link Context} for bind internal service
     * @return factory mode status, {@link FactoryModeStatus#CUSTOMER} if it can not be read
     */
    public static FactoryModeStatus getFactoryModeStatus(Context context) {
        try {
            return ServiceImpl.getBinder(context).getFactoryModeStatus(Version.get());
        } catch (Exception e) {
            // Any failure, including an unreachable service, yields CUSTOMER and nothing is
            // logged. A read error cannot be told apart from a real CUSTOMER status.
            return FactoryModeStatus.CUSTOMER;
        }
    }
}
