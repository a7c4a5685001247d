package com.obvetia.display.manager;

import android.content.Context;
import android.graphics.Point;

import com.obvetia.display.system.BacklightSensorStatus;
import com.obvetia.display.system.DisplayAttribute;
import com.obvetia.display.system.DisplayId;
import com.obvetia.display.system.DisplayStatus;
import com.obvetia.display.system.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static entry points for display control through the bound system service. Every call passes
 * Version.get() first. On failure the stack trace is printed, runtime exceptions are rethrown as
 * they are and checked ones are wrapped, so UnsupportedOperationException and
 * IllegalArgumentException keep their type for callers.
 */
public class Display {
    /**
     * Undefined display rotation
     */
    public static final int ROTATION_UNDEFINED = 0x04;

    /**
     * Change screen orientation
     * @param context {@link Context} for bind internal service
     * @param displayId display id, 0 for the default display
     * @param rotation rotation value
     */
    public static void changeOrientation(Context context, int displayId, int rotation) {
        // There is no gate check and no local validation of rotation. The service call alone
        // decides which values are accepted.
        try {
            ServiceImpl.getBinder(context)
                    .changeOrientation(Version.get(), displayId, rotation);
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing runtime exceptions unwrapped matters here and in every method below. The
            // defaultValue overloads and the DisplayOperation fallbacks catch
            // UnsupportedOperationException by type, and a wrapper would hide it.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * maximum value of the {@link DisplayAttribute}
     * @param context {@link Context} for bind internal service
     * @param attribute {@link DisplayAttribute}
     * @return maximum value of the {@link DisplayAttribute}
     * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
     * managed in platform
     */
    @Deprecated
    public static int getAttributeMaximum(Context context,
                                          DisplayAttribute attribute) {
        // There is no gate check here. An unmanaged attribute shows up only as whatever the
        // service call throws.
        try {
            return ServiceImpl.getBinder(context)
                    .getDisplayAttributeMaximum(Version.get(), attribute);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * minimum value of the {@link DisplayAttribute}
     * @param context {@link Context} for bind internal service
     * @param attribute {@link DisplayAttribute}
     * @return minimum value of the {@link DisplayAttribute}
     * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
     * managed in platform
     */
    @Deprecated
    public static int getAttributeMinimum(Context context,
                                          DisplayAttribute attribute) {
        try {
            return ServiceImpl.getBinder(context)
                    .getDisplayAttributeMinimum(Version.get(), attribute);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * current value of the {@link DisplayAttribute}
     * @param context {@link Context} for bind internal service
     * @param attribute {@link DisplayAttribute}
     * @return current value of the {@link DisplayAttribute}
     * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
     * managed in platform
     */
    @Deprecated
    public static int getAttributeValue(Context context,
                                        DisplayAttribute attribute) {
        try {
            return ServiceImpl.getBinder(context)
                    .getDisplayAttributeValue(Version.get(), attribute);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * check backlight sensor status
     * @param context {@link Context} for bind internal service
     * @return status of backlight sensor
     * @throws UnsupportedOperationException if it is not supported get backlight sensor in platform
     */
    public static BacklightSensorStatus getBacklightSensorStatus(Context context) {
        // The gate runs outside the try, so its UnsupportedOperationException reaches the caller
        // unwrapped and without a printed stack trace.
        ServiceImpl.throwIfUnsupported(context, 0, 17);

        try {
            return ServiceImpl.getBinder(context).getBacklightSensorStatus(Version.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * current brightness
     * @param context {@link Context} for bind internal service
     * @return current brightness
     * @throws UnsupportedOperationException if brightness is not managed in platform
     */
    @Deprecated
    public static int getBrightness(Context context) {
        return getAttributeValue(context, DisplayAttribute.BRIGHTNESS);
    }

    /**
     * current contrast
     * @param context {@link Context} for bind internal service
     * @return current contrast
     * @throws UnsupportedOperationException if contrast is not managed in platform
     */
    @Deprecated
    public static int getContrast(Context context) {
        return getAttributeValue(context, DisplayAttribute.CONTRAST);
    }

    /**
     * get size of 'logical' pixels of the default display.
     * same as {@link Display#getDisplayDensity(Context, int)}
     * @param context {@link Context} for bind internal service
     * @return size of 'logical' pixels
     * @throws UnsupportedOperationException if it is not supported set DPI size in platform
     */
    public static int getDisplayDensity(Context context) {
        return getDisplayDensity(context, 0);
    }

    /**
     * get Ids of supported displays
     * @param context {@link Context} for bind internal service
     * @return {@link List} type Ids, only the default display if display manager is unsupported
     */
    public static List<Integer> getDisplayIds(Context context) {
        // Two paths fall back to the default display: the gate failing, and the service call
        // itself throwing UnsupportedOperationException.
        try {
            ServiceImpl.throwIfUnsupported(context, 0, 9);
        } catch (UnsupportedOperationException e) {
            // This is an immutable singleton, while the normal path returns a mutable ArrayList.
            // Callers must not rely on modifying the result.
            return Collections.singletonList(0);
        }
        try {
            List<Integer> displayIds = new ArrayList<>();
            for (int displayId : ServiceImpl.getBinder(context).getDisplayIds(Version.get())) {
                displayIds.add(displayId);
            }
            return displayIds;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof UnsupportedOperationException) {
                return Collections.singletonList(0);
            }
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * get the resolution of the default display
     * same as {@link Display#getDisplaySize(Context, int)}
     * @param context {@link Context} for bind internal service
     * @return resolution in pixels
     * @throws UnsupportedOperationException if it is not supported set resolution in platform
     */
    public static Point getDisplaySize(Context context) {
        return getDisplaySize(context, 0);
    }

    /**
     * check display status
     * @param context {@link Context} for bind internal service
     * @param displayId displayId
     * @return status of the display
     */
    public static DisplayStatus getDisplayStatus(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 6);

        try {
            return ServiceImpl.getBinder(context).getDisplayStatus(Version.get(), displayId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * maximum brightness
     * @param context {@link Context} for bind internal service
     * @return maximum brightness
     * @throws UnsupportedOperationException if brightness is not managed in platform
     */
    @Deprecated
    public static int getMaximumBrightness(Context context) {
        return getAttributeMaximum(context, DisplayAttribute.BRIGHTNESS);
    }

    /**
     * maximum contrast
     * @param context {@link Context} for bind internal service
     * @return maximum contrast
     * @throws UnsupportedOperationException if contrast is not managed in platform
     */
    @Deprecated
    public static int getMaximumContrast(Context context) {
        return getAttributeMaximum(context, DisplayAttribute.CONTRAST);
    }

    /**
     * minimum brightness
     * @param context {@link Context} for bind internal service
     * @return minimum brightness
     * @throws UnsupportedOperationException if brightness is not managed in platform
     */
    @Deprecated
    public static int getMinimumBrightness(Context context) {
        return getAttributeMinimum(context, DisplayAttribute.BRIGHTNESS);
    }

    /**
     * minimum contrast
     * @param context {@link Context} for bind internal service
     * @return minimum contrast
     * @throws UnsupportedOperationException if contrast is not managed in platform
     */
    @Deprecated
    public static int getMinimumContrast(Context context) {
        return getAttributeMinimum(context, DisplayAttribute.CONTRAST);
    }

    /**
     * Get panel cumulative uptime
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @return cumulative uptime
     * @throws UnsupportedOperationException if not supported uptime information
     */
    public static long getPanelCumulativeUptime(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 17);

        try {
            return ServiceImpl.getBinder(context).getPanelCumulativeUptime(Version.get(), displayId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Returns the display operations supported by the device, one per attribute and display id set.
     * If display manager is unsupported, returns brightness on the default display.
     * @param context {@link Context} for bind internal service
     * @return supported display operations
     */
    public static List<DisplayOperation> getSupportedDisplayOperations(Context context) {
        // Builds one operation per attribute and id set. Example: BRIGHTNESS reported with id sets
        // [0] and [1, 2], plus CONTRAST with no ids, gives three operations: BRIGHTNESS on [0],
        // BRIGHTNESS on [1, 2] and CONTRAST on [0].
        try {
            ServiceImpl.throwIfUnsupported(context, 0, 9);
            List<DisplayAttribute> attributes = ServiceImpl.getBinder(context)
                    .getSupportedDisplayAttribute(Version.get());
            // collect runs the stream eagerly inside this try. An UnsupportedOperationException
            // from any per-attribute lookup therefore also lands in the brightness fallback below,
            // and operations already built are discarded.
            return attributes.stream().flatMap(attribute -> {
                // This try is required because a flatMap lambda cannot throw checked exceptions.
                // Runtime exceptions pass through unchanged.
                try {
                    DisplayId displayIds = ServiceImpl.getBinder(context)
                            .getSupportedDisplayId(Version.get(), attribute);
                    return displayIds == null
                            // no display ids reported, so the default display is used
                            ? Stream.of(new DisplayOperation(Collections.singletonList(0), attribute, context))
                            : displayIds.getId().stream().map(ids -> new DisplayOperation(ids, attribute, context));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        } catch (UnsupportedOperationException e) {
            // This clause must stay before the broader Exception clause, which would otherwise
            // make it unreachable.
            return Collections.singletonList(new DisplayOperation(Collections.singletonList(0), DisplayAttribute.BRIGHTNESS, context));
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * get display orientation supported by vendor
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @return A list of all display orientation
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static List<Integer> getSupportedDisplayOrientation(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 11);

        try {
            // The primitive array from the service is boxed into a mutable List.
            return Arrays.stream(ServiceImpl.getBinder(context)
                            .getSupportedDisplayOrientation(Version.get(), displayId))
                    .boxed().collect(Collectors.toList());
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * check Panel Cumulative Uptime supported
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @return true if supported
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static boolean isPanelCumulativeUptimeTrackingSupported(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 17);

        try {
            return ServiceImpl.getBinder(context).isPanelCumulativeUptimeTrackingSupported(Version.get(), displayId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Set value of the passed {@link DisplayAttribute}
     * @param context {@link Context} for bind internal service
     * @param attribute {@link DisplayAttribute}
     * @param value changed value of the {@link DisplayAttribute}
     * @throws IllegalArgumentException if passed invalid value
     * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
     * managed in platform
     */
    @Deprecated
    private static void setAttributeValue(Context context,
                                          DisplayAttribute attribute, int value) {
        try {
            // Bounds are fetched on every call, so one set costs three service round trips. Both
            // ends are inclusive: with min 0 and max 100, 0 and 100 pass, while -1 and 101 throw.
            int min = Display.getAttributeMinimum(context, attribute);
            int max = Display.getAttributeMaximum(context, attribute);

            // These IllegalArgumentExceptions are thrown inside the try and leave through the
            // RuntimeException branch unchanged.
            if (min > value) {
                throw new IllegalArgumentException("Passed invalid display value");
            } else if (max < value) {
                throw new IllegalArgumentException("Passed invalid display value");
            }

            ServiceImpl.getBinder(context)
                    .setDisplayAttributeValue(Version.get(), attribute, value);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Modify size of 'logical' pixels of the default display.
     * same as {@link Display#setDisplayDensity(Context, int, int)}
     * @param context {@link Context} for bind internal service
     * @param dpi size of 'logical' pixels
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static void setDisplayDensity(Context context, int dpi) {
        setDisplayDensity(context, 0, dpi);
    }

    /**
     * Modify the resolution of the default display.
     * same as {@link Display#setDisplaySize(Context, int, int, int)}
     * @param context {@link Context} for bind internal service
     * @param widthPx width pixel length
     * @param heightPx height pixel length
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static void setDisplaySize(Context context, int widthPx, int heightPx) {
        setDisplaySize(context, 0, widthPx, heightPx);
    }

    /**
     * check contrast managed in platform
     * @param context {@link Context} for bind internal service
     * @return true managed in platform.
     */
    @Deprecated
    public static boolean supportChangeContrast(Context context) {
        try {
            List<DisplayAttribute> attributes = ServiceImpl.getBinder(context)
                    .getSupportedDisplayAttribute(Version.get());
            // Any failure in reaching the service propagates instead of returning false.
            return attributes.contains(DisplayAttribute.CONTRAST);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * if brightness can not be read, return default
     * same with {@link Display#getBrightness(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get brightness, it applied
     * @return if brightness is unsupported, return defaultValue otherwise current brightness
     */
    @Deprecated
    public static int getBrightness(Context context, int defaultValue) {
        try {
            // Only UnsupportedOperationException maps to defaultValue; any other failure still
            // propagates. The other defaultValue overloads behave the same way.
            return getBrightness(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * if contrast can not be read, return default
     * same with {@link Display#getContrast(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get contrast, it applied
     * @return if contrast is unsupported, return defaultValue otherwise return current contrast
     */
    @Deprecated
    public static int getContrast(Context context, int defaultValue) {
        try {
            return getContrast(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * get size of 'logical' pixels.
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @return size of 'logical' pixels
     * @throws UnsupportedOperationException if it is not supported set DPI size in platform
     */
    public static int getDisplayDensity(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 10);

        try {
            return ServiceImpl.getBinder(context).getDisplayDensity(Version.get(), displayId);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * get the resolution
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @return resolution in pixels
     * @throws IllegalArgumentException if the returned resolution is invalid
     * @throws UnsupportedOperationException if it is not supported set resolution in platform
     */
    public static Point getDisplaySize(Context context, int displayId) {
        ServiceImpl.throwIfUnsupported(context, 0, 10);

        try {
            // Element 0 is the width and element 1 the height, the same order setDisplaySize
            // takes. Extra elements are ignored.
            int[] point = ServiceImpl.getBinder(context).getDisplaySize(Version.get(), displayId);
            // A null or short array becomes an IllegalArgumentException here, not a
            // NullPointerException or ArrayIndexOutOfBoundsException further down.
            if (point == null || point.length < 2) {
                throw new IllegalArgumentException("Passed invalid resolution");
            }
            return new Point(point[0], point[1]);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * if can not get maximum brightness, return default
     * same with {@link Display#getMaximumBrightness(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get maximum brightness, it applied
     * @return if maximum brightness is unsupported, return defaultValue
     * otherwise return maximum brightness
     */
    @Deprecated
    public static int getMaximumBrightness(Context context, int defaultValue) {
        try {
            return getMaximumBrightness(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * if can not get maximum contrast, return default
     * same with {@link Display#getMaximumContrast(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get maximum contrast, it applied
     * @return if maximum contrast is unsupported, return defaultValue
     * otherwise return maximum contrast
     */
    @Deprecated
    public static int getMaximumContrast(Context context, int defaultValue) {
        try {
            return getMaximumContrast(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * if can not get minimum brightness, return default
     * same with {@link Display#getMinimumBrightness(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get minimum brightness, it applied
     * @return if minimum brightness is unsupported, return defaultValue
     * otherwise return minimum brightness
     */
    @Deprecated
    public static int getMinimumBrightness(Context context, int defaultValue) {
        try {
            return getMinimumBrightness(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * if can not get minimum contrast, return default
     * same with {@link Display#getMinimumContrast(Context)}
     * @param context {@link Context} for bind internal service
     * @param defaultValue if can not be get minimum contrast, it applied
     * @return if minimum contrast is unsupported, return defaultValue
     * otherwise return minimum contrast
     */
    @Deprecated
    public static int getMinimumContrast(Context context, int defaultValue) {
        try {
            return getMinimumContrast(context);
        } catch (UnsupportedOperationException e) {
            return defaultValue;
        }
    }

    /**
     * Modify size of 'logical' pixels.
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @param dpi size of 'logical' pixels
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static void setDisplayDensity(Context context, int displayId, int dpi) {
        ServiceImpl.throwIfUnsupported(context, 0, 10);

        try {
            // dpi is not checked locally; it goes to the service as given.
            ServiceImpl.getBinder(context).setDisplayDensity(Version.get(), displayId, dpi);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Modify the resolution.
     * @param context {@link Context} for bind internal service
     * @param displayId display id
     * @param widthPx width pixel length
     * @param heightPx height pixel length
     * @throws UnsupportedOperationException if display manager is unsupported on platform
     */
    public static void setDisplaySize(Context context, int displayId, int widthPx, int heightPx) {
        ServiceImpl.throwIfUnsupported(context, 0, 10);

        try {
            // Width and height are not checked locally; they go to the service as given.
            ServiceImpl.getBinder(context).setDisplaySize(Version.get(), displayId, widthPx, heightPx);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Set brightness value
     * @param context {@link Context} for bind internal service
     * @param brightness the brightness value between
     * {@link Display#getMinimumBrightness(Context)} and
     * {@link Display#getMaximumBrightness(Context)}
     * @throws IllegalArgumentException if the brightness value is invalid
     * @throws UnsupportedOperationException if brightness is not managed in platform
     */
    @Deprecated
    public static void setBrightness(Context context, int brightness) {
        // Bounds for this check come from the single-display attribute calls in setAttributeValue.
        setAttributeValue(context, DisplayAttribute.BRIGHTNESS, brightness);
    }

    /**
     * Set contrast value
     * @param context {@link Context} for bind internal service
     * @param contrast the contrast value between
     * {@link Display#getMinimumContrast(Context)} and
     * {@link Display#getMaximumContrast(Context)}
     * @throws IllegalArgumentException if the contrast value is invalid
     * @throws UnsupportedOperationException if contrast is not managed in platform
     */
    @Deprecated
    public static void setContrast(Context context, int contrast) {
        setAttributeValue(context, DisplayAttribute.CONTRAST, contrast);
    }


    /**
     * control a display attribute on a set of displays
     */
    public static class DisplayOperation {
        private final DisplayAttribute attribute;
        private final List<Integer> displayId;
        private final Context context;

        /**
         * The constructor is private, so instances come only from getSupportedDisplayOperations.
         * The id list is stored as given, not copied.
         */
        private DisplayOperation(List<Integer> displayId,
                                 DisplayAttribute attribute,
                                 Context context) {
            this.displayId = displayId;
            this.attribute = attribute;
            this.context = context;
        }

        /**
         * maximum value of the {@link DisplayAttribute}
         * @return maximum value of the {@link DisplayAttribute}
         */
        public int getMaximum() {
            // Tries the multi-display call for this id set first. Any
            // UnsupportedOperationException, from the gate or from the service, falls back to the
            // single-display call, which ignores the id set.
            try {
                ServiceImpl.throwIfUnsupported(context, 0, 9);
                return ServiceImpl.getBinder(context)
                        .getDisplaysAttributeMaximum(Version.get(), attribute, convertDisplayId());
            } catch (UnsupportedOperationException e) {
                // A nested try is needed because an exception thrown inside a catch block is not
                // caught by the sibling catch clauses below.
                try {
                    return ServiceImpl.getBinder(context)
                            .getDisplayAttributeMaximum(Version.get(), attribute);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }

        /**
         * minimum value of the {@link DisplayAttribute}
         * @return minimum value of the {@link DisplayAttribute}
         * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
         * managed in platform
         */
        public int getMinimum() {
            // Same gate and single-display fallback as getMaximum.
            try {
                ServiceImpl.throwIfUnsupported(context, 0, 9);
                return ServiceImpl.getBinder(context)
                        .getDisplaysAttributeMinimum(Version.get(), attribute, convertDisplayId());
            } catch (UnsupportedOperationException e) {
                try {
                    return ServiceImpl.getBinder(context)
                            .getDisplayAttributeMinimum(Version.get(), attribute);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }

        /**
         * current value of the {@link DisplayAttribute}
         * @return current value of the {@link DisplayAttribute}
         * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
         * managed in platform
         */
        public int getValue() {
            // Same gate and single-display fallback as getMaximum.
            try {
                ServiceImpl.throwIfUnsupported(context, 0, 9);
                return ServiceImpl.getBinder(context)
                        .getDisplaysAttributeValue(Version.get(), attribute, convertDisplayId());
            } catch (UnsupportedOperationException e) {
                try {
                    return ServiceImpl.getBinder(context)
                            .getDisplayAttributeValue(Version.get(), attribute);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }

        /**
         * Set value of the passed {@link DisplayAttribute}
         * @param value changed value of the {@link DisplayAttribute}
         * @throws IllegalArgumentException if passed invalid value
         * @throws UnsupportedOperationException if the {@link DisplayAttribute} is not
         * managed in platform
         */
        public void setValue( int value) {
            try {
                // When the gate fails, control jumps straight to the single-display setter below,
                // which checks the value against the single-display bounds; the id set is ignored.
                ServiceImpl.throwIfUnsupported(context, 0, 9);

                // getMinimum and getMaximum repeat the gate check and may each fall back on their
                // own. The bounds can therefore come from the single-display calls while the value
                // still goes to the multi-display setter.
                int min = getMinimum();
                int max = getMaximum();

                // Bounds are inclusive, as in Display.setAttributeValue. The
                // IllegalArgumentException is a RuntimeException and leaves through the last catch
                // unchanged.
                if (min > value) {
                    throw new IllegalArgumentException("Passed invalid display value");
                } else if (max < value) {
                    throw new IllegalArgumentException("Passed invalid display value");
                }
                // An UnsupportedOperationException from this call also triggers the single-display
                // retry below.
                ServiceImpl.getBinder(context)
                        .setDisplaysAttributeValue(Version.get(), attribute, convertDisplayId(), value);
            } catch (UnsupportedOperationException e) {
                try {
                    Display.setAttributeValue(context, attribute, value);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
            }
        }

        private int[] convertDisplayId() {
            // Unboxes the list for the service; [0, 2] becomes {0, 2}. A null element would throw
            // NullPointerException here.
            return displayId.stream().mapToInt(Integer::intValue).toArray();
        }

        /**
         * get target display attribute
         * @return display attribute
         */
        public DisplayAttribute getAttribute() {
            return attribute;
        }

        /**
         * get target display Id
         * @return display Ids
         */
        public List<Integer> getDisplayId() {
            // Returns the stored list itself. For the default-display case this is an immutable
            // singleton.
            return displayId;
        }

        @Override
        public String toString() {
            // Example: BRIGHTNESS on [0] prints "BRIGHTNESS with display[0]".
            return attribute.name() + " with display" + displayId;
        }
    }
}
