/*
 * Sends schedule requests to the platform service as Bundles. Each request carries either a
 * relative delay in milliseconds or an absolute execTime in epoch milliseconds, plus the
 * wall-clock and elapsed-realtime readings taken at request time. Absolute times pass
 * checkValidation first, which rejects times more than ten minutes in the past and only logs
 * smaller lateness. Every call goes through ServiceImpl.getBinder with Version.get(), and any
 * failure is printed and rethrown as a RuntimeException. add returns the service's non-negative
 * result; -1 becomes UnsupportedOperationException and other negative codes become
 * RuntimeException.
 */
package com.obvetia.display.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.obvetia.display.system.ScheduleElement;
import com.obvetia.display.system.ScheduleType;
import com.obvetia.display.system.Version;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 시간을 기반으로 미래 동작을 예약시켜둘 수 있는 편의 기능입니다. */
public class Schedule {
    /**
     * 주어진 정보를 통해 스케줄을 추가합니다.
     * @param type 스케줄 유형입니다
     * @param targetSchedule 타입에 맞는 스케줄 파라미터 입니다
     */
    public static long add(Context context, ScheduleType type, String targetSchedule, long delay, TimeUnit timeUnit) {
        final long triggerTime = System.currentTimeMillis();
        final long triggerCpuTime = SystemClock.elapsedRealtime();

        // All add overloads share these keys; the delay-based ones send delay and the time-based
        // ones send execTime.
        Bundle bundle = new Bundle();
        bundle.putString("nickname", targetSchedule);
        // TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing;
        // for example, 2 SECONDS becomes 2000.
        bundle.putLong("delay", TimeUnit.MILLISECONDS.convert(delay, timeUnit));
        bundle.putLong("triggerTime", triggerTime);
        bundle.putLong("triggerCpuTime", triggerCpuTime);
        try {
            long res = ServiceImpl.getBinder(context).addSchedule(Version.get(), type, bundle);
            // -1 is checked before the general negative case; zero and positive values are
            // returned to the caller.
            if (res == -1) {
                throw new UnsupportedOperationException("Type(" + type + ") is not supported. in this device");
            } else if (res < 0) {
                throw new RuntimeException("Operation failed with result code " + res);
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            // RuntimeExceptions keep their type, so callers can catch
            // UnsupportedOperationException; checked ones such as RemoteException are wrapped.
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
    /**
     * 주어진 정보를 통해 스케줄을 추가합니다.
     * @param type 스케줄 유형입니다
     * @param targetSchedule 타입에 맞는 스케줄 파라미터 입니다
     */
    public static long add(Context context, ScheduleType type, String targetSchedule, long delay, ChronoUnit timeUnit) {
        final long triggerTime = System.currentTimeMillis();
        final long triggerCpuTime = SystemClock.elapsedRealtime();

        Bundle bundle = new Bundle();
        bundle.putString("nickname", targetSchedule);
        // Duration.of throws for units without an exact length, such as MONTHS, and toMillis
        // throws ArithmeticException on overflow; both escape before the try, so nothing is
        // printed.
        bundle.putLong("delay", Duration.of(delay, timeUnit).toMillis());
        bundle.putLong("triggerTime", triggerTime);
        bundle.putLong("triggerCpuTime", triggerCpuTime);
        try {
            long res = ServiceImpl.getBinder(context).addSchedule(Version.get(), type, bundle);
            if (res == -1) {
                throw new UnsupportedOperationException("Type(" + type + ") is not supported. in this device");
            } else if (res < 0) {
                throw new RuntimeException("Operation failed with result code " + res);
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * 주어진 정보를 통해 스케줄을 추가합니다.
     * @param type 스케줄 유형입니다
     * @param targetSchedule 타입에 맞는 스케줄 파라미터 입니다
     */
    public static long add(Context context, ScheduleType type, String targetSchedule, ZonedDateTime executeTime) {
        // The zone offset is applied here; the service receives only the epoch value.
        final long execTime = executeTime.toInstant().toEpochMilli();
        final long triggerTime = System.currentTimeMillis();
        final long triggerCpuTime = SystemClock.elapsedRealtime();
        // Runs before any binder call, so a rejected time never reaches the service; its
        // IllegalArgumentException propagates directly, without printing.
        checkValidation(execTime);

        Bundle bundle = new Bundle();
        bundle.putString("nickname", targetSchedule);
        bundle.putLong("execTime", execTime);
        bundle.putLong("triggerTime", triggerTime);
        bundle.putLong("triggerCpuTime", triggerCpuTime);
        try {
            long res = ServiceImpl.getBinder(context).addSchedule(Version.get(), type, bundle);
            if (res == -1) {
                throw new UnsupportedOperationException("Type(" + type + ") is not supported. in this device");
            } else if (res < 0) {
                throw new RuntimeException("Operation failed with result code " + res);
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
    /**
     * 주어진 정보를 통해 스케줄을 추가합니다.
     * @param type 스케줄 유형입니다
     * @param targetSchedule 타입에 맞는 스케줄 파라미터 입니다
     */
    public static long add(Context context, ScheduleType type, String targetSchedule, Date executeTime) {
        // Date already holds epoch milliseconds, so this Bundle matches the one built by the
        // ZonedDateTime overload.
        final long execTime = executeTime.getTime();
        final long triggerTime = System.currentTimeMillis();
        final long triggerCpuTime = SystemClock.elapsedRealtime();
        checkValidation(execTime);

        Bundle bundle = new Bundle();
        bundle.putString("nickname", targetSchedule);
        bundle.putLong("execTime", execTime);
        bundle.putLong("triggerTime", triggerTime);
        bundle.putLong("triggerCpuTime", triggerCpuTime);
        try {
            long res = ServiceImpl.getBinder(context).addSchedule(Version.get(), type, bundle);
            if (res == -1) {
                throw new UnsupportedOperationException("Type(" + type + ") is not supported. in this device");
            } else if (res < 0) {
                throw new RuntimeException("Operation failed with result code " + res);
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private static void checkValidation(long execTime) {
        final long currentTime = System.currentTimeMillis();
        final long diff = execTime - currentTime;
        if (diff < 0) {
            if (diff < -600000) {
                throw new IllegalArgumentException("executeTime is lesser than currentTime. diff = " + diff);
            } else {
                Log.i("Schedule", "executeTime is lesser than currentTime. diff = " + diff + ". It will be executed immediately");
            }
        }
    }
    /**
     * Returns the service's list as received; failures follow the same print-and-rethrow rule as
     * add.
     */
    public static List<ScheduleElement> list(Context context) {
        try {
            return ServiceImpl.getBinder(context).getSchedules(Version.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
    /**
     * Passes the id unchecked; the boolean result comes straight from the service.
     */
    public static boolean remove(Context context, long scheduleId) {
        try {
            return ServiceImpl.getBinder(context).removeSchedule(Version.get(), scheduleId);
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
    /**
     * Asks the service directly; unlike add, an unsupported type is not turned into an exception
     * here.
     */
    public static boolean isSupported(Context context, ScheduleType type) {
        try {
            return ServiceImpl.getBinder(context).isScheduleSupported(Version.get(), type);
        } catch (Exception e) {
            e.printStackTrace();
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
